package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.google.android.gms.games.Games;
import com.google.android.gms.games.PlayerEntity;
import com.google.service.firebase.FirebasePlugin;
import com.google.service.game.GameUnityPlugin;
import com.google.service.game.IGameListener;
import com.quabelia.psgn.PSGN;
import com.sun.net.httpserver.HttpServer;
import com.zalteza.zapr.basesdk.event.EventsManager;

import java.net.InetSocketAddress;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Plays the hosts' part: Unity's player activity and proxy listener for the Play Games bridge and Firebase, the game
 * for PSGN, the app for the event log. Run with `mvn -B test -Dtest=ExampleHost`; it prints what comes back.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {
	private static void waitFor(long millis) throws InterruptedException {
		for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(20))
			shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void run() throws Exception {
		Activity unityPlayer = Robolectric.buildActivity(Activity.class).setup().get();
		IGameListener unity = new IGameListener() {
			public void onGameEvent(int code, String event, String json) {
				System.out.println("Unity <- " + event + " (" + code + "): " + json);
			}
		};

		// Local stand-ins for the Remote Config server and the events server
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/config", exchange -> {
			byte[] body = "{\"speed\":5,\"mode\":\"hard\"}".getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.createContext("/crash", exchange -> {
			String posted = new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A").next();
			System.out.println("events server <- " + posted.substring(0, Math.min(200, posted.length())) + "...");
			JSONArray kept = new JSONArray();
			try {
				JSONArray events = new JSONObject(posted).getJSONArray("events");
				for (int i = 0; i < events.length(); i++)
					kept.put(events.getJSONObject(i).get("eventId"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			System.out.println("events server -> kept " + kept);
			byte[] body = kept.toString().getBytes("UTF-8");
			exchange.getResponseHeaders().set("Content-Type", "application/json");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		String local = "http://127.0.0.1:" + server.getAddress().getPort();

		// Play Games: the game's console defines an achievement, a player is signed in on the device; Unity signs in,
		// unlocks and loads achievements
		Games.Achievements.define("first_win", "First win", 0, 50, false);
		Games.signInOnDevice(new PlayerEntity("player-1", "Ada"));
		GameUnityPlugin games = GameUnityPlugin.getInstance();
		games.setContext(unityPlayer, unity);
		games.login(false, false);
		System.out.println("current user: " + games.getCurrentUserInfo());
		games.unlockAchievement("first_win");
		games.loadAchievements(false);

		// Firebase Remote Config
		System.setProperty("firebase.remoteconfig.url", local + "/config");
		FirebasePlugin firebase = FirebasePlugin.getInstance();
		firebase.setContext(unityPlayer, unity);
		firebase.setDefaultConfig("{\"speed\":3,\"lives\":2}");
		firebase.loadConfig();
		waitFor(1000);
		System.out.println("config: speed=" + firebase.getConfig().getString("speed") + " lives=" + firebase.getConfig().getString("lives"));

		// PSGN: the first server call loads the server, the next one reaches it
		PSGN.init(unityPlayer);
		System.out.println("PSGN trackAction before the server loaded: " + PSGN.trackAction("level_started"));
		for (int i = 0; i < 100 && !PSGN.isPSGNReady(); i++) waitFor(20);
		System.out.println("PSGN trackAction: " + PSGN.trackAction("level_started") + ", platform " + PSGN.getPlatform());

		// Event log: the app's stored SDK settings point at the events server; ten crashes make a batch
		unityPlayer.getSharedPreferences("ZAPR_SETTINGS_SHARED_PREF", 0).edit().putString("adsSettings",
				"{\"crashEventsUrl\":\"" + local + "/crash\",\"debugEventsUrl\":\"" + local + "/debug\"}").commit();
		EventsManager events = EventsManager.getInstance(unityPlayer);
		for (int i = 0; i < 10; i++)
			events.logCrash(new IllegalStateException("crash " + i), null);
		waitFor(2000);
		server.stop(0);
	}
}
