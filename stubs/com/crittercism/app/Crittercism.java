// Stand-in for the Crittercism crash-reporting agent, which reports only to its vendor's cloud
// service: it logs the start and each uncaught crash under the app ID, then hands the crash on.
package com.crittercism.app;

import android.content.Context;
import android.util.Log;

public final class Crittercism {

    private static final String TAG = "Crittercism";

    private Crittercism() {
    }

    public static void initialize(Context context, String appId) {
        Log.i(TAG, "Crash reporting started for app ID " + appId);
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> {
            Log.e(TAG, "Crash in app ID " + appId + " on thread " + thread.getName(), throwable);
            if (previous != null) {
                previous.uncaughtException(thread, throwable);
            }
        });
    }
}
