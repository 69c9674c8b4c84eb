/*
 * Gathers facts about the device, app, network, locale and location, and the advertising ID.
 * getDeviceInfo picks one fact by enum value. getLocationFromCache wraps the newest last-known fix
 * from getLocation in a LocationValue. getAdInfo asks Google Play services for the advertising ID
 * and returns null on any failure.
 */
package com.zalteza.zapr.basesdk;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.zalteza.zapr.basesdk.model.LocationValue;

import java.util.Locale;

public class Util {

    /**
     * Selects what getDeviceInfo returns; LANGUAGE has no case of its own and is served by the
     * default branch.
     */
    public enum DEVICE_INFO_TYPE {
        APP_BUNDLE, APP_VERSION, APP_NAME, OS, MODEL, MAKE, HARDWARE_VERSION, PPI_SCREEN_DENSITY, OS_VERSION,
        CONNECTION_TYPE, CARRIER, ORIENTATION, LANGUAGE
    }

    /**
     * ANY is the only value, and getLocation never reads its type argument.
     */
    public enum LOCATION_TYPE {
        ANY
    }

    /**
     * Returns a String for most types but an Integer for PPI_SCREEN_DENSITY, CONNECTION_TYPE and
     * ORIENTATION, so callers cast according to the type. Only the APP_VERSION branch calls
     * getPackageInfo, which can throw NameNotFoundException.
     */
    public static Object getDeviceInfo(Context context, DEVICE_INFO_TYPE type) throws PackageManager.NameNotFoundException {
        switch (type) {
            case APP_BUNDLE:
                return context.getPackageName();
            case APP_VERSION:
                String versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
                // A package without a versionName yields an empty string instead of null.
                return versionName != null ? versionName : "";
            case APP_NAME:
                return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
            case OS:
                return "Android";
            case MODEL:
                return Build.MODEL;
            case MAKE:
                return Build.MANUFACTURER;
            case HARDWARE_VERSION:
                return Build.HARDWARE;
            case PPI_SCREEN_DENSITY:
                return context.getResources().getDisplayMetrics().densityDpi;
            case OS_VERSION:
                return Build.VERSION.RELEASE;
            case CONNECTION_TYPE:
                NetworkInfo networkInfo = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
                // A ConnectivityManager network type such as TYPE_WIFI, or -1 when no network is
                // active or connected; EventConstants maps these numbers to names.
                return networkInfo != null && networkInfo.isConnected() ? networkInfo.getType() : -1;
            case CARRIER:
                return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkOperatorName();
            case ORIENTATION:
                // A Configuration orientation constant such as ORIENTATION_PORTRAIT.
                return context.getResources().getConfiguration().orientation;
            default:
                // Reached only for LANGUAGE, because every other value has a case; gives the
                // default locale's language code, such as "en".
                return Locale.getDefault().getLanguage();
        }
    }

    /**
     * Reads the default locale and never the context, so en_US gives "US" whatever the device's
     * real position.
     */
    public static String getDeviceCountry(Context context) {
        return Locale.getDefault().getCountry();
    }

    /**
     * Null when neither location permission is granted or no enabled provider has a cached fix.
     * The timestamp is the fix time in UTC milliseconds.
     */
    public static LocationValue getLocationFromCache(Context context) {
        Location location = getLocation(context, LOCATION_TYPE.ANY);
        if (location == null) {
            return null;
        }
        return new LocationValue(location.getLatitude(), location.getLongitude(), location.getTime());
    }

    // The newest location the device already knows, from any provider; null without a location permission
    public static Location getLocation(Context context, LOCATION_TYPE type) {
        // Either fine or coarse permission is enough; null comes back only when both are missing.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        // Asks only enabled providers; getLastKnownLocation reads a cached fix and starts no new
        // request.
        for (String provider : locationManager.getProviders(true)) {
            Location location = locationManager.getLastKnownLocation(provider);
            // Keeps the fix with the latest time and does not compare accuracy. For example, gps
            // at 1000 and network at 2000 give the network fix.
            if (location != null && (best == null || location.getTime() > best.getTime())) {
                best = location;
            }
        }
        return best;
    }

    /**
     * Any exception is logged and turns into null. This includes Play services being absent and a
     * call made on the main thread.
     */
    public static AdvertisingIdClient.Info getAdInfo(Context context) {
        try {
            return AdvertisingIdClient.getAdvertisingIdInfo(context);
        } catch (Exception ex) {
            Log.e("Util", ex.toString());
            return null;
        }
    }
}
