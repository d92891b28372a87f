package com.miritix.michaelbolton;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The network's state, for the app's downloads and streams. AudioApplication hands it the
 * application context at the app's start.
 */
final class NetworkUtils {
    private static Context appContext;

    private NetworkUtils() {
    }

    static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    static boolean isConnected() {
        if (appContext == null) {
            return false;
        }
        ConnectivityManager manager =
            (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    /** Downloads need a connection. */
    static boolean isDownloadAllowed() {
        return isConnected();
    }

    /** Tracks are buffered ahead only on a network that isn't metered. */
    static boolean isBufferingAllowed() {
        if (!isConnected()) {
            return false;
        }
        ConnectivityManager manager =
            (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        return !manager.isActiveNetworkMetered();
    }
}
