/*
 * Turn-based matches through the plugin: matches are created, picked, accepted from invitations,
 * played, finished, rematched, left, cancelled, dismissed and loaded. Each outcome is read from
 * the "match" or "status" object of the latest result event. Opponents named in calls or pickers
 * become participant ids with "p_" in front. Invitations from Ann are delivered through
 * Games.Invitations and get ids from a counter that is unique within the run.
 */
package com.google.service.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcel;
import android.util.Base64;

import com.google.android.gms.games.Games;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.Participant;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMatch;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class TurnBasedTest {
	private static int ids;

	private static JSONObject match(GameHost host, String event) throws Exception {
		return host.json(event).getJSONObject("match");
	}

	private static int status(GameHost host, String event) throws Exception {
		return host.json(event).getJSONObject("status").getInt("statusCode");
	}

	/** A fresh match of the host's player with one invited opponent; returns its id. */
	private static String create(GameHost host, String opponent) throws Exception {
		host.plugin.createTurnBasedMatch(0, 0, 0, new ArrayList<String>(Arrays.asList(opponent)));
		return match(host, "onInitiateMatchResult").getString("matchId");
	}

	private static String invite() {
		String id = "tb-invitation-" + (++ids);
		Participant inviter = new Participant("p_ann", "Ann", Participant.STATUS_JOINED);
		Games.Invitations.receiveInvitation(new Invitation(id, Invitation.INVITATION_TYPE_TURN_BASED, inviter, Arrays.asList(inviter), 2));
		return id;
	}

	@Test
	public void autoMatchGameTakesTurnsAndLoads() throws Exception {
		GameHost host = GameHost.connected();
		// An auto-match game with 3 open slots starts as auto-matching on my turn. Taking a turn
		// with no next participant raises the version to 2 and makes it their turn. Loading
		// returns the turn's data Base64-encoded, and flag 0 decodes it.
		host.plugin.createTurnBasedMatch(1, 3, 0);
		JSONObject m = match(host, "onInitiateMatchResult");
		assertEquals(TurnBasedMatch.MATCH_STATUS_AUTO_MATCHING, m.getInt("status"));
		assertEquals(TurnBasedMatch.MATCH_TURN_STATUS_MY_TURN, m.getInt("turnStatus"));
		assertEquals(3, m.getInt("availableAutoMatchSlots"));
		String id = m.getString("matchId");

		host.plugin.takeTurnBasedTurn(id, "move 1".getBytes(), null);
		m = match(host, "onUpdateMatchResult");
		assertEquals(2, m.getInt("version"));
		assertEquals(TurnBasedMatch.MATCH_TURN_STATUS_THEIR_TURN, m.getInt("turnStatus"));

		host.plugin.loadTurnBasedMatch(id);
		assertEquals("move 1", new String(Base64.decode(match(host, "onLoadMatchResult").getString("data"), 0)));
	}

	@Test
	public void createFromOpponentPickerOrCancel() throws Exception {
		GameHost host = GameHost.connected();
		// Picking "bob" with a min of 1, a max of 2 and mask 5 puts p_bob after the creator, keeps
		// mask 5 in autoMatchCriteria and leaves 2 slots open. Cancelling the picker reports
		// "fail".
		host.plugin.showTurnBasedInvitations(1, 2, 5L, true);
		UnityProxyActivity proxy = host.proxy();
		Intent screen = GameHost.screen(proxy);
		assertEquals("com.google.android.gms.games.SELECT_OPPONENTS_TURN_BASED", screen.getAction());
		shadowOf(proxy).receiveResult(screen, Activity.RESULT_OK, new Intent().putStringArrayListExtra("players", new ArrayList<String>(Arrays.asList("bob"))));
		JSONObject m = match(host, "onInitiateMatchResult");
		assertEquals("p_bob", m.getJSONArray("participants").getJSONObject(1).getString("participantId"));
		assertEquals(5L, m.getJSONObject("autoMatchCriteria").getLong("exclusive_bit_mask"));
		assertEquals(2, m.getInt("availableAutoMatchSlots"));

		host.plugin.showTurnBasedInvitations(1, 2, 0L, true);
		proxy = host.proxy();
		shadowOf(proxy).receiveResult(GameHost.screen(proxy), Activity.RESULT_CANCELED, null);
		assertEquals("fail", host.last("onInviteTurnbasedPlayerResult"));
	}

	@Test
	public void recreatedPickerProxyStartsNoSecondScreen() throws Exception {
		GameHost host = GameHost.connected();
		host.plugin.showTurnBasedInvitations(1, 2, 5L, true);
		Intent intent = shadowOf(host.activity).getNextStartedActivityForResult().intent;
		ActivityController<UnityProxyActivity> proxy = Robolectric.buildActivity(UnityProxyActivity.class, intent).setup();
		Intent screen = GameHost.screen(proxy.get());
		// Recreating the proxy must not start the picker a second time. A result delivered to the
		// recreated proxy still builds the match with mask 5, so the picker arguments survive the
		// recreation.
		assertNull(shadowOf(proxy.recreate().get()).getNextStartedActivityForResult());
		shadowOf(proxy.get()).receiveResult(screen, Activity.RESULT_OK, new Intent().putStringArrayListExtra("players", new ArrayList<String>()));
		assertEquals(5L, match(host, "onInitiateMatchResult").getJSONObject("autoMatchCriteria").getLong("exclusive_bit_mask"));
	}

	@Test
	public void acceptDeclineAndDismissInvitations() throws Exception {
		GameHost host = GameHost.connected();
		String accepted = invite();
		// Accepting an invitation gives a match with the same id, created by Ann, on my turn, and
		// removes the invitation. Accepting one that has already been declined fails with 7001.
		host.plugin.acceptTurnBasedInvitation(accepted);
		JSONObject m = match(host, "onInitiateMatchResult");
		assertEquals(accepted, m.getString("matchId"));
		assertEquals("p_ann", m.getString("creatorId"));
		assertEquals(TurnBasedMatch.MATCH_TURN_STATUS_MY_TURN, m.getInt("turnStatus"));
		assertEquals(accepted, host.last("onInvitationRemoved"));

		String declined = invite();
		host.plugin.declineTurnBasedInvitation(declined);
		assertEquals(declined, host.last("onInvitationRemoved"));
		String dismissed = invite();
		host.plugin.dismissTurnBasedInvitation(dismissed);
		assertEquals(dismissed, host.last("onInvitationRemoved"));
		host.plugin.acceptTurnBasedInvitation(declined);
		assertEquals(7001, status(host, "onInitiateMatchResult"));
	}

	@Test
	public void turnsReceivedTurnFinishAndRematch() throws Exception {
		GameHost host = GameHost.connected();
		String id = create(host, "bob");
		String me = match(host, "onInitiateMatchResult").getString("creatorId");
		// After the first turn passes to bob, a second turn by me fails with 6001.
		host.plugin.takeTurnBasedTurn(id, "a".getBytes(), "p_bob");
		host.plugin.takeTurnBasedTurn(id, "b".getBytes(), "p_bob");
		assertEquals(6001, status(host, "onUpdateMatchResult"));

		Games.TurnBasedMultiplayer.receiveTurn(id, "p_bob", "c".getBytes(), me);
		JSONObject m = new JSONObject(host.last("onTurnBasedMatchReceived"));
		assertEquals(TurnBasedMatch.MATCH_TURN_STATUS_MY_TURN, m.getInt("turnStatus"));
		assertEquals("p_bob", m.getString("lastUpdaterId"));
		assertEquals(3, m.getInt("version"));

		// Finishing completes the match and allows a rematch. The rematch is match number 2 and
		// carries "end" as its previous data. A second rematch fails with 6001, and the original
		// match links to the first rematch through rematchId.
		host.plugin.finishTurnBasedMatch(id, "end".getBytes());
		m = match(host, "onUpdateMatchResult");
		assertEquals(TurnBasedMatch.MATCH_STATUS_COMPLETE, m.getInt("status"));
		assertTrue(m.getBoolean("canRematch"));

		host.plugin.rematchTurnBasedGame(id);
		m = match(host, "onInitiateMatchResult");
		assertEquals(2, m.getInt("matchNumber"));
		assertEquals("end", new String(Base64.decode(m.getString("previousMatchData"), 0)));
		host.plugin.rematchTurnBasedGame(id);
		assertEquals(6001, status(host, "onInitiateMatchResult"));
		host.plugin.loadTurnBasedMatch(id);
		assertEquals(m.getString("matchId"), match(host, "onLoadMatchResult").getString("rematchId"));
	}

	@Test
	public void leaveCancelAndDismiss() throws Exception {
		GameHost host = GameHost.connected();
		String onMyTurn = create(host, "bob");
		// A plain leave on my turn fails with 6001. Leaving during my turn hands the turn to
		// p_bob, marks me (participant 0) as left and sets my turn status to complete.
		host.plugin.leaveTurnBasedMatch(onMyTurn);
		assertEquals(6001, status(host, "onLeaveMatchResult"));
		host.plugin.leaveTurnBasedMatchDuringTurn(onMyTurn, "p_bob");
		JSONObject m = match(host, "onLeaveMatchResult");
		assertEquals("p_bob", m.getString("pendingParticipantId"));
		assertEquals(Participant.STATUS_LEFT, m.getJSONArray("participants").getJSONObject(0).getInt("status"));
		assertEquals(TurnBasedMatch.MATCH_TURN_STATUS_COMPLETE, m.getInt("turnStatus"));

		String onTheirTurn = create(host, "bob");
		// Once the turn has passed to bob, a plain leave succeeds.
		host.plugin.takeTurnBasedTurn(onTheirTurn, null, "p_bob");
		host.plugin.leaveTurnBasedMatch(onTheirTurn);
		assertEquals(0, status(host, "onLeaveMatchResult"));

		String canceled = create(host, "bob");
		// The first cancel succeeds and echoes the id, while a repeat fails with 6001. Once the
		// match is dismissed it is removed, and loading it fails with 6000.
		host.plugin.cancelTurnBasedMatch(canceled);
		assertEquals(canceled, host.json("onCancelMatchResult").getString("matchID"));
		assertEquals(0, status(host, "onCancelMatchResult"));
		host.plugin.cancelTurnBasedMatch(canceled);
		assertEquals(6001, status(host, "onCancelMatchResult"));

		host.plugin.dismissTurnBasedMatch(canceled);
		assertEquals(canceled, host.last("onTurnBasedMatchRemoved"));
		host.plugin.loadTurnBasedMatch(canceled);
		assertEquals(6000, status(host, "onLoadMatchResult"));
	}

	@Test
	public void loadByStatusWithAndWithoutSortOrderAndMaxDataSize() throws Exception {
		GameHost host = GameHost.connected();
		String first = create(host, "bob");
		String second = create(host, "bob");
		String theirs = create(host, "bob");
		host.plugin.takeTurnBasedTurn(theirs, null, "p_bob");
		String invitation = invite();

		// Only statuses that were asked for are filled. With -1, my-turn matches come in creation
		// order, first then second. The invitation is left out because the invited status was not
		// requested.
		host.plugin.loadTurnBasedMatchByStatus(new int[] {TurnBasedMatch.MATCH_TURN_STATUS_MY_TURN, TurnBasedMatch.MATCH_TURN_STATUS_THEIR_TURN}, -1);
		JSONObject lists = match(host, "onLoadMatchesResult");
		JSONArray mine = lists.getJSONArray("myTurnMatches");
		assertEquals(first, mine.getJSONObject(0).getString("matchId"));
		assertEquals(second, mine.getJSONObject(1).getString("matchId"));
		assertEquals(theirs, lists.getJSONArray("theirTurnMatches").getJSONObject(0).getString("matchId"));
		assertEquals(0, lists.getJSONArray("invitations").length());

		// With 0 the order is reversed, so second comes first. The invitation is listed this time
		// and is then removed so that it does not stay in the Games invitation store.
		host.plugin.loadTurnBasedMatchByStatus(new int[] {TurnBasedMatch.MATCH_TURN_STATUS_INVITED, TurnBasedMatch.MATCH_TURN_STATUS_MY_TURN}, 0);
		lists = match(host, "onLoadMatchesResult");
		assertEquals(second, lists.getJSONArray("myTurnMatches").getJSONObject(0).getString("matchId"));
		assertEquals(0, lists.getJSONArray("theirTurnMatches").length());
		assertTrue(lists.getJSONArray("invitations").toString().contains(invitation));
		Games.Invitations.remove(invitation);

		// While connected the limit is 128 * 1024 = 131072 bytes, and after logout the call
		// returns 128.
		assertEquals(128 * 1024, host.plugin.getMaxTurnBasedMatchDataSize());
		host.plugin.loginOut();
		assertEquals(128, host.plugin.getMaxTurnBasedMatchDataSize());
	}

	@Test
	public void matchInboxGivesTheChosenMatchOrFail() throws Exception {
		GameHost host = GameHost.connected();
		String id = create(host, "bob");
		host.plugin.showTurnBasedMatches();
		UnityProxyActivity proxy = host.proxy();
		Intent screen = GameHost.screen(proxy);
		assertEquals("com.google.android.gms.games.SHOW_TURN_BASED_INBOX", screen.getAction());
		// The parcel holds only the match id, which CREATOR reads back into the match handed to
		// the inbox result. Choosing that match reports its id, and cancelling reports "fail".
		Parcel parcel = Parcel.obtain();
		parcel.writeString(id);
		parcel.setDataPosition(0);
		shadowOf(proxy).receiveResult(screen, Activity.RESULT_OK, new Intent().putExtra("turn_based_match", TurnBasedMatch.CREATOR.createFromParcel(parcel)));
		assertEquals(id, host.json("onMatchSelectedResult").getString("matchId"));

		host.plugin.showTurnBasedMatches();
		proxy = host.proxy();
		shadowOf(proxy).receiveResult(GameHost.screen(proxy), Activity.RESULT_CANCELED, null);
		assertEquals("fail", host.last("onMatchSelectedResult"));
	}
}
