// Stand-in for the Play Games invitations API (play-services-games is not served). It keeps the invitations other
// players sent to the signed-in player and tells the registered listener when one arrives or goes. Shared by the
// real-time and turn-based modules and used by tests:
//   receiveInvitation(invitation): stand-in call in another player's role; the invitation is kept and the listener's
//     onInvitationReceived gets it.
//   find(invitationId): the kept invitation with that id, or null.
//   remove(invitationId): the invitation is declined, dismissed or accepted; it is no longer kept, the listener's
//     onInvitationRemoved gets its id, and it is returned (null, and nothing told, when none was kept).
package com.google.android.gms.games.multiplayer;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;

import java.util.LinkedHashMap;
import java.util.Map;

public final class Invitations {
	private final Map<String, Invitation> invitations = new LinkedHashMap<String, Invitation>();
	private GoogleApiClient client;
	private OnInvitationReceivedListener listener;

	public void registerInvitationListener(GoogleApiClient client, OnInvitationReceivedListener listener) {
		this.client = client;
		this.listener = listener;
	}

	/** The inbox screen; it hands the chosen invitation back as the "invitation" extra. */
	public Intent getInvitationInboxIntent(GoogleApiClient client) {
		return new Intent("com.google.android.gms.games.SHOW_INVITATIONS");
	}

	public void receiveInvitation(Invitation invitation) {
		if (client != null) invitation.game = Games.getCurrentGame(client);
		invitations.put(invitation.getInvitationId(), invitation);
		if (listener != null) listener.onInvitationReceived(invitation);
	}

	public Invitation find(String invitationId) {
		return invitations.get(invitationId);
	}

	public java.util.Collection<Invitation> list() { return invitations.values(); }

	public Invitation remove(String invitationId) {
		Invitation invitation = invitations.remove(invitationId);
		if (invitation != null && listener != null) listener.onInvitationRemoved(invitationId);
		return invitation;
	}
}
