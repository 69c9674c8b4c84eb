// Stand-in for the Play Games real-time message (play-services-games is not served): a message another participant
// of the room sent to this player.
package com.google.android.gms.games.multiplayer.realtime;

public final class RealTimeMessage {
	private final String senderParticipantId;
	private final byte[] messageData;
	private final boolean reliable;

	RealTimeMessage(String senderParticipantId, byte[] messageData, boolean reliable) {
		this.senderParticipantId = senderParticipantId;
		this.messageData = messageData;
		this.reliable = reliable;
	}

	public String getSenderParticipantId() { return senderParticipantId; }
	public byte[] getMessageData() { return messageData; }
	public boolean isReliable() { return reliable; }
}
