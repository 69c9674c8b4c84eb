// Stand-in for the Play Games real-time multiplayer API (play-services-games is not served). Rooms are kept in
// memory; a participant's id in a room is "p_" and its player id. What the other players do reaches the room's
// listeners through plain stand-in calls in their role: peerJoins, peerDeclines, peerConnects, peerDisconnects,
// peerLeaves and peerSends. Messages sent by this player go to the room's connected participants only.
package com.google.android.gms.games.multiplayer.realtime;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.Participant;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class RealTimeMultiplayer {
	public interface ReliableMessageSentCallback {
		void onRealTimeMessageSent(int statusCode, int tokenId, String recipientParticipantId);
	}

	private static final int VARIANT_DEFAULT = -1;

	private final Map<String, Room> rooms = new HashMap<String, Room>();
	private int lastRoomNumber;
	private int lastTokenId;

	/** A room of the signed-in player and the invited players; the others' invitations are sent. */
	public void create(GoogleApiClient client, RoomConfig config) {
		Player me = Games.Players.getCurrentPlayer(client);
		String myId = Participant.idOf(me.getPlayerId());
		Room room = new Room("room_" + (++lastRoomNumber), myId, VARIANT_DEFAULT, myId, config);
		room.participants.add(new Participant(myId, me.getDisplayName(), Participant.STATUS_JOINED));
		List<String> invited = new ArrayList<String>();
		for (String playerId : config.invitedPlayerIds) {
			invited.add(Participant.idOf(playerId));
			room.participants.add(new Participant(Participant.idOf(playerId), null, Participant.STATUS_INVITED));
		}
		if (config.autoMatchCriteria != null) room.openSlots = config.autoMatchCriteria.getInt(RoomConfig.MIN_AUTOMATCH_PLAYERS);
		room.status = invited.isEmpty() ? Room.ROOM_STATUS_AUTO_MATCHING : Room.ROOM_STATUS_INVITING;
		rooms.put(room.getRoomId(), room);
		config.roomUpdateListener.onRoomCreated(GamesStatusCodes.STATUS_OK, room);
		if (invited.isEmpty()) config.roomStatusUpdateListener.onRoomAutoMatching(room);
		else config.roomStatusUpdateListener.onPeerInvitedToRoom(room, invited);
	}

	/** Accepts the invitation to accept: the signed-in player joins the room of that invitation. */
	public void join(GoogleApiClient client, RoomConfig config) {
		Invitation invitation = Games.Invitations.remove(config.invitationId);
		if (invitation == null) {
			config.roomUpdateListener.onJoinedRoom(GamesStatusCodes.STATUS_INVITATION_NOT_FOUND, null);
			return;
		}
		Player me = Games.Players.getCurrentPlayer(client);
		String myId = Participant.idOf(me.getPlayerId());
		Room room = new Room(invitation.getInvitationId(), invitation.getInviter().getParticipantId(), invitation.getVariant(), myId, config);
		room.participants.addAll(invitation.getParticipants());
		room.participants.remove(room.participant(myId));
		room.participants.add(new Participant(myId, me.getDisplayName(), Participant.STATUS_JOINED));
		room.status = Room.ROOM_STATUS_INVITING;
		rooms.put(room.getRoomId(), room);
		config.roomUpdateListener.onJoinedRoom(GamesStatusCodes.STATUS_OK, room);
		connectWhenFull(room);
	}

	public void leave(GoogleApiClient client, RoomUpdateListener listener, String roomId) {
		Room room = rooms.remove(roomId);
		listener.onLeftRoom(room != null ? GamesStatusCodes.STATUS_OK : GamesStatusCodes.STATUS_ROOM_NOT_FOUND, roomId);
	}

	public void declineInvitation(GoogleApiClient client, String invitationId) {
		Games.Invitations.remove(invitationId);
	}

	public void dismissInvitation(GoogleApiClient client, String invitationId) {
		Games.Invitations.remove(invitationId);
	}

	/** Returns the message's token; the callback gets the token and whether the message went. */
	public int sendReliableMessage(GoogleApiClient client, ReliableMessageSentCallback callback, byte[] messageData, String roomId, String recipientParticipantId) {
		int tokenId = ++lastTokenId;
		callback.onRealTimeMessageSent(sendStatus(roomId, Collections.singletonList(recipientParticipantId)), tokenId, recipientParticipantId);
		return tokenId;
	}

	public int sendUnreliableMessage(GoogleApiClient client, byte[] messageData, String roomId, List<String> recipientParticipantIds) {
		return sendStatus(roomId, recipientParticipantIds);
	}

	public int sendUnreliableMessageToOthers(GoogleApiClient client, byte[] messageData, String roomId) {
		return sendStatus(roomId, Collections.<String>emptyList());
	}

	private int sendStatus(String roomId, List<String> recipientParticipantIds) {
		Room room = rooms.get(roomId);
		if (room == null) return GamesStatusCodes.STATUS_ROOM_NOT_FOUND;
		for (String id : recipientParticipantIds) {
			Participant p = room.participant(id);
			if (p == null || !p.isConnectedToRoom()) return GamesStatusCodes.STATUS_PARTICIPANT_NOT_CONNECTED;
		}
		return GamesStatusCodes.STATUS_OK;
	}

	public Intent getSelectOpponentsIntent(GoogleApiClient client, int minPlayers, int maxPlayers, boolean allowAutomatch) {
		return new Intent("com.google.android.gms.games.SELECT_OPPONENTS_REAL_TIME")
				.putExtra(RoomConfig.MIN_AUTOMATCH_PLAYERS, minPlayers)
				.putExtra(RoomConfig.MAX_AUTOMATCH_PLAYERS, maxPlayers)
				.putExtra("allow_automatch", allowAutomatch);
	}

	public Intent getWaitingRoomIntent(GoogleApiClient client, Room room, int minParticipantsToStart) {
		return new Intent("com.google.android.gms.games.SHOW_REAL_TIME_WAITING_ROOM")
				.putExtra("room_id", room.getRoomId())
				.putExtra("min_participants_to_start", minParticipantsToStart);
	}

	/** Once no invited player is pending and the auto-match has found its players, the room connects. */
	private void connectWhenFull(Room room) {
		for (Participant p : room.participants) if (p.getStatus() == Participant.STATUS_INVITED) return;
		if (room.openSlots > 0) return;
		room.status = Room.ROOM_STATUS_CONNECTING;
		room.config.roomStatusUpdateListener.onRoomConnecting(room);
	}

	/** Stand-in call in another player's role: the player joins the room (invited, or found by the auto-match). */
	public void peerJoins(String roomId, Player player) {
		Room room = rooms.get(roomId);
		String id = Participant.idOf(player.getPlayerId());
		Participant invited = room.participant(id);
		if (invited != null) room.participants.remove(invited);
		else room.openSlots--;
		room.participants.add(new Participant(id, player.getDisplayName(), Participant.STATUS_JOINED));
		room.config.roomStatusUpdateListener.onPeerJoined(room, Collections.singletonList(id));
		connectWhenFull(room);
	}

	/** Stand-in call in another player's role: the invited participant declines. */
	public void peerDeclines(String roomId, String participantId) {
		Room room = rooms.get(roomId);
		room.participant(participantId).setStatus(Participant.STATUS_DECLINED);
		room.config.roomStatusUpdateListener.onPeerDeclined(room, Collections.singletonList(participantId));
	}

	/**
	 * Stand-in call in another player's role: the participant's device connects to this one. The first connection
	 * connects this player to the room; once every joined participant is connected the room is active.
	 */
	public void peerConnects(String roomId, String participantId) {
		Room room = rooms.get(roomId);
		RoomStatusUpdateListener listener = room.config.roomStatusUpdateListener;
		Participant me = room.participant(room.myParticipantId);
		if (!me.isConnectedToRoom()) {
			me.setConnectedToRoom(true);
			listener.onConnectedToRoom(room);
		}
		room.participant(participantId).setConnectedToRoom(true);
		listener.onPeersConnected(room, Collections.singletonList(participantId));
		listener.onP2PConnected(participantId);
		if (room.status != Room.ROOM_STATUS_CONNECTING) return;
		for (Participant p : room.participants) if (p.getStatus() == Participant.STATUS_JOINED && !p.isConnectedToRoom()) return;
		room.status = Room.ROOM_STATUS_ACTIVE;
		room.config.roomUpdateListener.onRoomConnected(GamesStatusCodes.STATUS_OK, room);
	}

	/** Stand-in call in another player's role: the participant's device drops; with no peer left this player is disconnected. */
	public void peerDisconnects(String roomId, String participantId) {
		Room room = rooms.get(roomId);
		RoomStatusUpdateListener listener = room.config.roomStatusUpdateListener;
		room.participant(participantId).setConnectedToRoom(false);
		listener.onPeersDisconnected(room, Collections.singletonList(participantId));
		listener.onP2PDisconnected(participantId);
		Participant me = room.participant(room.myParticipantId);
		for (Participant p : room.participants) if (p != me && p.isConnectedToRoom()) return;
		me.setConnectedToRoom(false);
		listener.onDisconnectedFromRoom(room);
	}

	/** Stand-in call in another player's role: the participant leaves the room, dropping its connection first. */
	public void peerLeaves(String roomId, String participantId) {
		Room room = rooms.get(roomId);
		if (room.participant(participantId).isConnectedToRoom()) peerDisconnects(roomId, participantId);
		room.participant(participantId).setStatus(Participant.STATUS_LEFT);
		room.config.roomStatusUpdateListener.onPeerLeft(room, Collections.singletonList(participantId));
	}

	/** Stand-in call in another player's role: the participant sends this player a message. */
	public void peerSends(String roomId, String senderParticipantId, byte[] messageData, boolean reliable) {
		rooms.get(roomId).config.messageReceivedListener.onRealTimeMessageReceived(new RealTimeMessage(senderParticipantId, messageData, reliable));
	}
}
