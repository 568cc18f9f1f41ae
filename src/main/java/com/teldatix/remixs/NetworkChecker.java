package com.teldatix.remixs;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether a network connection is available, from the ConnectivityManager of the
 * application context that AudioApplication hands over at start.
 */
public final class NetworkChecker {

    private static Context appContext;

    private NetworkChecker() {
    }

    static void setContext(Context context) {
        appContext = context.getApplicationContext();
    }

    /**
     * False until AudioApplication has handed over its context, or when no network is connected.
     */
    static boolean isAvailable() {
        if (appContext == null) {
            return false;
        }
        ConnectivityManager manager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
