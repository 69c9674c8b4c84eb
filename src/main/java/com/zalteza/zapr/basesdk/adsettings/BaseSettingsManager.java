/*
 * Reads the stored SDK settings into a BaseSettingsManagerModel through a process-wide singleton.
 * getAdsSettings parses the stored string again on each call, so each model reflects what is
 * stored at that moment. It returns null when nothing is stored or the text does not parse.
 */
package com.zalteza.zapr.basesdk.adsettings;

import android.content.Context;

import com.zalteza.zapr.basesdk.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK settings live on the device as one JSON object, a string under the key "adsSettings" of the
 * shared preferences "ZAPR_SETTINGS_SHARED_PREF"; its keys are the field names of BaseSettingsManagerModel.
 */
public class BaseSettingsManager {

    private static BaseSettingsManager baseSettingsManager = null;
    private Context context;

    private BaseSettingsManager(Context context) {
        // Keeps the application context, so the singleton holds no Activity.
        this.context = context.getApplicationContext();
    }

    /**
     * synchronized so that two threads cannot both create the instance; the context passed on
     * later calls is ignored.
     */
    public static synchronized BaseSettingsManager getInstance(Context context) {
        if (baseSettingsManager == null) {
            baseSettingsManager = new BaseSettingsManager(context);
        }
        return baseSettingsManager;
    }

    public BaseSettingsManagerModel getAdsSettings() {
        // Mode 0 is MODE_PRIVATE.
        String settings = context.getSharedPreferences("ZAPR_SETTINGS_SHARED_PREF", 0).getString("adsSettings", null);
        if (settings == null) {
            return null;
        }
        try {
            JSONObject settingsJSON = new JSONObject(settings);
            BaseSettingsManagerModel model = new BaseSettingsManagerModel();
            // Absent flags stay null, so a caller can tell a setting that is unset from one that
            // is false.
            model.crashEventsStatus = optBoolean(settingsJSON, "crashEventsStatus");
            model.debugEventsStatus = optBoolean(settingsJSON, "debugEventsStatus");
            model.crashEventsUrl = settingsJSON.optString("crashEventsUrl", null);
            model.debugEventsUrl = settingsJSON.optString("debugEventsUrl", null);
            // optInt gives 0 for a batch size that is missing or not numeric, never null.
            model.crashEventsBatchSize = settingsJSON.optInt("crashEventsBatchSize");
            model.debugEventsBatchSize = settingsJSON.optInt("debugEventsBatchSize");
            model.crashEventsGzipForUpload = optBoolean(settingsJSON, "crashEventsGzipForUpload");
            model.debugEventsGzipForUpload = optBoolean(settingsJSON, "debugEventsGzipForUpload");
            return model;
        } catch (JSONException ex) {
            Log.e("BaseSettingsManager", ex.getMessage());
            return null;
        }
    }

    /**
     * Throws JSONException when the key exists but holds neither a boolean nor the text "true" or
     * "false". That makes getAdsSettings return null for the whole object.
     */
    private static Boolean optBoolean(JSONObject settingsJSON, String name) throws JSONException {
        return settingsJSON.has(name) ? settingsJSON.getBoolean(name) : null;
    }
}
