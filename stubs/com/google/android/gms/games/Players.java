// Stand-in for the Play Games players API (play-services-games is not served).
package com.google.android.gms.games;

import com.google.android.gms.common.api.GoogleApiClient;

public final class Players {
	public Player getCurrentPlayer(GoogleApiClient client) {
		return client.isConnected() ? Games.devicePlayer : null;
	}
}
