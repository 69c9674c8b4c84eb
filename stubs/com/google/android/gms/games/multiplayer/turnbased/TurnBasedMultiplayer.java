// Stand-in for the Play Games turn-based multiplayer API (play-services-games is not served). Matches are kept in
// memory in the order of their last change; a participant's id in a match is "p_" and its player id. A match starts
// on the signed-in player's turn. What another player does reaches the registered listener through the plain
// stand-in call receiveTurn; dismissing a match tells it onTurnBasedMatchRemoved.
package com.google.android.gms.games.multiplayer.turnbased;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.Participant;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A class here; in Play Games, TurnBasedMultiplayer is an interface reached through
 * Games.TurnBasedMultiplayer.
 */
public final class TurnBasedMultiplayer {
	/** The status of a call and the match it named (null when there is none). */
	abstract static class MatchResult implements Result {
		private final Status status;
		private final TurnBasedMatch match;

		MatchResult(int statusCode, TurnBasedMatch match) {
			this.status = new Status(statusCode);
			this.match = match;
		}

		public Status getStatus() { return status; }
		public TurnBasedMatch getMatch() { return match; }
	}

	public static final class InitiateMatchResult extends MatchResult {
		InitiateMatchResult(int statusCode, TurnBasedMatch match) { super(statusCode, match); }
	}

	public static final class UpdateMatchResult extends MatchResult {
		UpdateMatchResult(int statusCode, TurnBasedMatch match) { super(statusCode, match); }
	}

	public static final class LeaveMatchResult extends MatchResult {
		LeaveMatchResult(int statusCode, TurnBasedMatch match) { super(statusCode, match); }
	}

	public static final class LoadMatchResult extends MatchResult {
		LoadMatchResult(int statusCode, TurnBasedMatch match) { super(statusCode, match); }
	}

	public static final class CancelMatchResult implements Result {
		private final Status status;
		private final String matchId;

		CancelMatchResult(int statusCode, String matchId) {
			this.status = new Status(statusCode);
			this.matchId = matchId;
		}

		public Status getStatus() { return status; }
		public String getMatchId() { return matchId; }
	}

	public static final class LoadMatchesResult implements Result {
		private final LoadMatchesResponse matches;

		LoadMatchesResult(LoadMatchesResponse matches) {
			this.matches = matches;
		}

		/**
		 * Always STATUS_OK here, whereas Play Games reports the load's own status.
		 */
		public Status getStatus() { return new Status(GamesStatusCodes.STATUS_OK); }
		public LoadMatchesResponse getMatches() { return matches; }
	}

	private static final int VARIANT_DEFAULT = -1;
	private static final int MAX_MATCH_DATA_SIZE = 128 * 1024;
	private static final int SORT_ORDER_MOST_RECENT_FIRST = 0;

	private final Map<String, TurnBasedMatch> matches = new LinkedHashMap<String, TurnBasedMatch>();
	private OnTurnBasedMatchUpdateReceivedListener listener;
	private int lastMatchNumber;

	TurnBasedMatch find(String matchId) {
		return matches.get(matchId);
	}

	/**
	 * Like most calls here, it ignores the client, which Play Games requires to be connected.
	 */
	public void registerMatchUpdateListener(GoogleApiClient client, OnTurnBasedMatchUpdateReceivedListener listener) {
		this.listener = listener;
	}

	/** The inbox screen; it hands the chosen match back as the "turn_based_match" extra. */
	public Intent getInboxIntent(GoogleApiClient client) {
		return new Intent("com.google.android.gms.games.SHOW_TURN_BASED_INBOX");
	}

	/** The opponent picker; it hands the chosen player ids back as the "players" extra. */
	public Intent getSelectOpponentsIntent(GoogleApiClient client, int minPlayers, int maxPlayers, boolean allowAutomatch) {
		// minPlayers, maxPlayers and allowAutomatch are ignored and the intent carries no extras,
		// whereas Play Games passes them to the picker.
		return new Intent("com.google.android.gms.games.SELECT_OPPONENTS_TURN_BASED");
	}

