// Stand-in for the Play Games invitation (play-services-games is not served): another player's invitation to a
// real-time room or a turn-based match of this game. It parcels its id only; unparcelling looks the invitation up
// among those Games.Invitations keeps.
package com.google.android.gms.games.multiplayer;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.games.Game;
import com.google.android.gms.games.Games;

import java.util.ArrayList;
import java.util.List;

public final class Invitation implements Parcelable {
	public static final int INVITATION_TYPE_REAL_TIME = 0;
	public static final int INVITATION_TYPE_TURN_BASED = 1;

	public static final Parcelable.Creator<Invitation> CREATOR = new Parcelable.Creator<Invitation>() {
		public Invitation createFromParcel(Parcel in) { return Games.Invitations.find(in.readString()); }
		public Invitation[] newArray(int size) { return new Invitation[size]; }
	};

	private final String invitationId;
	private final int invitationType;
	private final Participant inviter;
	private final ArrayList<Participant> participants;
	private final int variant;
	private final long creationTimestamp = System.currentTimeMillis();
	Game game;

	/** An invitation from inviter; participants are everyone invited to the room or match, the inviter included. */
	public Invitation(String invitationId, int invitationType, Participant inviter, List<Participant> participants, int variant) {
		this.invitationId = invitationId;
		this.invitationType = invitationType;
		this.inviter = inviter;
		this.participants = new ArrayList<Participant>(participants);
		this.variant = variant;
	}

	/** The stand-in's invitations name their players: no open auto-match slot. */
	public int getAvailableAutoMatchSlots() { return 0; }
	public long getCreationTimestamp() { return creationTimestamp; }
	public int getInvitationType() { return invitationType; }
	public int getVariant() { return variant; }
	/** The game of the client that received it (Games.Invitations). */
	public Game getGame() { return game; }
	public String getInvitationId() { return invitationId; }
	public Participant getInviter() { return inviter; }
	public ArrayList<Participant> getParticipants() { return participants; }

	public int describeContents() { return 0; }

	public void writeToParcel(Parcel out, int flags) {
		out.writeString(invitationId);
	}
}
