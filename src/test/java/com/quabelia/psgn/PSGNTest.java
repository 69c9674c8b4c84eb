/*
 * Robolectric tests that drive the PSGN facade against the test PSGNServer, whose public fields
 * record every forwarded call. Each test first clears the current server and calls PSGN.init with
 * the shared Result handler. A server is then loaded by making a first server call and polling
 * isPSGNReady, which is what server() does. Most assertions read back what reached the server. The
 * download test serves version replies and Base64 library bodies from a local HttpServer to check
 * which server versions get stored.
 */
package com.quabelia.psgn;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;

import com.quabelia.psgn.server.PSGNServer;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class PSGNTest {
	/**
	 * Collects the last callback of a call: outcome and values are overwritten by each callback,
	 * while completions counts only onComplete. The fields are volatile so that polling in await
	 * on the test thread sees values written by callbacks on other threads.
	 */
	static class Result implements PSGNHandler {
		volatile String outcome;
		volatile HashMap<String, Object> values;
		volatile int completions;
		public void onComplete(HashMap<String, Object> v) { values = v; outcome = "complete"; completions++; }
		public void onFail(HashMap<String, Object> v) { values = v; outcome = "fail"; }
	}

	private Activity activity;
	/**
	 * Handler given to init in setUp, so its outcome shows how init ended and its completions show
	 * how often the server finished loading.
	 */
	private Result ready = new Result();

	@Before
	public void setUp() {
		// Starts each test with no server loaded, which the init assertions and server() depend
		// on.
		PSGN.getInstance().setCurrentServer(null);
		activity = Robolectric.buildActivity(Activity.class).create().get();
		PSGN.init(activity, ready); // as a game starts; no secret key is ever set
	}

	/**
	 * Polls up to 500 times, idling the main looper each time so tasks posted to it run, then
	 * sleeping 10 ms; a condition still false after roughly 5 s fails the final assertion.
	 */
	private static void await(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue(condition.getAsBoolean());
	}

	/**
	 * Casts to the test server class so tests can read its recording fields.
	 */
	private static PSGNServer current() {
		return (PSGNServer) PSGN.getInstance().getCurrentServer();
	}

	/** Makes the first server call, which loads the server, and waits for it */
	private static PSGNServer server() throws InterruptedException {
		// Returns false because no server is loaded yet; the call only starts the loading.
		assertFalse(PSGN.trackAction("start"));
		await(PSGN::isPSGNReady);
		return current();
	}

	@Test
	public void initWithoutSecretKeyFailsAndFirstServerCallLoadsServer() throws Exception {
		// Init reported fail with no secret key, and the SDK is not ready until a server call
		// loads one.
		assertEquals("fail", ready.outcome);
		assertFalse(PSGN.isPSGNReady());
		server();
		// Loading the server calls the same handler again with onComplete, replacing the earlier
		// fail.
		assertEquals("complete", ready.outcome);
	}

	@Test
	public void serviceRunsItsSystemActionOnceReady() throws Exception {
		// A start with no intent extras is expected to send PSGN_SEND_BACK, carrying the
		// application as CONTEXT.
		Robolectric.buildService(PSGNService.class).create().startCommand(0, 1);
		await(() -> current() != null && current().systemActions.containsKey("PSGN_SEND_BACK"));
		assertSame(RuntimeEnvironment.getApplication(), current().systemActions.get("PSGN_SEND_BACK").get("CONTEXT"));
		// With a PSGN_ACTION extra, the service forwards that named system action instead.
		Intent intent = new Intent().putExtra("PSGN_ACTION", "PSGN_SYNC");
		Robolectric.buildService(PSGNService.class, intent).create().startCommand(0, 2);
		await(() -> current().systemActions.containsKey("PSGN_SYNC"));
	}

	@Test
	public void serverCallsForwardToLoadedServer() throws Exception {
		PSGNServer s = server();
		HashMap<String, Object> p = new HashMap<String, Object>();
		p.put("level", 3);
		// Every overload returns true once a server is loaded; the && chain stops at the first
		// false.
		assertTrue(PSGN.doAction("A1") && PSGN.doAction("A2", p) && PSGN.doAction("A3", p, "onDone"));
		assertTrue(PSGN.systemAction("S1", p) && PSGN.systemAction("S2", p, "onDone") && PSGN.trackAction("won"));
		// Comparing against a list checks that the recorded actions come back in call order.
		assertEquals(Arrays.asList("A1", "A2", "A3"), Arrays.asList(s.actions.keySet().toArray()));
		// assertSame shows the parameter map reaches the server as the same object.
		assertSame(p, s.systemActions.get("S2"));
		assertTrue(s.trackedActions.contains("won"));
		assertFalse(PSGN.fbConnected());
		PSGN.setGamePlayerData(new JSONObject().put("gold", 5));
		assertEquals(5, PSGN.getGamePlayerData().getInt("gold"));
		Result remote = new Result(), license = new Result(), unknown = new Result(), exp = new Result();
		PSGN.getRemoteGamePlayerData(remote);
		// The remote data comes back as the JSON text of what setGamePlayerData stored.
		assertEquals("{\"gold\":5}", remote.values.get("game_player_data"));
		PSGN.checkLicense(license);
		assertEquals("fail", license.outcome);
		PSGN.getData("NO_SUCH_DATA", unknown);
		assertEquals("fail", unknown.outcome);
		// The expansion id is given as the string "3" below, yet it matches the numeric id 3 in
		// this array.
		PSGNServer.setExpansions(new JSONArray("[{\"id\":3,\"type\":\"map\"}]"), new JSONArray());
		HashMap<String, Object> id = new HashMap<String, Object>();
		id.put("id", "3");
		PSGN.getData(PSGNConst.PSGN_GET_EXPANSION, id, exp);
		assertEquals(3, new JSONObject((String) exp.values.get("expansion")).getInt("id"));
		// with no server loaded: empty answer, and loading starts
		PSGN.getInstance().setCurrentServer(null);
		// Without a server the call answers with an empty JSONObject, and the await below shows it
		// also started loading.
		assertEquals(0, PSGN.getGamePlayerData().length());
		await(PSGN::isPSGNReady);
	}

	@Test
	public void properties() throws Exception {
		// Platform is "4" until setProperty sets PLATFORM_ID.
		assertEquals("4", PSGN.getPlatform());
		PSGN.setProperty(PSGNConst.PLATFORM_ID, "7", activity);
		assertEquals("7", PSGN.getPlatform());
		assertEquals(PSGN.BASE_VERSION, PSGN.getProperties().getInt(PSGNConst.PROPERTY_BASE_VERSION));
	}

	/**
	 * Sends a 200 with the exact byte length, then closes the exchange so the client sees the end
	 * of the body.
	 */
	private static void reply(HttpExchange ex, String body) throws IOException {
		byte[] bytes = body.getBytes("UTF-8");
		ex.sendResponseHeaders(200, bytes.length);
		ex.getResponseBody().write(bytes);
		ex.close();
	}

	@Test
	public void newerServerIsDownloadedOlderIsNot() throws Exception {
		ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
		// Makes ConnectivityManager report a connected Wi-Fi network during the version checks
		// below.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", new URL(PSGNConst.PSGN_DL_HOST).getPort()), 0);
		// One-element array so the handler lambdas see the version the test changes between
		// phases.
		final String[] version = {"5"};
		// Handler threads add queries while the test thread reads them, hence the copy-on-write
		// list.
		final List<String> asked = new CopyOnWriteArrayList<String>();
		http.createContext("/psgn/version", ex -> {
			asked.add(ex.getRequestURI().getQuery());
			try { Thread.sleep(asked.size() == 1 ? 300 : 0); } catch (InterruptedException e) {} // the first call is still loading
			reply(ex, "{\"version\":" + version[0] + ",\"url\":\"" + PSGNConst.PSGN_DL_HOST + "/psgn/lib" + version[0] + "\"}");
		});
		// "server code", with a line break; version 6 is not Base64
		http.createContext("/psgn/lib", ex -> reply(ex, ex.getRequestURI().getPath().endsWith("6") ? "not base64!" : "c2VydmVy\nIGNvZGU="));
		http.start();
		try {
			PSGN.trackAction("first"); // two calls before the server has loaded: the second waits, then finds version 5 stored
			server();
			// Two loads happened in this phase, so ready completes twice.
			await(() -> ready.completions == 2);
			// The second query, made after the first load stored version 5, reports it as v=5.
			assertTrue(asked.get(1).endsWith("&v=5"));
			File jar = new File(activity.getFilesDir(), "PSGN.jar");
			assertEquals("server code", new String(Files.readAllBytes(jar.toPath()), "UTF-8"));
			assertEquals(5, activity.getSharedPreferences(PSGNConst.SETTINGS_FILE, 0).getInt(PSGNConst.VERSION_KEY, 0));
			version[0] = "6"; // not decodable: the old server stays
			PSGN.getInstance().setCurrentServer(null);
			server();
			assertEquals("server code", new String(Files.readAllBytes(jar.toPath()), "UTF-8"));
			assertEquals(5, activity.getSharedPreferences(PSGNConst.SETTINGS_FILE, 0).getInt(PSGNConst.VERSION_KEY, 0));
			// Queries so far: two in the first phase, one in the second, so index 3 is this
			// phase's query; it still reports v=5 from the preferences even though the jar is
			// deleted.
			jar.delete();
			version[0] = "4";
			PSGN.getInstance().setCurrentServer(null);
			server();
			assertTrue(asked.get(3).endsWith("&v=5"));
			// Version 4 is older than the stored 5, so nothing is downloaded and no jar appears.
			assertFalse(jar.exists());
			assertEquals(5, activity.getSharedPreferences(PSGNConst.SETTINGS_FILE, 0).getInt(PSGNConst.VERSION_KEY, 0));
		} finally {
			http.stop(0);
		}
		// host unreachable: the stored server still loads
		PSGN.getInstance().setCurrentServer(null);
		assertNotNull(server());
	}

	@Test
	public void launchLinks() throws Exception {
		// Query keys split into a screen (jump_to), an action (do) and plain arguments such as
		// item.
		PSGN.setLaunchIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("psgn://launch?jump_to=shop&do=PSGN_PURCHASE&item=gold")), activity);
		assertEquals("shop", PSGN.getAndClearLaunchScreen());
		// getAndClearLaunchScreen leaves the screen as an empty string.
		assertEquals("", PSGN.getLaunchScreen());
		PSGN.doLaunchAction(false, activity); // store not ready for a purchase: nothing queued
		PSGN.doQueuedLaunchAction();
		assertEquals("PSGN_PURCHASE", PSGN.getLaunchAction());
		// The queued purchase runs once server() loads the server, carrying the item argument and
		// the activity, and then the launch action reads empty.
		PSGN.doLaunchAction(true, activity); // SDK not ready: queued until it is
		server();
		await(() -> current().actions.containsKey(PSGNConst.PSGN_PURCHASE));
		assertEquals("gold", current().actions.get(PSGNConst.PSGN_PURCHASE).get("item"));
		assertSame(activity, current().actions.get(PSGNConst.PSGN_PURCHASE).get(PSGNConst.HASH_VALUES_ACTIVITY));
		assertEquals("", PSGN.getLaunchAction());

		PSGN.setLaunchIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("psgn://launch?do=PSGN_SHOW_ACHIEVEMENTS")), activity);
		PSGN.cancelQueuedLaunchAction(true); // only billing actions are cancelled
		PSGN.doLaunchAction(false, activity);
		// The non-billing action is posted to the main looper, so idling runs it.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(current().actions.containsKey(PSGNConst.PSGN_SHOW_ACHIEVEMENTS));
		PSGN.setLaunchIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("psgn://launch?do=PSGN_OPEN_STORE_PAGE")), activity);
		assertEquals("PSGN_OPEN_STORE_PAGE", PSGN.getAndClearLaunchAction());
		// Clearing the action leaves do among the arguments, and removeLaunchArguments returns
		// them all, leaving the map empty.
		assertEquals("PSGN_OPEN_STORE_PAGE", PSGN.removeLaunchArguments().get("do"));
		assertTrue(PSGN.getLaunchArguments().isEmpty());
		PSGN.setLaunchIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("psgn://launch?item=50%25%26more")), activity);
		assertEquals("50%&more", PSGN.getLaunchArguments().get("item")); // encoded '%' and '&' are decoded once
		PSGN.setLaunchIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("game://launch?do=PSGN_PURCHASE")), activity);
		// A link with another scheme sets no arguments.
		assertTrue(PSGN.getLaunchArguments().isEmpty());
	}

	@Test
	public void trackingActivityKeepsCountAndTellsServer() throws Exception {
		PSGNServer s = server();
		int before = PSGN.getActivityCount();
		// setup runs the activity to resumed, which adds one to the count and makes it the
		// server's current activity.
		ActivityController<PSGNTrackingActivity> tracked = Robolectric.buildActivity(PSGNTrackingActivity.class).setup();
		assertEquals(before + 1, PSGN.getActivityCount());
		assertSame(tracked.get(), s.getCurrentActivity());
		// Pausing takes the count back and clears the current activity.
		tracked.pause();
		assertEquals(before, PSGN.getActivityCount());
		assertNull(s.getCurrentActivity());
		// activityStarted sets the current activity directly.
		PSGN.activityStarted(activity);
		assertSame(activity, s.getCurrentActivity());
	}

	@Test
	public void modules() throws Exception {
		PSGNServer s = server();
		PSGN.Achievements.unlock("first_win");
		PSGN.Achievements.showAchievements();
		PSGN.Leaderboards.submitScore("high", 90);
		Result board = new Result(), none = new Result();
		PSGN.Leaderboards.getLeaderboard("high", board);
		PSGN.Leaderboards.getLeaderboard("weekly", none);
		PSGN.Leaderboards.showLeaderboard("high");
		PSGN.Leaderboards.showAllLeaderboards();
		PSGN.openStorePage();
		assertTrue(s.achievements.contains("first_win"));
		// Submitting 90 to high makes getLeaderboard return that score; weekly has none and fails.
		assertEquals(90, board.values.get(PSGNConst.HASH_VALUES_LEADERBOARD_SCORE));
		assertEquals("fail", none.outcome);
		assertEquals("high", s.actions.get(PSGNConst.PSGN_SHOW_LEADERBOARD).get(PSGNConst.HASH_VALUES_LEADERBOARD_ID));
		assertTrue(s.actions.keySet().containsAll(Arrays.asList(PSGNConst.PSGN_SHOW_ACHIEVEMENTS,
				PSGNConst.PSGN_SHOW_LEADERBOARDS, PSGNConst.PSGN_OPEN_STORE_PAGE)));
		// Anonymous instance relying on the interface's default methods; assertSame shows it is
		// handed to the server as is.
		PSGNBillingInterface billing = new PSGNBillingInterface() {};
		PSGN.setBilling(billing);
		assertSame(billing, s.getBillingInterface());
	}

	@Test
	public void proxyActivity() throws Exception {
		PSGNServer s = server();
		// The extra names the system action the proxy forwards with itself as
		// HASH_VALUES_ACTIVITY.
		Intent intent = new Intent(activity, PSGNProxyActivity.class).putExtra(PSGNConst.PROXY_ACTION, "PSGN_SHOW_DIALOG");
		PSGNProxyActivity proxy = Robolectric.buildActivity(PSGNProxyActivity.class, intent).create().get();
		assertSame(proxy, s.systemActions.get("PSGN_SHOW_DIALOG").get(PSGNConst.HASH_VALUES_ACTIVITY));
		assertFalse(proxy.isFinishing());
		// A result is forwarded as PSGN_FACEBOOK_AUTHORIZE_CALLBACK with its request code and the
		// proxy, after which the proxy finishes.
		proxy.onActivityResult(28437, Activity.RESULT_OK, null);
		HashMap<String, Object> fb = s.systemActions.get("PSGN_FACEBOOK_AUTHORIZE_CALLBACK");
		assertEquals(28437, fb.get("requestCode"));
		assertSame(proxy, fb.get(PSGNConst.HASH_VALUES_ACTIVITY));
		assertTrue(proxy.isFinishing());
		// without an action it only finishes
		assertTrue(Robolectric.buildActivity(PSGNProxyActivity.class).create().get().isFinishing());
		assertFalse(s.systemActions.containsKey(null));
	}
}
