/*
 * Tests the event logging manager end to end against a local HTTP server that records each upload
 * and answers with a JSON array of the event ids it keeps. Each test clears the static singletons
 * by reflection, writes SDK settings into shared preferences, gets the manager and logs crashes or
 * debug events. Assertions read the uploaded JSON from a queue and count rows in the manager's
 * SQLite table through its private databaseManager field. The fields status and keep steer the
 * server's answer while uploads run on other threads, so tests that change them let one upload
 * happen at a time.
 */
package com.zalteza.zapr.basesdk.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;

import com.sun.net.httpserver.HttpServer;
import com.zalteza.zapr.basesdk.adsettings.BaseSettingsManager;
import com.zalteza.zapr.basesdk.event.datamodels.Event;
import com.zalteza.zapr.basesdk.event.eventutils.DatabaseManager;
import com.zalteza.zapr.basesdk.event.eventutils.EventAlarmReceiver;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * Robolectric supplies the application context, shared preferences, SQLite and the shadowed
 * AlarmManager used below.
 */
@RunWith(RobolectricTestRunner.class)
public class EventsManagerTest {

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * The server's handler thread adds to this queue and the test thread takes from it, so
     * nextPost can block until an upload arrives.
     */
    private final BlockingQueue<JSONObject> posts = new LinkedBlockingQueue<>();
    /**
     * Volatile because the server thread reads it while a test changes it.
     */
    private volatile int status = 200;
    /**
     * At the default of 100 every event is kept, since the batches in these tests hold at most
     * ten.
     */
    private volatile int keep = 100; // how many of the posted ids the events server answers as kept
    private HttpServer server;
    private String url;