	public int getMaxMatchDataSize(GoogleApiClient client) {
		// A fixed size here, whereas Play Games asks the service for it.
		return MAX_MATCH_DATA_SIZE;
	}

	/** A match of the signed-in player and the invited players. */
	public PendingResult<InitiateMatchResult> createMatch(GoogleApiClient client, TurnBasedMatchConfig config) {
		Player me = Games.Players.getCurrentPlayer(client);
		String myId = Participant.idOf(me.getPlayerId());
		// The config carries no variant, so every match made here gets VARIANT_DEFAULT; Play Games
		// takes the variant from the config.
		TurnBasedMatch match = new TurnBasedMatch("match_" + (++lastMatchNumber), myId, myId, Games.getCurrentGame(client),
				config.autoMatchCriteria, VARIANT_DEFAULT, 1, null);
		match.participants.add(new Participant(myId, me.getDisplayName(), Participant.STATUS_JOINED));
		for (String playerId : config.invitedPlayerIds)
			match.participants.add(new Participant(Participant.idOf(playerId), null, Participant.STATUS_INVITED));
		matches.put(match.getMatchId(), match);
		return new PendingResult<InitiateMatchResult>(new InitiateMatchResult(GamesStatusCodes.STATUS_OK, match));
	}

	/** The match of a turn-based invitation (its id is the match's): the inviter took the first turn, so it is the signed-in player's. */
	public PendingResult<InitiateMatchResult> acceptInvitation(GoogleApiClient client, String invitationId) {
		Invitation invitation = Games.Invitations.find(invitationId);
		if (invitation == null || invitation.getInvitationType() != Invitation.INVITATION_TYPE_TURN_BASED)
			return new PendingResult<InitiateMatchResult>(new InitiateMatchResult(GamesStatusCodes.STATUS_INVITATION_NOT_FOUND, null));
		Games.Invitations.remove(invitationId);
		Player me = Games.Players.getCurrentPlayer(client);
		String myId = Participant.idOf(me.getPlayerId());
		TurnBasedMatch match = new TurnBasedMatch(invitationId, invitation.getInviter().getParticipantId(), myId,
				Games.getCurrentGame(client), null, invitation.getVariant(), 1, null);
		for (Participant p : invitation.getParticipants())
			if (!p.getParticipantId().equals(myId)) match.participants.add(p);
		match.participants.add(new Participant(myId, me.getDisplayName(), Participant.STATUS_JOINED));
		matches.put(match.getMatchId(), match);
		return new PendingResult<InitiateMatchResult>(new InitiateMatchResult(GamesStatusCodes.STATUS_OK, match));
	}

	/**
	 * Declining and dismissing both just drop the invitation here; Play Games tells the inviter of
	 * a decline, while a dismissal leaves the match unchanged for the other players.
	 */
	public void declineInvitation(GoogleApiClient client, String invitationId) {
		Games.Invitations.remove(invitationId);
	}

	public void dismissInvitation(GoogleApiClient client, String invitationId) {
		Games.Invitations.remove(invitationId);
	}

	public PendingResult<UpdateMatchResult> takeTurn(GoogleApiClient client, String matchId, byte[] matchData, String pendingParticipantId) {
		TurnBasedMatch match = matches.get(matchId);
		int statusCode = check(match, TurnBasedMatch.MATCH_TURN_STATUS_MY_TURN);
		if (statusCode == GamesStatusCodes.STATUS_OK) update(match, match.myId, matchData, pendingParticipantId);
		return new PendingResult<UpdateMatchResult>(new UpdateMatchResult(statusCode, match));
	}

