// Stand-in for the Play Games multiplayer participant (play-services-games is not served). A participant is a player
// in a room or match, with its own id there, its status, whether it is connected to the room, and its result.
// It has no images.
package com.google.android.gms.games.multiplayer;

import android.net.Uri;

public class Participant {
	public static final int STATUS_INVITED = 1;
	public static final int STATUS_JOINED = 2;
	public static final int STATUS_DECLINED = 3;
	public static final int STATUS_LEFT = 4;

	private final String participantId;
	private final String displayName;
	private int status;
	private boolean connectedToRoom;
	private ParticipantResult result;

	public Participant(String participantId, String displayName, int status) {
		this.participantId = participantId;
		this.displayName = displayName;
		this.status = status;
	}

	/** A player's participant id in a room or match. */
	public static String idOf(String playerId) {
		return "p_" + playerId;
	}

	/** Set by the room or match as the participant joins, declines or leaves. */
	public void setStatus(int status) { this.status = status; }
	public void setConnectedToRoom(boolean connectedToRoom) { this.connectedToRoom = connectedToRoom; }
	/** Set by a match that ends with this participant's placing. */
	public void setResult(ParticipantResult result) { this.result = result; }

	public int getStatus() { return status; }
	public boolean isConnectedToRoom() { return connectedToRoom; }
	public String getDisplayName() { return displayName; }
	public Uri getHiResImageUri() { return null; }
	public String getHiResImageUrl() { return null; }
	public Uri getIconImageUri() { return null; }
	public String getIconImageUrl() { return null; }
	public String getParticipantId() { return participantId; }
	public ParticipantResult getResult() { return result; }
}
