/*
 * Robolectric tests for the FirebasePlugin singleton. The first test covers remote config
 * defaults, fetching from a local HTTP server whose URL the system property
 * firebase.remoteconfig.url supplies, and developer-mode refetching. The second checks that crash
 * and log calls reach Logcat. load starts loadConfig and polls the main looper until the listener
 * records an event, because the result arrives later. Since the plugin is shared, state set in one
 * test can carry into the other.
 */
package com.google.service.firebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Log;

import com.google.service.game.IGameListener;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class FirebasePluginTest {
	/**
	 * Each game event stored as "event:json", in the order the listener receives them.
	 */
	private final List<String> events = new ArrayList<String>();
	/**
	 * The body the test server returns; it changes between loads to show whether a new fetch took
	 * place.
	 */
	private String served = "{\"speed\":5}";

	private String load(FirebasePlugin plugin) throws Exception {
		events.clear();
		plugin.loadConfig();
		// Polls up to 250 times, 20 ms apart, for about 5 seconds, idling the main looper so that
		// queued callbacks run. If nothing arrives, events.get(0) throws.
		for (int i = 0; i < 250 && events.isEmpty(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return events.get(0);
	}

	@Test
	public void remoteConfigLoadsDefaultsAndFetchedValues() throws Exception {
		FirebasePlugin plugin = FirebasePlugin.getInstance();
		plugin.setContext(Robolectric.buildActivity(android.app.Activity.class).setup().get(), new IGameListener() {
			public void onGameEvent(int code, String event, String json) {
				events.add(event + ":" + json);
			}
		});
		plugin.setDefaultConfig("{\"speed\":3,\"mode\":\"easy\"}");
		// Invalid JSON has to leave the earlier defaults in place, as the next assertion checks.
		plugin.setDefaultConfig("{speed:");
		assertEquals("3", plugin.getConfig().getString("speed"));

		// With no URL property the load has to fail with a message that starts "no Remote Config
		// server".
		System.clearProperty("firebase.remoteconfig.url");
		assertTrue(load(plugin).startsWith("onConfigLoadFail:no Remote Config server"));

		// Port 0 lets the system pick a free port, which getAddress then reports.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/config", exchange -> {
			byte[] body = served.getBytes("UTF-8");
			// The length is declared up front, so the full body is written before close.
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try {
			System.setProperty("firebase.remoteconfig.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/config");
			plugin.setDeveloperModeEnabled(true);
			// A successful load reports an empty json part.
			assertEquals("onConfigLoadSuccess:", load(plugin));
			assertEquals("5", plugin.getConfig().getString("speed"));
			// "easy" exists only in the defaults, so fetched values are merged over the defaults
			// rather than replacing them.
			assertEquals("easy", plugin.getConfig().getString("mode"));

			// developer mode fetches anew each time; outside it the last fetch is kept
			served = "{\"speed\":7}";
			load(plugin);
			assertEquals("7", plugin.getConfig().getString("speed"));
			plugin.setDeveloperModeEnabled(false);
			served = "{\"speed\":9}";
			load(plugin);
			assertEquals("7", plugin.getConfig().getString("speed"));
		} finally {
			server.stop(0);
			// Cleared again so that later tests see no server URL.
			System.clearProperty("firebase.remoteconfig.url");
		}
	}

	@Test
	public void crashReportsReachLogcat() {
		FirebasePlugin plugin = FirebasePlugin.getInstance();
		// logCrash and logException both log under the tag FirebaseCrash in call order, so indices
		// 0 and 1 tell them apart. logException carries its text in a throwable.
		plugin.logCrash("level 3 started");
		plugin.logCat(Log.WARN, "Game", "low memory");
		plugin.logException("boss fight failed");

		assertEquals("level 3 started", ShadowLog.getLogsForTag("FirebaseCrash").get(0).msg);
		ShadowLog.LogItem cat = ShadowLog.getLogsForTag("Game").get(0);
		// The type is the priority passed to logCat.
		assertEquals(Log.WARN, cat.type);
		assertEquals("low memory", cat.msg);
		assertEquals("boss fight failed", ShadowLog.getLogsForTag("FirebaseCrash").get(1).throwable.getMessage());
	}
}
