package com.calvirio.hifiapps;

import android.app.Application;

/**
 * Application holding the app-wide state in the public static property 'appState'.
 */
public class ApplicationHifiApps extends Application {
    public static MeasurementListManager appState;

    static {
        // Created statically so it is never null; context-dependent setup waits for onCreate.
        appState = new MeasurementListManager();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appState.init(this);
    }
}