    @Before
    public void setUp() throws Exception {
        // The singletons are static and outlive a test, so without this reset getInstance would
        // return a manager built with the previous test's settings.
        reset(EventsManager.class, "eventsManager");
        reset(BaseSettingsManager.class, "baseSettingsManager");
        // Port 0 lets the system pick a free port; url is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            try {
                InputStream in = exchange.getRequestBody();
                String encoding = exchange.getRequestHeaders().getFirst("Content-Encoding");
                // The body is unzipped only when the request says gzip, so the recorded encoding
                // shows whether the upload was compressed.
                JSONObject post = new JSONObject(new String(("gzip".equals(encoding) ? new GZIPInputStream(in) : in).readAllBytes(), "UTF-8"));
                JSONArray events = post.getJSONArray("events");
                JSONArray ids = new JSONArray();
                // Acknowledges only the first keep ids; with keep 4 and 9 posted events the answer
                // holds 4 ids.
                for (int i = 0; i < Math.min(keep, events.length()); i++) {
                    ids.put(events.getJSONObject(i).getString("eventId"));
                }
                // The post is queued before the answer is sent, so a test can see it before the
                // client has handled the reply; tests therefore await row counts afterwards.
                posts.add(post.put("path", exchange.getRequestURI().getPath()).put("encoding", encoding));
                byte[] answer = ids.toString().getBytes("UTF-8");
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                // The ids are sent even with a 500 status.
                exchange.sendResponseHeaders(status, answer.length);
                exchange.getResponseBody().write(answer);
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            } finally {
                exchange.close();
            }
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * Passes null as the instance because the field is static.
     */
    private static void reset(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    // The SDK settings as the app stores them
    private EventsManager start(String settings) throws Exception {
        // The settings string has single quotes and unquoted keys, which the org.json parser
        // accepts; commit writes it synchronously so the manager reads it at once.
        app.getSharedPreferences("ZAPR_SETTINGS_SHARED_PREF", 0).edit().putString("adsSettings",
                "{crashEventsUrl:'" + url + "/crash',debugEventsUrl:'" + url + "/debug'" + settings + "}").commit();
        // A second call in the same test only rewrites the stored settings; the tests keep using
        // the manager returned first.
        return EventsManager.getInstance(app);
    }

    private static DatabaseManager db(EventsManager eventsManager) throws Exception {
        Field field = EventsManager.class.getDeclaredField("databaseManager");
        field.setAccessible(true);
        return (DatabaseManager) field.get(eventsManager);
    }

    private static long rows(EventsManager eventsManager) throws Exception {
        // Counts rows of every event type, unlike getCountOfRecords, which counts one type.
        return DatabaseUtils.queryNumEntries(db(eventsManager).getReadableDatabase(), "events");
    }

    private interface Condition {
        boolean holds() throws Exception;
    }

    /**
     * Checks up to 100 times, 50 ms apart (about 5 s), then asserts once more so a timeout fails
     * the test.
     */
    private static void await(Condition condition) throws Exception {
        for (int i = 0; i < 100 && !condition.holds(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.holds());
    }

    private JSONObject nextPost() throws InterruptedException {
        // Gives null after 5 s, so a missing upload fails the caller at its first getString.
        return posts.poll(5, TimeUnit.SECONDS);
    }

    private static void crashes(EventsManager eventsManager, int count) {
        for (int i = 0; i < count; i++) {
            // A null builder logs an ordinary, non-fatal crash.
            eventsManager.logCrash(new IllegalStateException("crash " + i), null);
        }
    }

    @Test
    public void startUploadsFatalEventsKeptByTheLastRun() throws Exception {
        // Without a context no manager is built.
        assertNull(EventsManager.getInstance(null));
        EventsManager lastRun = start("");
        lastRun.logCrash(new IllegalStateException("fatal"), new Event.EventBuilder().setSeverity("fatal"));
        // A fatal crash is kept in preferences rather than the table; clearing the singleton makes
        // the next getInstance behave like a new start.
        reset(EventsManager.class, "eventsManager");

        EventsManager eventsManager = EventsManager.getInstance(app);
        JSONObject post = nextPost();
        assertEquals("/crash", post.getString("path"));
        JSONObject common = post.getJSONObject("common");
        assertEquals(app.getPackageName(), common.getString("bundle"));
        assertEquals("1.13.2", common.getString("sdkVer"));
        assertEquals("Android", common.getString("osForkName"));
        assertTrue(common.getInt("devDensityPpi") > 0);
        JSONArray events = post.getJSONArray("events");
        assertEquals(1, events.length());
        assertTrue(events.getJSONObject(0).getString("data").contains("fatal"));
        SharedPreferences preferences = app.getSharedPreferences("ZAPR_DEBUG_SHARED_PREF", 0);
        // The isFatal flag is cleared only after the upload, which runs on another thread, hence
        // the wait.
        await(() -> !preferences.contains("isFatal"));
        assertEquals(0, rows(eventsManager));
        assertNull(preferences.getString("exceptions", null));
    }

    @Test
    public void crashesArePostedInBatchesAndKeptIdsDeleted() throws Exception {
        EventsManager eventsManager = start("");
        // Nine crashes stay stored; the tenth makes the upload of all ten in one post.
        crashes(eventsManager, 9);
        await(() -> db(eventsManager).getCountOfRecords("crash") == 9);
        crashes(eventsManager, 1);
        JSONObject post = nextPost();
        assertEquals("/crash", post.getString("path"));
        // Putting a null encoding removes the key, so a missing value means the body was not
        // gzipped.
        assertNull(post.optString("encoding", null));
        JSONArray events = post.getJSONArray("events");
        assertEquals(10, events.length());
        assertEquals("crash", events.getJSONObject(0).getString("eventType"));
        assertTrue(events.getJSONObject(0).getString("data").contains("IllegalStateException: crash 0"));
        await(() -> rows(eventsManager) == 0);
        // The ten kept ids emptied the table and no second upload followed.
        assertNull(posts.poll());
    }

    @Test
    public void debugEventsOnlyWhenEnabled() throws Exception {
        EventsManager eventsManager = start(",debugEventsStatus:false");
        for (int i = 0; i < 10; i++) {
            eventsManager.logEvent(new Event.EventBuilder().setEventMsg("off " + i).buildEventForDebug());
        }
        // With debugEventsStatus false nothing is stored.
        assertEquals(0, rows(eventsManager));

        // The settings change reaches the manager already created.
        start(",debugEventsStatus:true,debugEventsGzipForUpload:true");
        for (int i = 0; i < 10; i++) {
            eventsManager.logEvent(new Event.EventBuilder().setEventMsg("on " + i).buildEventForDebug());
        }
        JSONObject post = nextPost();
        assertEquals("/debug", post.getString("path"));
        assertEquals("gzip", post.getString("encoding"));
        JSONArray events = post.getJSONArray("events");
        assertEquals(10, events.length());
        assertEquals("debug", events.getJSONObject(0).getString("eventType"));
        assertTrue(events.getJSONObject(0).getString("msg").startsWith("on "));
        await(() -> rows(eventsManager) == 0);
    }

    @Test
    public void settingsGiveUrlBatchSizeGzipAndOnOff() throws Exception {
        // gzip set without an on/off status: the settings after it (the URLs) still apply
        EventsManager eventsManager = start(",crashEventsUrl:'" + url + "/crash2',crashEventsBatchSize:4,crashEventsGzipForUpload:true");
        crashes(eventsManager, 10);
        JSONObject post = nextPost();
        assertEquals("/crash2", post.getString("path"));
        assertEquals("gzip", post.getString("encoding"));
        assertEquals(4, post.getJSONArray("events").length());
        // Both counts must agree, so only crash rows remain.
        await(() -> db(eventsManager).getCountOfRecords("crash") == 6 && rows(eventsManager) == 6);

        start(",crashEventsStatus:false");
        crashes(eventsManager, 1);
        // With crashEventsStatus false the new crash is not stored, so the count stays 6.
        assertEquals(6, rows(eventsManager));
    }

    @Test
    public void alarmUploadsWhatWaits() throws Exception {
        EventsManager eventsManager = start("");
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        // The manager schedules a repeating alarm every 10 s when it starts.
        assertEquals(10000, alarm.getIntervalMs());
        crashes(eventsManager, 3);
        await(() -> db(eventsManager).getCountOfRecords("crash") == 3);
        // Three crashes are below a batch, so nothing is sent until the alarm.
        assertNull(posts.poll());

        // Delivers the alarm's saved intent directly instead of advancing the clock.
        new EventAlarmReceiver().onReceive(app, shadowOf(alarm.operation).getSavedIntent());
        assertEquals(3, nextPost().getJSONArray("events").length());
        await(() -> rows(eventsManager) == 0);
    }

    @Test
    public void fatalEventIsKeptUntilTheNextStart() throws Exception {
        EventsManager eventsManager = start("");
        for (int i = 0; i < 2; i++) {
            eventsManager.logCrash(new IllegalStateException("fatal " + i), new Event.EventBuilder().setSeverity("fatal"));
        }
        SharedPreferences preferences = app.getSharedPreferences("ZAPR_DEBUG_SHARED_PREF", 0);
        assertTrue(preferences.getBoolean("isFatal", false));
        // Fatal crashes are joined in one preference string with @ZAPR@ between them; two crashes
        // give two parts.
        assertEquals(2, preferences.getString("exceptions", "").split("@ZAPR@").length);
        assertEquals(0, rows(eventsManager));
        // Fatal crashes are not uploaded in the same run.
        assertNull(posts.poll(200, TimeUnit.MILLISECONDS));
    }

    @Test
    public void failedOrPartlyKeptUploadPutsEventsBack() throws Exception {
        // below a batch, so only the alarm uploads: no second upload races the answers
        EventsManager eventsManager = start("");
        // The receiver is driven by this hand-built intent carrying the ACTION_ALARM extra.
        Intent alarm = new Intent().putExtra(EventAlarmReceiver.ACTION_ALARM, EventAlarmReceiver.ACTION_ALARM);
        // A 500 answer makes the whole upload fail, so all 9 events are expected back in the
        // table.
        status = 500;
        crashes(eventsManager, 9);
        await(() -> db(eventsManager).getCountOfRecords("crash") == 9);
        new EventAlarmReceiver().onReceive(app, alarm);
        JSONArray failed = nextPost().getJSONArray("events");
        await(() -> db(eventsManager).getCountOfRecords("crash") == 9 && rows(eventsManager) == 9);

        status = 200;
        // The server now keeps 4 of the 9 ids; the other 5 must be put back.
        keep = 4;
        new EventAlarmReceiver().onReceive(app, alarm);
        JSONArray again = nextPost().getJSONArray("events");
        // The same first id shows the failed events were sent again in the same order.
        assertEquals(failed.getJSONObject(0).getString("eventId"), again.getJSONObject(0).getString("eventId"));
        await(() -> db(eventsManager).getCountOfRecords("crash") == 5 && rows(eventsManager) == 5);
    }
}
