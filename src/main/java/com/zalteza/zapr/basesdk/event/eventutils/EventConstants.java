/*
 * Gives readable names to network type numbers.
 */
package com.zalteza.zapr.basesdk.event.eventutils;

import android.net.ConnectivityManager;

import java.util.HashMap;
import java.util.Map;

public class EventConstants {

    // Util's CONNECTION_TYPE (a ConnectivityManager network type, -1 without a connection) to its name
    public static final Map<Integer, String> NetworkConnectionTypeMap = new HashMap<Integer, String>();

    static {
        // -1 is what Util reports when no network is connected. A type not listed here, such as
        // TYPE_MOBILE_DUN, has no entry and gets null from the map.
        NetworkConnectionTypeMap.put(-1, "NONE");
        NetworkConnectionTypeMap.put(ConnectivityManager.TYPE_MOBILE, "MOBILE");
        NetworkConnectionTypeMap.put(ConnectivityManager.TYPE_WIFI, "WIFI");
        NetworkConnectionTypeMap.put(ConnectivityManager.TYPE_WIMAX, "WIMAX");
        NetworkConnectionTypeMap.put(ConnectivityManager.TYPE_BLUETOOTH, "BLUETOOTH");
        NetworkConnectionTypeMap.put(ConnectivityManager.TYPE_ETHERNET, "ETHERNET");
        NetworkConnectionTypeMap.put(ConnectivityManager.TYPE_VPN, "VPN");
    }
}
