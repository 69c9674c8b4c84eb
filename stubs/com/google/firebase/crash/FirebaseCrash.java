// Stand-in for Firebase crash reporting (firebase-crash is not served): writes what it would send to logcat.
package com.google.firebase.crash;

import android.util.Log;

public class FirebaseCrash {
	private static final String TAG = "FirebaseCrash";

	public static void log(String message) {
		Log.i(TAG, message);
	}

	public static void logcat(int level, String tag, String message) {
		Log.println(level, tag, message);
	}

	public static void report(Throwable throwable) {
		Log.e(TAG, "non-fatal report", throwable);
	}
}
