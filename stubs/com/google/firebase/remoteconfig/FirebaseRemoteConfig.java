// Stand-in for Firebase Remote Config (firebase-config is not served). fetch() reads a flat JSON object of values
// from the server whose URL the system property "firebase.remoteconfig.url" gives, off the main thread; outside
// developer mode a fetch within CACHE_MILLIS of the last one keeps the values it got. activateFetched() makes the
// fetched values the ones read; defaults answer for keys that were not fetched.
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class FirebaseRemoteConfig {
	static final long CACHE_MILLIS = 12 * 60 * 60 * 1000L;
	private static final FirebaseRemoteConfig instance = new FirebaseRemoteConfig();

	private FirebaseRemoteConfigSettings settings = new FirebaseRemoteConfigSettings.Builder().build();
	private final Map<String, Object> defaults = new HashMap<String, Object>();
	private volatile JSONObject fetched;
	private volatile long fetchedAt;
	private JSONObject active = new JSONObject();

	public static FirebaseRemoteConfig getInstance() {
		return instance;
	}

	public void setConfigSettings(FirebaseRemoteConfigSettings settings) {
		this.settings = settings;
	}

	public void setDefaults(Map<String, Object> defaults) {
		this.defaults.clear();
		this.defaults.putAll(defaults);
	}

	public Task<Void> fetch() {
		return Tasks.call(Executors.newSingleThreadExecutor(), new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				if (!settings.developerModeEnabled && fetched != null && System.currentTimeMillis() - fetchedAt < CACHE_MILLIS)
					return null;
				String url = System.getProperty("firebase.remoteconfig.url");
				if (url == null)
					throw new IllegalStateException("no Remote Config server: system property firebase.remoteconfig.url is not set");
				InputStream in = new URL(url).openStream();
				try {
					fetched = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
				} finally {
					in.close();
				}
				fetchedAt = System.currentTimeMillis();
				return null;
			}
		});
	}

	public boolean activateFetched() {
		if (fetched == null) return false;
		active = fetched;
		return true;
	}

	public String getString(String key) {
		if (active.has(key)) return active.optString(key);
		Object value = defaults.get(key);
		return value == null ? "" : String.valueOf(value);
	}
}