	public PendingResult<UpdateMatchResult> finishMatch(GoogleApiClient client, String matchId, byte[] matchData) {
		TurnBasedMatch match = matches.get(matchId);
		int statusCode = check(match, TurnBasedMatch.MATCH_TURN_STATUS_MY_TURN);
		if (statusCode == GamesStatusCodes.STATUS_OK) {
			match.status = TurnBasedMatch.MATCH_STATUS_COMPLETE;
			update(match, match.myId, matchData, null);
		}
		return new PendingResult<UpdateMatchResult>(new UpdateMatchResult(statusCode, match));
	}

	/** Leaving while another participant's turn. */
	public PendingResult<LeaveMatchResult> leaveMatch(GoogleApiClient client, String matchId) {
		TurnBasedMatch match = matches.get(matchId);
		int statusCode = check(match, TurnBasedMatch.MATCH_TURN_STATUS_THEIR_TURN);
		if (statusCode == GamesStatusCodes.STATUS_OK) leave(match, match.pendingParticipantId);
		return new PendingResult<LeaveMatchResult>(new LeaveMatchResult(statusCode, match));
	}

	/** Leaving on the signed-in player's turn, which passes to the pending participant. */
	public PendingResult<LeaveMatchResult> leaveMatchDuringTurn(GoogleApiClient client, String matchId, String pendingParticipantId) {
		TurnBasedMatch match = matches.get(matchId);
		int statusCode = check(match, TurnBasedMatch.MATCH_TURN_STATUS_MY_TURN);
		if (statusCode == GamesStatusCodes.STATUS_OK) leave(match, pendingParticipantId);
		return new PendingResult<LeaveMatchResult>(new LeaveMatchResult(statusCode, match));
	}

	public PendingResult<CancelMatchResult> cancelMatch(GoogleApiClient client, String matchId) {
		TurnBasedMatch match = matches.get(matchId);
		int statusCode = match == null ? GamesStatusCodes.STATUS_MATCH_NOT_FOUND
				: match.getTurnStatus() == TurnBasedMatch.MATCH_TURN_STATUS_COMPLETE ? GamesStatusCodes.STATUS_MATCH_INVALID_STATE
				: GamesStatusCodes.STATUS_OK;
		if (statusCode == GamesStatusCodes.STATUS_OK) {
			match.status = TurnBasedMatch.MATCH_STATUS_CANCELED;
			update(match, match.myId, match.data, null);
		}
		return new PendingResult<CancelMatchResult>(new CancelMatchResult(statusCode, matchId));
	}

	public void dismissMatch(GoogleApiClient client, String matchId) {
		if (matches.remove(matchId) != null && listener != null) listener.onTurnBasedMatchRemoved(matchId);
	}

	/** A new match of the same participants, numbered on from the completed one, which names it as its rematch. */
	public PendingResult<InitiateMatchResult> rematch(GoogleApiClient client, String matchId) {
		TurnBasedMatch old = matches.get(matchId);
		if (old == null || !old.canRematch())
			return new PendingResult<InitiateMatchResult>(new InitiateMatchResult(old == null
					? GamesStatusCodes.STATUS_MATCH_NOT_FOUND : GamesStatusCodes.STATUS_MATCH_INVALID_STATE, null));
		TurnBasedMatch match = new TurnBasedMatch("match_" + (++lastMatchNumber), old.myId, old.myId, old.getGame(),
				null, old.getVariant(), old.getMatchNumber() + 1, old.getData());
		for (Participant p : old.getParticipants())
			match.participants.add(new Participant(p.getParticipantId(), p.getDisplayName(),
					p.getParticipantId().equals(old.myId) ? Participant.STATUS_JOINED : Participant.STATUS_INVITED));
		old.rematchId = match.getMatchId();
		matches.put(match.getMatchId(), match);
		return new PendingResult<InitiateMatchResult>(new InitiateMatchResult(GamesStatusCodes.STATUS_OK, match));
	}

	public PendingResult<LoadMatchResult> loadMatch(GoogleApiClient client, String matchId) {
		TurnBasedMatch match = matches.get(matchId);
		return new PendingResult<LoadMatchResult>(new LoadMatchResult(match == null
				? GamesStatusCodes.STATUS_MATCH_NOT_FOUND : GamesStatusCodes.STATUS_OK, match));
	}

