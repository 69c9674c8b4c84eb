/*
 * Each test starts from a fresh host signed in as "Me" and logged in, then drives a room from both
 * sides: plugin calls for the local player and RealTimeMultiplayer peer calls or delivered
 * invitations for everyone else. Every step is checked against the latest recorded event of that
 * name. Participant ids are the player ids with "p_" in front, so player "ann" shows up as
 * "p_ann".
 */
package com.google.service.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesActivityResultCodes;
import com.google.android.gms.games.PlayerEntity;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.Participant;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMultiplayer;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// Real-time rooms and messages through GameUnityPlugin as Unity calls it; the other players act through
// the stand-in's peer calls.
@RunWith(RobolectricTestRunner.class)
public class RealTimeTest {
	private final RealTimeMultiplayer rtm = Games.RealTimeMultiplayer;
	private GameHost host;
	private GameUnityPlugin plugin;
	/**
	 * The local participant id, built the way the plugin reports participants: "p_" followed by
	 * the player id.
	 */
	private String me;

	@Before
	public void signIn() {
		host = new GameHost();
		plugin = host.plugin;
		me = "p_" + GameHost.signIn("Me").getPlayerId();
		plugin.login(false, false);
	}

	/** Runs the proxy the Unity activity started, checks the Play Games screen it opened and plays its result. */
	private void screen(String action, int resultCode, Intent data) {
		// Takes the proxy from the activity the plugin started most recently, so it must be called
		// right after the show call it checks.
		UnityProxyActivity proxy = host.proxy();
		Intent screen = GameHost.screen(proxy);
		assertEquals("com.google.android.gms.games." + action, screen.getAction());
		shadowOf(proxy).receiveResult(screen, resultCode, data);
	}

	/**
	 * Delivers a two-player real-time invitation from Cat, who has already joined. It returns the
	 * stored invitation so that it can be put into an inbox result.
	 */
	private Invitation invite(String id) {
		Participant cat = new Participant("p_cat", "Cat", Participant.STATUS_JOINED);
		Games.Invitations.receiveInvitation(new Invitation(id, Invitation.INVITATION_TYPE_REAL_TIME, cat, Arrays.asList(cat), 2));
		return Games.Invitations.find(id);
	}

	@Test
	public void rooms() throws Exception {
		// Auto-matching with nobody else gives a room holding only me. Ann joining raises
		// onPeerJoined and room status 2. Her connecting raises the P2P, room and peers connected
		// events along with room status 3. Her leaving raises the disconnect events, and
		// onPeerLeft still lists her at index 1.
		plugin.createAutoMatchRoom(1, 1, 0);
		String roomId = host.json("onRoomCreated").getJSONObject("room").getString("roomId");
		assertEquals("[" + me + "]", host.json("onRoomAutoMatching").getString("participantIds"));
		rtm.peerJoins(roomId, new PlayerEntity("ann", "Ann"));
		assertEquals("[p_ann]", host.json("onPeerJoined").getString("participantIds"));
		assertEquals(2, host.json("onRoomConnecting").getInt("status"));
		rtm.peerConnects(roomId, "p_ann");
		assertEquals("p_ann", host.last("onP2PConnected"));
		assertTrue(host.json("onConnectedToRoom").getJSONArray("participants").getJSONObject(0).getBoolean("isConnectedToRoom"));
		assertEquals("[p_ann]", host.json("onPeersConnected").getString("participantIds"));
		assertEquals(3, host.json("onRoomConnected").getJSONObject("room").getInt("status"));
		rtm.peerLeaves(roomId, "p_ann");
		assertEquals("p_ann", host.last("onP2PDisconnected"));
		assertEquals("[p_ann]", host.json("onPeersDisconnected").getString("participantIds"));
		assertEquals(roomId, host.json("onDisconnectedFromRoom").getString("roomId"));
		assertEquals("Ann", host.json("onPeerLeft").getJSONObject("room").getJSONArray("participants").getJSONObject(1).getString("displayName"));

		// waiting room: the player leaves from it
		plugin.showRoomWaitingPanel(2);
		// Leaving from the waiting room reports onLeftRoom, passes the waiting-room result code as
		// text in onRoomWaitingChange, and leaves the plugin with no room.
		screen("SHOW_REAL_TIME_WAITING_ROOM", GamesActivityResultCodes.RESULT_LEFT_ROOM, null);
		assertEquals(roomId, host.json("onLeftRoom").getString("roomID"));
		assertEquals("10005", host.last("onRoomWaitingChange"));
		assertNull(plugin.getRoom());

		// invite panel: players chosen, then cancelled
		plugin.showInvitePanel(0, 0, 0, false);
		// The player "bob" picked in the screen becomes participant p_bob in a new room that holds
		// me and bob. bob is reported as invited, and his decline is reported too. Cancelling the
		// picker reports RESULT_CANCELED, which is 0.
		screen("SELECT_OPPONENTS_REAL_TIME", Activity.RESULT_OK,
				new Intent().putStringArrayListExtra("players", new ArrayList<String>(Arrays.asList("bob"))));
		assertEquals("[" + me + ", p_bob]", host.json("onRoomCreated").getJSONObject("room").getString("participantIds"));
		assertEquals("[p_bob]", host.json("onPeerInvitedToRoom").getString("participantIds"));
		rtm.peerDeclines(plugin.getRoom().getRoomId(), "p_bob");
		assertEquals("[p_bob]", host.json("onPeerDeclined").getString("participantIds"));
		plugin.showInvitePanel(0, 0, 0, false);
		screen("SELECT_OPPONENTS_REAL_TIME", Activity.RESULT_CANCELED, null);
		assertEquals("0", host.last("onRoomCreatedCancel"));

		// invitations: received, chosen in the inbox (or none), accepted, declined, dismissed; leave
		Invitation invitation = invite("inv7a");
		assertEquals("Cat", host.json("onInvitationReceived").getJSONObject("inviter").getString("displayName"));
		plugin.showInvitationInbox();
		screen("SHOW_INVITATIONS", Activity.RESULT_OK, new Intent().putExtra("invitation", invitation));
		assertEquals("inv7a", host.json("onInvitationSelectedResult").getString("invitationId"));
		plugin.showInvitationInbox();
		screen("SHOW_INVITATIONS", Activity.RESULT_CANCELED, null);
		assertEquals("fail", host.last("onInvitationSelectedResult"));
		plugin.acceptInviteToRoom("inv7a");
		assertEquals("inv7a", host.last("onInvitationRemoved"));
		JSONObject joined = host.json("onJoinedRoom");
		assertEquals("p_cat", joined.getJSONObject("room").getString("creatorId"));
		assertEquals("[p_cat, " + me + "]", joined.getJSONObject("room").getString("participantIds"));
		plugin.leaveRoom();
		assertEquals("inv7a", host.json("onLeftRoom").getString("roomID"));
		invite("inv7b");
		plugin.declineInvitation("inv7b");
		assertEquals("inv7b", host.last("onInvitationRemoved"));
		invite("inv7c");
		plugin.dismissInvitation("inv7c");
		assertEquals("inv7c", host.last("onInvitationRemoved"));
	}

