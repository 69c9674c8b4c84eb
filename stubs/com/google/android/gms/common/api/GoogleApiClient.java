// Stand-in for the Play services client (play-services-base only talks to the Play services app on a device). It
// connects when a player is signed in on the device (Games.signInOnDevice) and otherwise fails with SIGN_IN_REQUIRED
// and a resolution that opens the sign-in screen; while the device is offline (Games.setOffline) it fails with
// NETWORK_ERROR, which has no resolution.
package com.google.android.gms.common.api;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.games.Games;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {
	public interface ConnectionCallbacks {
		void onConnected(Bundle connectionHint);
		void onConnectionSuspended(int cause);
	}

	public interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}

	public static final class Builder {
		private final Context context;
		private final List<ConnectionCallbacks> callbacks = new ArrayList<ConnectionCallbacks>();
		private final List<OnConnectionFailedListener> failedListeners = new ArrayList<OnConnectionFailedListener>();

		public Builder(Context context) {
			this.context = context;
		}

		public Builder addConnectionCallbacks(ConnectionCallbacks listener) {
			callbacks.add(listener);
			return this;
		}

		public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
			failedListeners.add(listener);
			return this;
		}

		public Builder addApi(Api api) {
			return this;
		}

		public Builder addScope(Scope scope) {
			return this;
		}

		public GoogleApiClient build() {
			return new GoogleApiClient(this);
		}
	}

	private final Builder builder;
	private boolean connected;
	private boolean connecting;

	GoogleApiClient(Builder builder) {
		this.builder = builder;
	}

	public Context getContext() {
		return builder.context;
	}

	public void connect() {
		if (connected) return;
		connecting = true;
		if (Games.isSignedInOnDevice() && !Games.isOffline()) {
			connected = true;
			connecting = false;
			for (ConnectionCallbacks c : builder.callbacks) c.onConnected(null);
			return;
		}
		connecting = false;
		PendingIntent signIn = PendingIntent.getActivity(builder.context, 0,
				new Intent("com.google.android.gms.games.SIGN_IN"), PendingIntent.FLAG_IMMUTABLE);
		ConnectionResult result = Games.isOffline() ? new ConnectionResult(ConnectionResult.NETWORK_ERROR)
				: new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED, signIn);
		for (OnConnectionFailedListener l : builder.failedListeners) l.onConnectionFailed(result);
	}

	public void disconnect() {
		connected = false;
		connecting = false;
	}

	public boolean isConnected() {
		return connected;
	}

	public boolean isConnecting() {
		return connecting;
	}

	/** Stand-in call in the service's role: the connection to the service drops for the given cause. */
	public void suspend(int cause) {
		connected = false;
		for (ConnectionCallbacks c : builder.callbacks) c.onConnectionSuspended(cause);
	}
}
