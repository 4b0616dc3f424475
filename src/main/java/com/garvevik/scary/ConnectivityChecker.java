/*
 * Static connectivity queries over the active NetworkInfo: isAvailable needs it connected, and
 * isOnWifi also needs TYPE_WIFI. Both go through activeNetwork, which yields null while no context
 * is stored or the ConnectivityManager is missing, so each answer is then false.
 */
package com.garvevik.scary;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Reads the system's connectivity state. The audio cache service hands it its context when it is
 * created; before that there is taken to be no network.
 */
public final class ConnectivityChecker {
    private static volatile Context context;

    private ConnectivityChecker() {
    }

    static void init(Context context) {
        // Storing the application context keeps the static field from holding on to the caller's
        // own context.
        ConnectivityChecker.context = context.getApplicationContext();
    }

    public static boolean isAvailable() {
        NetworkInfo network = activeNetwork();
        return network != null && network.isConnected();
    }

    public static boolean isOnWifi() {
        NetworkInfo network = activeNetwork();
        return network != null && network.isConnected() && network.getType() == ConnectivityManager.TYPE_WIFI;
    }

    private static NetworkInfo activeNetwork() {
        Context c = context;
        ConnectivityManager manager = c != null ? (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE) : null;
        return manager != null ? manager.getActiveNetworkInfo() : null;
    }
}
