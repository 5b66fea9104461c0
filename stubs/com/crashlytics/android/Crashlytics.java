/*
 * Stand-in for the Crashlytics crash-reporting service, which is not served here: start does
 * nothing and log writes to the device log.
 */
package com.crashlytics.android;

import android.content.Context;
import android.util.Log;

public class Crashlytics {

    public static void start(Context context) {
    }

    public static void log(String msg) {
        Log.d("Crashlytics", msg);
    }
}
