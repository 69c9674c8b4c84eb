// Stand-in for the Play Games turn-based match (play-services-games is not served): a match as the signed-in player
// sees it; TurnBasedMultiplayer keeps and changes it. It parcels its id only; unparcelling looks the match up among
// those TurnBasedMultiplayer keeps. It has no description.
package com.google.android.gms.games.multiplayer.turnbased;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.games.Game;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.multiplayer.Participant;

import java.util.ArrayList;

public final class TurnBasedMatch implements Parcelable {
	public static final int MATCH_STATUS_AUTO_MATCHING = 0;
	public static final int MATCH_STATUS_ACTIVE = 1;
	public static final int MATCH_STATUS_COMPLETE = 2;
	public static final int MATCH_STATUS_CANCELED = 3;

	public static final int MATCH_TURN_STATUS_INVITED = 0;
	public static final int MATCH_TURN_STATUS_MY_TURN = 1;
	public static final int MATCH_TURN_STATUS_THEIR_TURN = 2;
	public static final int MATCH_TURN_STATUS_COMPLETE = 3;

	public static final Parcelable.Creator<TurnBasedMatch> CREATOR = new Parcelable.Creator<TurnBasedMatch>() {
		public TurnBasedMatch createFromParcel(Parcel in) { return Games.TurnBasedMultiplayer.find(in.readString()); }
		public TurnBasedMatch[] newArray(int size) { return new TurnBasedMatch[size]; }
	};

	private final String matchId;
	private final String creatorId;
	/** The signed-in player's participant id in this match. */
	final String myId;
	private final Game game;
	private final Bundle autoMatchCriteria;
	private final int variant;
	private final int matchNumber;
	private final byte[] previousMatchData;
	private final long creationTimestamp = System.currentTimeMillis();
	final ArrayList<Participant> participants = new ArrayList<Participant>();
	int status;
	int availableAutoMatchSlots;
	int version = 1;
	byte[] data;
	String pendingParticipantId;
	String lastUpdaterId;
	long lastUpdatedTimestamp = creationTimestamp;
	String rematchId;

	/** A new match, waiting on the signed-in player; it auto-matches while the criteria leave slots open. */
	TurnBasedMatch(String matchId, String creatorId, String myId, Game game, Bundle autoMatchCriteria, int variant, int matchNumber, byte[] previousMatchData) {
		this.matchId = matchId;
		this.creatorId = creatorId;
		this.myId = myId;
		this.game = game;
		this.autoMatchCriteria = autoMatchCriteria;
		this.variant = variant;
		this.matchNumber = matchNumber;
		this.previousMatchData = previousMatchData;
		if (autoMatchCriteria != null) availableAutoMatchSlots = autoMatchCriteria.getInt("max_automatch_players");
		status = availableAutoMatchSlots > 0 ? MATCH_STATUS_AUTO_MATCHING : MATCH_STATUS_ACTIVE;
		pendingParticipantId = myId;
		lastUpdaterId = creatorId;
	}

	Participant participant(String participantId) {
		for (Participant p : participants) if (p.getParticipantId().equals(participantId)) return p;
		return null;
	}

	public boolean canRematch() { return status == MATCH_STATUS_COMPLETE && rematchId == null; }
	public int getAvailableAutoMatchSlots() { return availableAutoMatchSlots; }
	public long getCreationTimestamp() { return creationTimestamp; }
	public long getLastUpdatedTimestamp() { return lastUpdatedTimestamp; }
	public int getMatchNumber() { return matchNumber; }
	public int getStatus() { return status; }
	public int getVariant() { return variant; }
	public int getVersion() { return version; }
	/** The stand-in service answers each change at once: nothing waits on this device. */
	public boolean isLocallyModified() { return false; }
	public Bundle getAutoMatchCriteria() { return autoMatchCriteria; }
	public String getCreatorId() { return creatorId; }
	public byte[] getData() { return data; }
	public String getDescription() { return null; }
	public Participant getDescriptionParticipant() { return null; }
	public ArrayList<Participant> getParticipants() { return participants; }
	public String getPendingParticipantId() { return pendingParticipantId; }
	public String getMatchId() { return matchId; }
	public String getLastUpdaterId() { return lastUpdaterId; }
	public byte[] getPreviousMatchData() { return previousMatchData; }
	public String getRematchId() { return rematchId; }
	public Game getGame() { return game; }

	public ArrayList<String> getParticipantIds() {
		ArrayList<String> ids = new ArrayList<String>();
		for (Participant p : participants) ids.add(p.getParticipantId());
		return ids;
	}

	/** Over once it is complete or canceled, or the signed-in player has left it. */
	public int getTurnStatus() {
		if (status == MATCH_STATUS_COMPLETE || status == MATCH_STATUS_CANCELED
				|| participant(myId).getStatus() == Participant.STATUS_LEFT) return MATCH_TURN_STATUS_COMPLETE;
		return myId.equals(pendingParticipantId) ? MATCH_TURN_STATUS_MY_TURN : MATCH_TURN_STATUS_THEIR_TURN;
	}

	public int describeContents() { return 0; }

	public void writeToParcel(Parcel out, int flags) {
		out.writeString(matchId);
	}
}