	/** The signed-in player's matches of those turn statuses, and with MATCH_TURN_STATUS_INVITED the turn-based invitations, oldest change first. */
	public PendingResult<LoadMatchesResult> loadMatchesByStatus(GoogleApiClient client, int[] matchTurnStatuses) {
		return new PendingResult<LoadMatchesResult>(new LoadMatchesResult(load(client, matchTurnStatuses)));
	}

	/** As above; SORT_ORDER_MOST_RECENT_FIRST (0) lists the latest first. The stand-in has no social ranking: other orders keep the order. */
	public PendingResult<LoadMatchesResult> loadMatchesByStatus(GoogleApiClient client, int invitationSortOrder, int[] matchTurnStatuses) {
		LoadMatchesResponse response = load(client, matchTurnStatuses);
		if (invitationSortOrder == SORT_ORDER_MOST_RECENT_FIRST) {
			Collections.reverse(response.invitations);
			Collections.reverse(response.myTurnMatches);
			Collections.reverse(response.theirTurnMatches);
			Collections.reverse(response.completedMatches);
		}
		return new PendingResult<LoadMatchesResult>(new LoadMatchesResult(response));
	}

	/** Stand-in call in another player's role: that participant takes a turn; the registered listener gets the match. */
	public void receiveTurn(String matchId, String participantId, byte[] matchData, String pendingParticipantId) {
		TurnBasedMatch match = matches.get(matchId);
		match.participant(participantId).setStatus(Participant.STATUS_JOINED);
		update(match, participantId, matchData, pendingParticipantId);
		if (listener != null) listener.onTurnBasedMatchReceived(match);
	}

	private LoadMatchesResponse load(GoogleApiClient client, int[] matchTurnStatuses) {
		LoadMatchesResponse response = new LoadMatchesResponse();
		String myId = Participant.idOf(Games.Players.getCurrentPlayer(client).getPlayerId());
		for (int turnStatus : matchTurnStatuses) {
			if (turnStatus == TurnBasedMatch.MATCH_TURN_STATUS_INVITED)
				for (Invitation invitation : Games.Invitations.list())
					if (invitation.getInvitationType() == Invitation.INVITATION_TYPE_TURN_BASED) response.invitations.add(invitation);
			for (TurnBasedMatch match : matches.values()) {
				if (!match.myId.equals(myId) || match.getTurnStatus() != turnStatus) continue;
				if (turnStatus == TurnBasedMatch.MATCH_TURN_STATUS_MY_TURN) response.myTurnMatches.add(match);
				else if (turnStatus == TurnBasedMatch.MATCH_TURN_STATUS_THEIR_TURN) response.theirTurnMatches.add(match);
				else response.completedMatches.add(match);
			}
		}
		return response;
	}

	/** STATUS_OK when the match is there at that turn status for the signed-in player. */
	private static int check(TurnBasedMatch match, int turnStatus) {
		if (match == null) return GamesStatusCodes.STATUS_MATCH_NOT_FOUND;
		return match.getTurnStatus() == turnStatus ? GamesStatusCodes.STATUS_OK : GamesStatusCodes.STATUS_MATCH_INVALID_STATE;
	}

	private void leave(TurnBasedMatch match, String pendingParticipantId) {
		match.participant(match.myId).setStatus(Participant.STATUS_LEFT);
		update(match, match.myId, match.data, pendingParticipantId);
	}

	private void update(TurnBasedMatch match, String updaterId, byte[] matchData, String pendingParticipantId) {
		match.data = matchData;
		match.pendingParticipantId = pendingParticipantId;
		match.lastUpdaterId = updaterId;
		match.version++;
		match.lastUpdatedTimestamp = System.currentTimeMillis();
		matches.remove(match.getMatchId());
		matches.put(match.getMatchId(), match);
	}
}
