package com.google.service.game;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.games.Games;
import com.google.android.gms.games.PlayerEntity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;

/**
 * Plays Unity's part for the Play Games tests: its activity, a listener that records every event, and the player
 * signed in on the device. Each host starts a fresh plugin (static state survives between tests).
 */
class GameHost implements IGameListener {
	private static int players;

	final List<String[]> events = new ArrayList<String[]>(); // {code, event, payload}
	final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
	final GameUnityPlugin plugin;

	GameHost() {
		GameUnityPlugin.instance = null;
		plugin = GameUnityPlugin.getInstance();
		plugin.setContext(activity, this);
	}

	/** A host whose plugin has logged in a fresh player signed in on the device. */
	static GameHost connected() {
		GameHost host = new GameHost();
		signIn("Player");
		host.plugin.login(false, false);
		return host;
	}

	/** Signs a fresh player in on the device (the device's role). */
	static PlayerEntity signIn(String name) {
		PlayerEntity player = new PlayerEntity("player-" + (++players) + "-" + System.nanoTime(), name);
		Games.signInOnDevice(player);
		return player;
	}

	@Override
	public void onGameEvent(int resultCode, String eventName, String obj) {
		events.add(new String[] {String.valueOf(resultCode), eventName, obj});
	}

	/** The payload of the latest event of this name, or null. */
	String last(String event) {
		for (int i = events.size() - 1; i >= 0; i--) {
			if (events.get(i)[1].equals(event)) return events.get(i)[2];
		}
		return null;
	}

	JSONObject json(String event) throws JSONException {
		return new JSONObject(last(event));
	}

	/** Builds the proxy activity that the plugin's last show-call started from Unity's activity. */
	UnityProxyActivity proxy() {
		Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
		return Robolectric.buildActivity(UnityProxyActivity.class, intent).setup().get();
	}

	/** The Play Games screen that the proxy started. */
	static Intent screen(UnityProxyActivity proxy) {
		return shadowOf(proxy).getNextStartedActivityForResult().intent;
	}
}
