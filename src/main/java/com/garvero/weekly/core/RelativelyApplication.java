/*
 * Application subclass that, when the process starts, logs a verbose message and initializes the
 * Crittercism library with the application context.
 */
package com.garvero.weekly.core;

import android.app.Application;
import android.util.Log;

import com.crittercism.app.Crittercism;

public class RelativelyApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        Log.v("ERC", "SHIT YA");
        Crittercism.initialize(getApplicationContext(), "YOUR_CRITTERCISM_APP_ID");
    }
}
