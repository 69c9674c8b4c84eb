/*
 * A latitude, longitude and fix time, as Util.getLocationFromCache copies them from an Android
 * Location.
 */
package com.zalteza.zapr.basesdk.model;

public class LocationValue {

    public double latitude;
    public double longitude;
    public long timestamp;

    public LocationValue(double latitude, double longitude, long timestamp) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.timestamp = timestamp;
    }
}
