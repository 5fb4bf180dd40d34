package com.crashlytics.android;

import android.util.Log;

/**
 * Stand-in for the Crashlytics SDK, which no registry here serves: log writes the message to the
 * Android log under the tag "Crashlytics" instead of a crash report.
 */
public class Crashlytics {

    private static final String TAG = "Crashlytics";

    public static void log(String msg) {
        // Log refuses a null message; an exception's message may be null.
        Log.i(TAG, String.valueOf(msg));
    }
}