	@Test
	public void messages() throws Exception {
		// Dan joins and connects first, so he is a connected recipient in this room.
		plugin.createAutoMatchRoom(1, 1, 0);
		String roomId = plugin.getRoom().getRoomId();
		rtm.peerJoins(roomId, new PlayerEntity("dan", "Dan"));
		rtm.peerConnects(roomId, "p_dan");
		byte[] data = "hi".getBytes();

		// A reliable send returns a token that its onRealTimeMessageSent echoes with status 0. A
		// recipient who is not in the room gets status 7002, which arrives in the event rather
		// than as the return value.
		int token = plugin.sendReliableMessage(data, roomId, "p_dan");
		JSONObject sent = host.json("onRealTimeMessageSent");
		assertEquals(token, sent.getInt("tokenID"));
		assertEquals(0, sent.getInt("status"));
		assertEquals("p_dan", sent.getString("recipientParticipantID"));
		plugin.sendReliableMessage(data, roomId, "p_eve");
		assertEquals(7002, host.json("onRealTimeMessageSent").getInt("status"));

		// Unreliable sends return the status directly. A connected peer or a null recipient list
		// gives 0, an unknown peer gives 7002 and an unknown room gives 7000.
		assertEquals(0, plugin.sendUnreliableMessage(data, roomId, new String[] {"p_dan"}));
		assertEquals(7002, plugin.sendUnreliableMessage(data, roomId, new String[] {"p_eve"}));
		assertEquals(0, plugin.sendUnreliableMessage(data, roomId, null));
		assertEquals(7000, plugin.sendUnreliableMessage(data, "room_none", null));

		// A reliable message from Dan reaches Unity with his id and the data in text form.
		rtm.peerSends(roomId, "p_dan", data, true);
		JSONObject received = host.json("onRealTimeMessageReceived");
		assertEquals("p_dan", received.getString("senderParticipantId"));
		assertEquals("aGk=\n", received.getString("messageData"));
		assertTrue(received.getBoolean("isReliable"));
	}

	@Test
	public void callsThatDoNothing() {
		// while not connected: no send, no room; without a room no waiting room opens
		host = new GameHost();
		Games.signInOnDevice(null);
		host.plugin.login(false, false);
		shadowOf(host.activity).getNextStartedActivityForResult();
		host.events.clear();
		// Without a connection both sends return -1. Creating a room does nothing, so no waiting
		// room opens either.
		assertEquals(-1, host.plugin.sendReliableMessage(new byte[1], "room_1", "p_x"));
		assertEquals(-1, host.plugin.sendUnreliableMessage(new byte[1], "room_1", null));
		host.plugin.createAutoMatchRoom(1, 1, 0);
		host.plugin.showRoomWaitingPanel(2);
		assertNull(shadowOf(host.activity).getNextStartedActivityForResult());
		assertTrue(host.events.isEmpty());
	}
}
