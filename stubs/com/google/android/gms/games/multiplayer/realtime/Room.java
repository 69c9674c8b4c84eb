// Stand-in for the Play Games real-time room (play-services-games is not served): its participants and status as
// the room's creation, joins and connections left them. It has no description or wait estimate.
package com.google.android.gms.games.multiplayer.realtime;

import com.google.android.gms.games.multiplayer.Participant;

import java.util.ArrayList;

public final class Room {
	public static final int ROOM_STATUS_INVITING = 0;
	public static final int ROOM_STATUS_AUTO_MATCHING = 1;
	public static final int ROOM_STATUS_CONNECTING = 2;
	public static final int ROOM_STATUS_ACTIVE = 3;

	private final String roomId;
	private final String creatorId;
	private final int variant;
	private final long creationTimestamp = System.currentTimeMillis();
	final String myParticipantId;
	final RoomConfig config;
	final ArrayList<Participant> participants = new ArrayList<Participant>();
	int status;
	/** Players the auto-match still has to find. */
	int openSlots;

	Room(String roomId, String creatorId, int variant, String myParticipantId, RoomConfig config) {
		this.roomId = roomId;
		this.creatorId = creatorId;
		this.variant = variant;
		this.myParticipantId = myParticipantId;
		this.config = config;
	}

	Participant participant(String participantId) {
		for (Participant p : participants) if (p.getParticipantId().equals(participantId)) return p;
		return null;
	}

	public int getAutoMatchWaitEstimateSeconds() { return -1; }
	public long getCreationTimestamp() { return creationTimestamp; }
	public int getStatus() { return status; }
	public int getVariant() { return variant; }
	public String getCreatorId() { return creatorId; }
	public String getDescription() { return null; }
	public String getRoomId() { return roomId; }
	public ArrayList<Participant> getParticipants() { return participants; }

	public ArrayList<String> getParticipantIds() {
		ArrayList<String> ids = new ArrayList<String>();
		for (Participant p : participants) ids.add(p.getParticipantId());
		return ids;
	}
}
