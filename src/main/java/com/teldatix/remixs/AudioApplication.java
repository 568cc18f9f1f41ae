package com.teldatix.remixs;

import android.app.Application;

/**
 * The app's Application: hands its context to NetworkChecker at start.
 */
public class AudioApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        NetworkChecker.setContext(this);
    }
}
