/*
 * Stand-in for the Crashlytics crash-reporting SDK, which no registry serves. It sends nothing:
 * log writes to the Android log.
 */
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {
    public static void log(String msg) {
        // This stub only writes the message to the Android log, whereas the Crashlytics SDK keeps
        // it with the next crash report.
        Log.d("Crashlytics", msg);
    }
}
