/*
 * Records crash and debug events with device details, keeps them in a local database through
 * DatabaseManager, and uploads them in batches as JSON POST requests. getInstance builds a single
 * shared instance. Its constructor loads the settings, reads the fixed device details, recovers
 * fatal crashes saved in SharedPreferences, and schedules a repeating alarm. logCrash and logEvent
 * feed log, which either appends fatal events to SharedPreferences or inserts the row and starts
 * manageEventDataUpload on a background thread. manageEventDataUpload picks a batch once a count
 * threshold is met and submits it to the shared request executor. The listener settles the rows
 * from the response and then calls manageEventDataUpload again, so the backlog drains one batch at
 * a time.
 */
package com.zalteza.zapr.basesdk.event;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.webkit.URLUtil;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.zalteza.zapr.basesdk.Log;
import com.zalteza.zapr.basesdk.Util;
import com.zalteza.zapr.basesdk.Util.DEVICE_INFO_TYPE;
import com.zalteza.zapr.basesdk.Util.LOCATION_TYPE;
import com.zalteza.zapr.basesdk.adsettings.BaseSettingsManager;
import com.zalteza.zapr.basesdk.adsettings.BaseSettingsManagerModel;
import com.zalteza.zapr.basesdk.event.datamodels.Event;
import com.zalteza.zapr.basesdk.event.datamodels.EventDataDBModel;
import com.zalteza.zapr.basesdk.event.eventutils.DatabaseManager;
import com.zalteza.zapr.basesdk.event.eventutils.EventAlarmReceiver;
import com.zalteza.zapr.basesdk.event.eventutils.EventConstants;
import com.zalteza.zapr.basesdk.model.LocationValue;
import com.zalteza.zapr.basesdk.net.GenericHttpRequest;
import com.zalteza.zapr.basesdk.net.GenericHttpResponse;
import com.zalteza.zapr.basesdk.net.NetworkError;
import com.zalteza.zapr.basesdk.net.NetworkRequestListener;
import com.zalteza.zapr.basesdk.net.NetworkRequestWorker;
import com.zalteza.zapr.basesdk.net.RequestPoolExecutor;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventsManager {

    /**
     * volatile lets the unlocked null check in getInstance see a fully built instance when another
     * thread has just created it.
     */
    private static volatile EventsManager eventsManager = null;
    /**
     * Used only to lock creation of the single instance in getInstance.
     */
    private static Object mutex = new Object();
    /**
     * Static and set to the application context, so the shared instance does not hold the caller's
     * Activity; the background tasks and the listener read it directly.
     */
    private static Context context = null;
    private String TAG = EventsManager.class.getSimpleName();
    /**
     * Holds one row per stored event with an upload status; log inserts rows, and
     * manageEventDataUpload and the network listener move them through the upload states.
     */
    private DatabaseManager databaseManager = null;
    private BaseSettingsManager baseSettingsManager = null;
    /**
     * Replaced on every initializeDefaults call; when getAdsSettings returns null, the flags and
     * URLs below keep whatever values they already hold.
     */
    private BaseSettingsManagerModel baseSettingsManagerModel=null;

    /* private device constant params */
    private String androidId = null;
    /**
     * Filled in later by advtIdTask on completion, so any upload built before then carries no
     * advertising id.
     */
    private String advtId = null;
    private boolean advtLmt = false;
    private String sdkVer = null;
    private String appName = null;
    private String appVer = null;
    private String osName = null;
    private String devHwv = null;

    private String devMake = null;
    private String devModel = null;
    private int apiLevel = 0;
    private boolean isDeviceRooted = false;
    private String osVer = null;
    /**
     * Overwritten from the http.agent system property before each upload.
     */
    static String userAgent = null;

    private String bundle = null;
    private boolean permAudio = false;
    private boolean permLoc = false;
    private boolean permStorage = false;
    private boolean permPhState = false;
    /**
     * Parsed from the string that Util returns; a non-numeric value throws and stops the rest of
     * the constant setup.
     */
    private int devDensityPpi;

    /* device params */
    private String carrierName = null;
    /**
     * This group is refreshed by initializeChangeableDeviceParams on every log call and copied
     * into each event's JSON. A value that fails to refresh keeps its previous one.
     */
    private boolean hasNetConn = false;
    private String netConnType = null;
    private String devOrientation = null;
    private String devLocale = null;
    private String devCountry = null;
    /**
     * lat, lon and locAge stay at 0.0 until a cached location exists, and then keep the last
     * cached values.
     */
    private double lat = 0.0f;
    private double lon = 0.0f;
    private double locAge = 0.0f;
    private double locAcc = 0.0f;
    /**
     * Both memory figures are stored in megabytes after the division in
     * initializeChangeableDeviceParams.
     */
    private long totalMem = 0;
    private long availMem = 0;
    private boolean isLowMem = false;

    /* Debug log config */
    boolean IS_CRASH_LOG_ENABLED = true;
    boolean IS_DEBUG_LOG_ENABLED = false;

    String DEFAULT_DEBUG_UPLOAD_URL = "https://sdkevents.example/debug";
    String DEFAULT_CRASH_UPLOAD_URL = "https://sdkevents.example/crash";
    int DEFAULT_DEBUG_UPLOAD_BATCH_SIZE = 20;
    int DEFAULT_CRASH_UPLOAD_BATCH_SIZE = 10;
    /**
     * Floor for the upload thresholds in manageEventDataUpload. A small configured batch size
     * still waits for at least this many rows.
     */
    int MIN_BATCH_SIZE = 10;

    boolean USE_GZIP_FOR_CRASH_UPLOAD = false;
    boolean USE_GZIP_FOR_DEBUG_UPLOAD = false;

    /**
     * Order matters. The settings load first, so crash recovery uses the configured URL and batch
     * size. The constant device fields are read before any upload can build the common JSON block.
     * databaseManager is set before checkForUnhandledCrashes starts its background insert.
     */
    private EventsManager(Context mContext) {
        context = mContext.getApplicationContext();
        databaseManager = new DatabaseManager(mContext);
        baseSettingsManager = BaseSettingsManager.getInstance(context);
        initializeDefaults();

        initializeConstantDeviceParams();
        checkForUnhandledCrashes();
        initializeAlarmManager();
    }

    /**
     * Returns null for a null context, so callers must check the result. Only the first non-null
     * context creates the instance; later contexts are ignored.
     */
    public static EventsManager getInstance(Context mContext) {
        if (mContext == null) {
            return null;
        }
        if (eventsManager == null) {
            synchronized (mutex) {
                if (eventsManager == null) {
                    eventsManager = new EventsManager(mContext);
                }
            }
        }
        return eventsManager;
    }


    /**
     * Called again before each log so that changed server settings take effect. A value is
     * replaced only when it is non-null, a network URL, or a positive batch size. Otherwise the
     * current value, possibly an earlier override, is kept.
     */
    private synchronized void initializeDefaults() {

        try {

            if (baseSettingsManager == null) {
                baseSettingsManager = BaseSettingsManager.getInstance(context);
            }

            baseSettingsManagerModel = baseSettingsManager.getAdsSettings();

            if (baseSettingsManagerModel != null) {

                if (baseSettingsManagerModel.crashEventsStatus != null)
                    IS_CRASH_LOG_ENABLED = baseSettingsManagerModel.crashEventsStatus;

                if (baseSettingsManagerModel.debugEventsStatus != null)
                    IS_DEBUG_LOG_ENABLED = baseSettingsManagerModel.debugEventsStatus;

                if (URLUtil.isNetworkUrl(baseSettingsManagerModel.crashEventsUrl))
                    DEFAULT_CRASH_UPLOAD_URL = baseSettingsManagerModel.crashEventsUrl;

                if (URLUtil.isNetworkUrl(baseSettingsManagerModel.debugEventsUrl))
                    DEFAULT_DEBUG_UPLOAD_URL = baseSettingsManagerModel.debugEventsUrl;

                if (baseSettingsManagerModel.crashEventsBatchSize > 0)
                    DEFAULT_CRASH_UPLOAD_BATCH_SIZE = baseSettingsManagerModel.crashEventsBatchSize;

                if (baseSettingsManagerModel.debugEventsBatchSize > 0)
                    DEFAULT_DEBUG_UPLOAD_BATCH_SIZE = baseSettingsManagerModel.debugEventsBatchSize;

                if (baseSettingsManagerModel.crashEventsGzipForUpload != null)
                    USE_GZIP_FOR_CRASH_UPLOAD = baseSettingsManagerModel.crashEventsGzipForUpload;

                if (baseSettingsManagerModel.debugEventsGzipForUpload != null)
                    USE_GZIP_FOR_DEBUG_UPLOAD = baseSettingsManagerModel.debugEventsGzipForUpload;

            }
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
        }

    }

    /**
     * Runs only when the isFatal flag is set. A background task moves the saved fatal events into
     * the database and then forces a crash upload. The flag is not cleared here; only a successful
     * crash upload clears it. If the upload fails, the next construction retries it while the
     * already moved rows stay in the database.
     */
    public void checkForUnhandledCrashes() {
        try {
            if (context != null) {
                SharedPreferences sharePref = context.getSharedPreferences("ZAPR_DEBUG_SHARED_PREF", 0);
                boolean isFatalCrash = sharePref.getBoolean("isFatal", false);
                if (isFatalCrash) {
                    new AsyncTask<Void, Void, Void>() {

                        @Override
                        protected Void doInBackground(Void... params) {
                            SharedPreferences sharePref = context.getSharedPreferences("ZAPR_DEBUG_SHARED_PREF", 0);
                            String exceptionEventListString = sharePref.getString("exceptions", null);
                            if (!TextUtils.isEmpty(exceptionEventListString)) {
                                // For example, "{A}@ZAPR@{B}" becomes the two strings {A} and {B},
                                // the format log writes.
                                String[] exceptionsArray = TextUtils.split(exceptionEventListString, "@ZAPR@");
                                if (exceptionsArray.length > 0) {
                                    // Entries that are empty or not JSON objects are dropped by
                                    // toEventDBModel, so the list can be shorter than the array.
                                    List<EventDataDBModel> eventDataDBModelList = toEventDBModel(exceptionsArray);
                                    if (eventDataDBModelList.size() > 0) {
                                        databaseManager.insertRecordList(eventDataDBModelList);
                                    }
                                    // The key is removed even when no entry parsed, so the same
                                    // strings are never read and inserted twice.
                                    SharedPreferences.Editor editor = sharePref.edit();
                                    editor.remove("exceptions");
                                    editor.commit();
                                }
                            }
                            // Runs even when no saved string was found, so fatal rows left from an
                            // earlier failed upload are retried.
                            uploadPendingCrashLogs("crash");
                            return null;
                        }
                    }.execute();
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
        }
    }

    /**
     * Settings are reloaded first, so logging is skipped when crash logging is disabled. A null
     * builder is replaced by a new one. The message becomes the stack frames as an array string,
     * and the data becomes the full printed trace from getStackTrace.
     */
    public void logCrash(Throwable throwable, Event.EventBuilder eventBuilder) {
        try {
            initializeDefaults();
            if (IS_CRASH_LOG_ENABLED && throwable != null && throwable.getStackTrace() != null) {
                if (eventBuilder == null) {
                    eventBuilder = new Event.EventBuilder();
                }
                eventBuilder.setEventMsg(Arrays.toString(throwable.getStackTrace())).setEventData(getStackTrace(throwable));
                log(eventBuilder.buildEventForCrash());
            }
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
        }
    }

    /**
     * Debug logging is off by default, so events are dropped until the settings turn
     * debugEventsStatus on.
     */
    public void logEvent(Event event) {
        try {
            initializeDefaults();
            if (IS_DEBUG_LOG_ENABLED && eventsManager != null) {
                log(event);
            }
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
        }
    }

    /**
     * Both the row and the event get the same currentTimeMillis value, so the stored JSON
     * timestamp matches the row. Fatal events are written synchronously to SharedPreferences for
     * checkForUnhandledCrashes to recover on the next construction. Other events are inserted on a
     * new thread that then starts an upload pass for their type.
     */
    private void log(final Event event) {
        try {
            if (eventsManager != null && context != null) {
                // Refreshes the network, locale, location and memory fields that toDatabaseJSON
                // copies into this event.
                initializeChangeableDeviceParams();
                final EventDataDBModel eventDataDBModel = new EventDataDBModel();
                eventDataDBModel.setId(event.getEventId());
                if (TextUtils.isEmpty(event.getSeverity())) {
                    //Default Severity Type
                    eventDataDBModel.setSeverity("nonfatal");
                } else {
                    eventDataDBModel.setSeverity(event.getSeverity());
                }
                eventDataDBModel.setUploadStatus(0);
                eventDataDBModel.setEventType(event.getEventType());
                long currentTimestamp = System.currentTimeMillis();
                eventDataDBModel.setTimestamp(currentTimestamp);
                event.setTimestamp(currentTimestamp);
                // If toDatabaseJSON returns null, the toString call below throws, the outer catch
                // logs it, and the event is not stored.
                final JSONObject eventDetailsJSONObject = toDatabaseJSON(event);
                eventDataDBModel.setEventJSONData(eventDetailsJSONObject.toString());
                // Only the exact string "fatal" takes this path; any other severity, including the
                // default "nonfatal", goes to the database.
                if (!TextUtils.isEmpty(event.getSeverity()) && event.getSeverity().equals("fatal")) {
                    // Fatal events are kept in preferences, joined by "@ZAPR@", until the next start
                    SharedPreferences sharePref = context.getSharedPreferences("ZAPR_DEBUG_SHARED_PREF", 0);
                    String exceptionEventListString = sharePref.getString("exceptions", null);
                    SharedPreferences.Editor editor = sharePref.edit();
                    if (TextUtils.isEmpty(exceptionEventListString)) {
                        editor.putString("exceptions", eventDetailsJSONObject.toString());
                    } else {
                        // Appends with the separator, e.g. an existing "{A}" plus a new {B} is
                        // saved as "{A}@ZAPR@{B}".
                        String eventDataJson = exceptionEventListString + "@ZAPR@" + eventDetailsJSONObject.toString();
                        editor.putString("exceptions", eventDataJson);
                    }
                    // commit writes synchronously before returning. The flag tells the next
                    // checkForUnhandledCrashes to move the saved strings into the database.
                    editor.putBoolean("isFatal", true);
                    editor.commit();
                } else {
                    // Keeps the database insert off the calling thread. The upload itself runs in
                    // a separate AsyncTask after the row is inserted.
                    new Thread(new Runnable() {
                        public void run() {
                            databaseManager.insertRecord(eventDataDBModel);
                            //Uploading crash events
                            if (event.getEventType().equals("crash")) {
                                new AsyncTask<Void, Void, Void>() {
                                    @Override
                                    protected Void doInBackground(Void... params) {
                                        manageEventDataUpload("crash", false);
                                        return null;
                                    }
                                }.execute();
                            } else if (event.getEventType().equals("debug")) {
                                new AsyncTask<Void, Void, Void>() {
                                    @Override
                                    protected Void doInBackground(Void... params) {
                                        manageEventDataUpload("debug", false);
                                        return null;
                                    }
                                }.execute();
                            }
                        }
                    }).start();

                }
            }
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
        }
    }

    /**
     * Synchronized so that concurrent passes from log threads, crash recovery and the listener do
     * not select the same rows at once. For crashes, isFatalPendingCrash skips the count threshold
     * and fetches a batch directly. Otherwise both categories wait until the stored count reaches
     * the threshold. The selected rows go through markUploadingRecords before the JSON is built
     * and sent.
     */
    public synchronized void manageEventDataUpload(String eventCategory, boolean isFatalPendingCrash) {
        try {
            List<EventDataDBModel> eventDataList = new ArrayList<EventDataDBModel>();
            if (eventCategory.equals("crash")) {
                if (isFatalPendingCrash) {
                    eventDataList = databaseManager.getNonUploadedRecords(DEFAULT_CRASH_UPLOAD_BATCH_SIZE, "crash");
                } else {
                    int eventLogCount = databaseManager.getCountOfRecords("crash");
                    Log.i(TAG, "Current Crash Count: " + eventLogCount);
                    // The threshold is the larger of a quarter of the batch size and
                    // MIN_BATCH_SIZE. Batch size 10 gives max(2, 10) = 10 rows; batch size 60
                    // gives max(15, 10) = 15.
                    if (eventLogCount >= ((DEFAULT_CRASH_UPLOAD_BATCH_SIZE / 4) > MIN_BATCH_SIZE ? (DEFAULT_CRASH_UPLOAD_BATCH_SIZE / 4) : MIN_BATCH_SIZE)) {
                        eventDataList = databaseManager.getNonUploadedRecords(DEFAULT_CRASH_UPLOAD_BATCH_SIZE, "crash");
                    }
                }
                // Runs even when the list is still empty because the threshold was not met.
                databaseManager.markUploadingRecords(eventDataList);
                List<JSONObject> eventDataToUploadList = new ArrayList<JSONObject>();
                for (int i = 0; i < eventDataList.size(); i++) {
                    eventDataToUploadList.add(new JSONObject(eventDataList.get(i).getEventJSONData()));
                }
                // An empty selection sends nothing, so no request is made and the listener is not
                // called.
                if (eventDataToUploadList.size() > 0) {
                    JSONObject uploadDataJSON = getJSONdataToUpload(eventDataToUploadList);
                    uploadEventLogs(uploadDataJSON, eventCategory);
                }

            } else if (eventCategory.equals("debug")) {
                int eventLogCount = databaseManager.getCountOfRecords("debug");
                Log.i(TAG, "Current Debug Count: " + eventLogCount);
                // Half the batch size, floored at MIN_BATCH_SIZE. The default 20 gives max(10, 10)
                // = 10; batch size 40 gives 20.
                if (eventLogCount >= ((DEFAULT_DEBUG_UPLOAD_BATCH_SIZE / 2) > MIN_BATCH_SIZE ? (DEFAULT_DEBUG_UPLOAD_BATCH_SIZE / 2) : MIN_BATCH_SIZE)) {
                    List<EventDataDBModel> debugEventDataList = databaseManager.getNonUploadedRecords(DEFAULT_DEBUG_UPLOAD_BATCH_SIZE, "debug");
                    databaseManager.markUploadingRecords(debugEventDataList);
                    List<JSONObject> eventDataToUploadList = new ArrayList<JSONObject>();
                    for (int i = 0; i < debugEventDataList.size(); i++) {
                        eventDataToUploadList.add(new JSONObject(debugEventDataList.get(i).getEventJSONData()));
                    }
                    if (eventDataToUploadList.size() > 0) {
                        JSONObject uploadDataJSON = getJSONdataToUpload(eventDataToUploadList);
                        uploadEventLogs(uploadDataJSON, eventCategory);
                    }
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
        }
    }

    /**
     * Picks the URL and gzip option from the category, then posts the JSON with a user agent and
     * JSON headers. The category is stored as the request tag so the listener knows which category
     * to continue. Nothing is sent when the shared executor is shut down.
     */
    private synchronized void uploadEventLogs(final JSONObject uploadDataJSON, String eventType) {
        try {
            Log.i(TAG, "Attempting Upload for: " + eventType);
            GenericHttpRequest request = new GenericHttpRequest();
            if (eventType.equals("crash")) {
                if (USE_GZIP_FOR_CRASH_UPLOAD) {
                    request.setUseGzipForPostUpload(true);
                }
                request.requestBaseUrl = DEFAULT_CRASH_UPLOAD_URL;
            } else if (eventType.equals("debug")) {
                if (USE_GZIP_FOR_DEBUG_UPLOAD) {
                    request.setUseGzipForPostUpload(true);
                }
                request.requestBaseUrl = DEFAULT_DEBUG_UPLOAD_URL;
            }
            request.httpMethod = "POST";
            userAgent = System.getProperty("http.agent");
            if (!TextUtils.isEmpty(userAgent)) {
                request.addRequestHeader("User-Agent", userAgent);
            }
            request.addRequestHeader("Content-Type", "application/json");
            request.addRequestHeader("Accept", "application/json");
            // mNetworkListener reads this tag to decide whether to clear the fatal flag and which
            // category to continue uploading.
            request.tag = eventType;
            // A null payload from getJSONdataToUpload throws here, and the catch below logs it.
            request.postData = uploadDataJSON.toString();

            ScheduledThreadPoolExecutor executor =
                    (ScheduledThreadPoolExecutor) RequestPoolExecutor.getExecutor();

            NetworkRequestWorker adRequestTask =
                    new NetworkRequestWorker(request, mNetworkListener);

            if (!executor.isShutdown()) {
                Log.i(TAG, "Making Event logs upload request: " + "Method: " + request.httpMethod + " URL: " + request.getCompleteRequestUrl());
                if (TextUtils.equals(request.httpMethod, "POST")) {
                    Log.d(TAG, "Request POST data: " + request.postData);
                }

                executor.submit(adRequestTask);
            }
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
        }
    }

    /**
     * Only "crash" is handled. The forced upload runs only when getCountOfUnhandledCrashRecords
     * reports at least one row.
     */
    private void uploadPendingCrashLogs(String eventCategory) {
        try {
            if (eventCategory.equals("crash")) {
                int fatalCount = databaseManager.getCountOfUnhandledCrashRecords();
                if (fatalCount > 0) {
                    manageEventDataUpload("crash", true);
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
        }
    }

    /**
     * A response counts as success only when it has data and a JSON content type. Its body must be
     * a JSON array of accepted event ids. For a body of two ids, those two rows are marked
     * successful and deleted, and every remaining in-flight row goes back to new. A non-array body
     * throws, and the catch logs it. The listener then starts the next pass for the same category.
     */
    private NetworkRequestListener mNetworkListener = new NetworkRequestListener() {

        @Override
        public void onNetworkRequestComplete(GenericHttpResponse networkResponse,
                                             GenericHttpRequest originalHttpRequest) {
            try {
                if (networkResponse != null &&
                        networkResponse.responseData != null &&
                        !TextUtils.isEmpty(networkResponse.contentType) &&
                        networkResponse.contentType.contains("application/json")) {
                    Log.i(TAG, "Upload Succeeded for: " + originalHttpRequest.tag);
                    String jsonResponseString = networkResponse.responseData.toString();
                    JSONArray successEventIDsJsonArray = new JSONArray(jsonResponseString);
                    List<String> successEventIDList = new ArrayList<String>();
                    for (int i = 0; i < successEventIDsJsonArray.length(); i++) {
                        successEventIDList.add(successEventIDsJsonArray.getString(i));
                    }
                    if (successEventIDList.size() > 0) {
                        databaseManager.markUploadSuccessfulRecords(successEventIDList);
                        databaseManager.deleteUploadedRecords();
                    }
                    // Runs after every successful response, so rows the server did not list become
                    // eligible for a later batch.
                    databaseManager.markUnUploadedRecordsAsNew();
                    SharedPreferences sharePref = context.getSharedPreferences("ZAPR_DEBUG_SHARED_PREF", 0);
                    boolean isFatalCrash = sharePref.getBoolean("isFatal", false);
                    if (originalHttpRequest.tag.equals("crash") && isFatalCrash) {
                        SharedPreferences.Editor editor = sharePref.edit();
                        // Writing false and then removing the key in the same edit leaves the key
                        // absent, which reads back as the default false.
                        editor.putBoolean("isFatal", false);
                        editor.remove("isFatal");
                        editor.commit();
                    }
                    // Continues draining, and stops once the count falls below the category
                    // threshold.
                    manageEventDataUpload(originalHttpRequest.tag, false);
                } else {
                    Log.e(TAG, "Failed to upload event logs");
                    databaseManager.markUnUploadedRecordsAsNew();
                }
            } catch (Exception ex) {
                Log.e(TAG, ex.getMessage());
            }
        }

        @Override
        public void onNetworkErrorOccurred(NetworkError networkError, GenericHttpRequest originalHttpRequest) {
            Log.e(TAG, networkError.getErrorDetails());
            if (databaseManager != null) {
                // Failed rows are reset so a later pass can select them again.
                databaseManager.markUnUploadedRecordsAsNew();
            }
            Log.i(TAG, "Upload Failed for: " + originalHttpRequest.tag);
        }
    };

    /**
     * Builds {"common": {...}, "events": [...]}, where common holds the constant device fields and
     * events holds each stored event JSON in list order. osName and osVer go out as "osForkName"
     * and "osForkVer". Returns null if any step throws.
     */
    private JSONObject getJSONdataToUpload(List<JSONObject> eventDataToUploadList) {
        JSONObject uploadJSONObject = null;
        try {
            uploadJSONObject = new JSONObject();
            JSONObject commonDataJSON = new JSONObject();
            JSONArray eventJSONArray = new JSONArray();
            // org.json's put with a null value removes the key, so a field still null, such as
            // advtId before advtIdTask finishes, is left out of the payload.
            commonDataJSON.put("bundle", bundle);
            commonDataJSON.put("androidId", androidId);
            commonDataJSON.put("advtId", advtId);
            commonDataJSON.put("advtLmt", advtLmt);
            commonDataJSON.put("sdkVer", sdkVer);
            commonDataJSON.put("appName", appName);
            commonDataJSON.put("appVer", appVer);
            commonDataJSON.put("osForkName", osName);
            commonDataJSON.put("devHwv", devHwv);
            commonDataJSON.put("devMake", devMake);
            commonDataJSON.put("devModel", devModel);
            commonDataJSON.put("apiLevel", apiLevel);
            commonDataJSON.put("isRooted", isDeviceRooted);
            commonDataJSON.put("hasAudioPerm", permAudio);
            commonDataJSON.put("hasLocPerm", permLoc);
            commonDataJSON.put("hasPhStatePerm", permPhState);
            commonDataJSON.put("hasStoragePerm", permStorage);
            commonDataJSON.put("devDensityPpi", devDensityPpi);
            commonDataJSON.put("osForkVer", osVer);
            for (JSONObject eventDataJson : eventDataToUploadList) {
                eventJSONArray.put(eventDataJson);
            }
            uploadJSONObject.putOpt("common", commonDataJSON);
            uploadJSONObject.putOpt("events", eventJSONArray);
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
            uploadJSONObject = null;
        }
        return uploadJSONObject;

    }

    /**
     * Turns saved fatal JSON strings into database rows, all with severity "fatal" and upload
     * status 0. The id, timestamp and type come from "eventId", "timestamp" and "eventType";
     * optLong and optString give 0 and "" when a key is missing. An exception anywhere returns an
     * empty list, discarding even the entries already converted.
     */
    public List<EventDataDBModel> toEventDBModel(String[] eventDataJsonList) {
        List<EventDataDBModel> list;
        try {
            list = new ArrayList<EventDataDBModel>();
            for (String eventDataJson : eventDataJsonList) {
                EventDataDBModel eventDataDBModel = new EventDataDBModel();
                if (!TextUtils.isEmpty(eventDataJson) && isJSONValid(eventDataJson)) {
                    JSONObject eventDataJSONObject = new JSONObject(eventDataJson);
                    eventDataDBModel.setId(eventDataJSONObject.optString("eventId"));
                    eventDataDBModel.setSeverity("fatal");
                    eventDataDBModel.setUploadStatus(0);
                    eventDataDBModel.setTimestamp(eventDataJSONObject.optLong("timestamp"));
                    eventDataDBModel.setEventType(eventDataJSONObject.optString("eventType"));
                    eventDataDBModel.setEventJSONData(eventDataJson);
                    list.add(eventDataDBModel);
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
            list = new ArrayList<EventDataDBModel>();
        }
        return list;
    }

    /**
     * True only for text that parses as a JSON object; an array string such as "[1]" returns
     * false.
     */
    public boolean isJSONValid(String eventJson) {
        try {
            new JSONObject(eventJson);
        } catch (JSONException ex) {
            return false;
        }
        return true;
    }

    /**
     * Combines the current device fields with the event's own fields in one object; a null event
     * gives device fields only. Keys whose value is null are left out, because put with null
     * removes them. The longitude is stored under "long". Returns null on a JSONException, for
     * example a non-finite double.
     */
    public JSONObject toDatabaseJSON(Event event) {
        JSONObject eventDataJSONObject;
        try {
            eventDataJSONObject = new JSONObject();
            eventDataJSONObject.put("carrierName", carrierName);
            eventDataJSONObject.put("hasNetConn", hasNetConn);
            eventDataJSONObject.put("netConnType", netConnType);
            eventDataJSONObject.put("devOrientation", devOrientation);
            eventDataJSONObject.put("devLocale", devLocale);
            eventDataJSONObject.put("devCountry", devCountry);
            eventDataJSONObject.put("lat", lat);
            eventDataJSONObject.put("long", lon);
            eventDataJSONObject.put("locAge", locAge);
            eventDataJSONObject.put("locAcc", locAcc);
            eventDataJSONObject.put("totalMem", totalMem);
            eventDataJSONObject.put("availMem", availMem);
            eventDataJSONObject.put("isLowMem", isLowMem);
            if (event != null) {
                eventDataJSONObject.put("eventId", event.getEventId());
                eventDataJSONObject.put("timestamp", event.getTimestamp());
                eventDataJSONObject.put("requestId", event.getRequestId());
                eventDataJSONObject.put("adUnitId", event.getAdUnitId());
                eventDataJSONObject.put("requestUrl", event.getRequestUrl());
                eventDataJSONObject.put("adFormat", event.getAdFormat());
                eventDataJSONObject.put("eventType", event.getEventType());
                eventDataJSONObject.put("event", event.getEvent());
                eventDataJSONObject.put("action", event.getAction());
                eventDataJSONObject.put("msg", event.getEventMsg());
                eventDataJSONObject.put("data", event.getEventData());
                eventDataJSONObject.put("param1", event.getParam1());
                eventDataJSONObject.put("param2", event.getParam2());
            }
        } catch (JSONException ex) {
            eventDataJSONObject = null;
            Log.e(TAG, ex.getMessage());
        }
        return eventDataJSONObject;
    }

    /**
     * Runs once during construction. Permission flags are only ever set to true, so a permission
     * revoked later still reads as granted. An exception, such as a non-numeric density value,
     * skips the remaining assignments and keeps those already made.
     */
    @SuppressLint("HardwareIds")
    private void initializeConstantDeviceParams() {
        try {

            if (context != null) {

                this.bundle = Util.getDeviceInfo(context, DEVICE_INFO_TYPE.APP_BUNDLE).toString();
                this.appVer = Util.getDeviceInfo(context, DEVICE_INFO_TYPE.APP_VERSION).toString();
                this.appName = Util.getDeviceInfo(context, DEVICE_INFO_TYPE.APP_NAME).toString();
                this.sdkVer = "1.13.2";

                this.androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                //time consuming api

                advtIdTask.execute();


                this.osName = Util.getDeviceInfo(context, DEVICE_INFO_TYPE.OS).toString();
                this.devModel = Util.getDeviceInfo(context, DEVICE_INFO_TYPE.MODEL).toString();
                this.devMake = Util.getDeviceInfo(context, DEVICE_INFO_TYPE.MAKE).toString();
                this.devHwv = Util.getDeviceInfo(context, DEVICE_INFO_TYPE.HARDWARE_VERSION).toString();
                this.devDensityPpi = Integer.parseInt(Util.getDeviceInfo(context, DEVICE_INFO_TYPE.PPI_SCREEN_DENSITY).toString());
                this.apiLevel = Build.VERSION.SDK_INT;

                this.osVer = Util.getDeviceInfo(context, DEVICE_INFO_TYPE.OS_VERSION).toString();

                if (ContextCompat.checkSelfPermission(context,
                        android.Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                    this.permAudio = true;
                }
                // Either fine or coarse location permission counts as location permission.
                if (ContextCompat.checkSelfPermission(context,
                        android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                        || ContextCompat.checkSelfPermission(context,
                        android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    this.permLoc = true;
                }
                if (ContextCompat.checkSelfPermission(context,
                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    this.permStorage = true;
                }
                if (ContextCompat.checkSelfPermission(context,
                        android.Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                    this.permPhState = true;
                }
                this.isDeviceRooted = isRooted();
            }

        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
        }
    }

    /**
     * Field initializers run before the constructor body, so this task exists when
     * initializeConstantDeviceParams executes it. An AsyncTask can run only once, and it runs only
     * during the single construction. The result is applied on the main thread in onPostExecute.
     */
    private AsyncTask<Void, Void, AdvertisingIdClient.Info> advtIdTask = new AsyncTask<Void, Void, AdvertisingIdClient.Info>() {
        @Override
        protected AdvertisingIdClient.Info doInBackground(Void... params) {
            return Util.getAdInfo(context);
        }

        @Override
        protected void onPostExecute(AdvertisingIdClient.Info result) {
            super.onPostExecute(result);
            if (result != null) {
                advtId = result.getId();
                advtLmt = result.isLimitAdTrackingEnabled();
            }
        }
    };

    /**
     * Short-circuits in the order file paths, build tags, then the which command. Any exception
     * counts as not rooted.
     */
    private boolean isRooted() {
        try {
            return checkRootMethod2() || checkRootMethod1() || checkRootMethod3();
        } catch (Exception ex) {
            Log.e(TAG, ex.getLocalizedMessage());
            return false;
        }
    }

    private boolean checkRootMethod1() {
        String buildTags = Build.TAGS;
        // True when the build tags contain "test-keys".
        return buildTags != null && buildTags.contains("test-keys");
    }

    private boolean checkRootMethod2() {
        String[] paths = {"/system/app/Super   user.apk", "/sbin/su", "/system/bin/su", "/system/xbin/su", "/data/local/xbin/su", "/data/local/bin/su", "/system/sd/xbin/su",
                "/system/bin/failsafe/su", "/data/local/su", "/su/bin/su"};
        for (String path : paths) {
            // The first existing path returns true without checking the rest.
            if (new File(path).exists()) return true;
        }
        return false;
    }

    /**
     * Runs which with the argument su and counts any output line as found. A missing command or
     * any other Throwable returns false, and finally always destroys the process.
     */
    private boolean checkRootMethod3() {
        Process process = null;
        String line;
        try {
            process = Runtime.getRuntime().exec(new String[]{"/system/xbin/which", "su"});
            BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
            line = in.readLine();
            if (line != null) {
                if (process != null) {
                    process.destroy();
                }
                return true;
            } else {
                if (process != null) {
                    process.destroy();
                }
                return false;
            }
        } catch (Throwable t) {
            return false;
        } finally {
            if (process != null) {
                process.destroy();
            }
        }
    }

    /**
     * Runs on every log call and overwrites the shared fields used by toDatabaseJSON. If a step
     * throws, the later fields keep their previous values.
     */
    private void initializeChangeableDeviceParams() {
        try {
            if (context != null) {
                ConnectivityManager cm =
                        (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

                NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

                if (activeNetwork != null && activeNetwork.isConnected()) {
                    this.hasNetConn = true;
                } else {
                    this.hasNetConn = false;
                }

                // The numeric connection type is looked up in the map; a code with no entry gives
                // null, which then leaves netConnType out of the event JSON.
                this.netConnType = EventConstants.NetworkConnectionTypeMap.get(Integer.parseInt(Util.getDeviceInfo(context, DEVICE_INFO_TYPE.CONNECTION_TYPE).toString()));
                this.carrierName = Util.getDeviceInfo(context, DEVICE_INFO_TYPE.CARRIER).toString();
                // Any value other than portrait, including undefined, is recorded as "LANDSCAPE".
                this.devOrientation = Integer.parseInt(Util.getDeviceInfo(context, DEVICE_INFO_TYPE.ORIENTATION).toString()) == Configuration.ORIENTATION_PORTRAIT ? "PORTRAIT" : "LANDSCAPE";
                this.devLocale = Util.getDeviceInfo(context, DEVICE_INFO_TYPE.LANGUAGE).toString();
                this.devCountry = Util.getDeviceCountry(context);
                LocationValue locationValue = Util.getLocationFromCache(context);
                if (locationValue != null) {
                    this.lat = locationValue.latitude;
                    this.lon = locationValue.longitude;
                    this.locAge = locationValue.timestamp;
                    Location location = Util.getLocation(context, LOCATION_TYPE.ANY);
                    // Accuracy changes only when a live location is returned; otherwise the
                    // previous accuracy stays beside the new cached coordinates.
                    if (location != null) {
                        this.locAcc = location.getAccuracy();
                    }
                }
                // MemoryInfo.totalMem exists from API 16, so older devices keep zero memory
                // values.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
                    ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                    activityManager.getMemoryInfo(mi);
                    // Dividing by 1,048,576 gives megabytes; for example, 3,221,225,472 bytes of
                    // total memory gives 3072.
                    this.totalMem = mi.totalMem / 0x100000L;
                    this.availMem = mi.availMem / 0x100000L;
                    this.isLowMem = mi.lowMemory;
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
        }
    }


    /**
     * Schedules a wake-up broadcast to EventAlarmReceiver, starting now and repeating every 10,000
     * ms. The fixed request code and FLAG_UPDATE_CURRENT give the same PendingIntent each time, so
     * scheduling again replaces the existing alarm instead of adding another. Since API 19,
     * repeating alarms are inexact, so the system may deliver them at other times.
     */
    private void initializeAlarmManager() {
        try {
            AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            Intent intent = new Intent(context, EventAlarmReceiver.class);
            intent.putExtra(EventAlarmReceiver.ACTION_ALARM, EventAlarmReceiver.ACTION_ALARM);
            PendingIntent pIntent = PendingIntent.getBroadcast(context, 1234567,
                    intent, PendingIntent.FLAG_UPDATE_CURRENT);
            // Start every 10 seconds
            alarms.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(),
                    10000, pIntent);
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
        }
    }

    /**
     * The PrintWriter writes into an in-memory buffer, and the returned text includes the trace of
     * each cause. A null throwable throws, which is why logCrash checks for null first.
     */
    public static String getStackTrace(final Throwable throwable) {
        final StringWriter sw = new StringWriter();
        final PrintWriter pw = new PrintWriter(sw, true);
        throwable.printStackTrace(pw);
        return sw.getBuffer().toString();
    }
}
