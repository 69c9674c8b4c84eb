/*
 * Starts a crash upload and then a debug upload through EventsManager when a broadcast's
 * ACTION_ALARM extra equals ACTION_ALARM.
 */
package com.zalteza.zapr.basesdk.event.eventutils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zalteza.zapr.basesdk.event.EventsManager;

public class EventAlarmReceiver extends BroadcastReceiver {

    public static final String ACTION_ALARM = "com.zalteza.zapr.basesdk.event.ACTION_ALARM";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Reads a string extra rather than the intent's action, so a broadcast without that extra
        // does nothing.
        if (ACTION_ALARM.equals(intent.getStringExtra(ACTION_ALARM))) {
            EventsManager eventsManager = EventsManager.getInstance(context);
            eventsManager.manageEventDataUpload("crash", true);
            eventsManager.manageEventDataUpload("debug", false);
        }
    }
}
