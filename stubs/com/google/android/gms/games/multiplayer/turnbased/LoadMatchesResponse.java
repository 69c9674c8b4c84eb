// Stand-in for the Play Games list of the player's turn-based games (play-services-games is not served): the
// invitations and the matches sorted by whose turn it is.
package com.google.android.gms.games.multiplayer.turnbased;

import com.google.android.gms.games.multiplayer.Invitation;

import java.util.ArrayList;

public final class LoadMatchesResponse {
	final ArrayList<Invitation> invitations = new ArrayList<Invitation>();
	final ArrayList<TurnBasedMatch> myTurnMatches = new ArrayList<TurnBasedMatch>();
	final ArrayList<TurnBasedMatch> theirTurnMatches = new ArrayList<TurnBasedMatch>();
	final ArrayList<TurnBasedMatch> completedMatches = new ArrayList<TurnBasedMatch>();

	public ArrayList<Invitation> getInvitations() { return invitations; }
	public ArrayList<TurnBasedMatch> getMyTurnMatches() { return myTurnMatches; }
	public ArrayList<TurnBasedMatch> getTheirTurnMatches() { return theirTurnMatches; }
	public ArrayList<TurnBasedMatch> getCompletedMatches() { return completedMatches; }
}
