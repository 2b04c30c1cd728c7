/*
 * Answers connectivity checks from a statically held application context, which must be set once
 * before use; until then every check reports not connected.
 */
package com.velvevia.dj_opus_viral.offline;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device is connected. The program's start hands it the application context
 * once, through setContext.
 */
public final class NetworkUtil {
    private static Context appContext;

    private NetworkUtil() {
    }

    public static void setContext(Context context) {
        // Only the application context is kept, so the static field holds no activity alive.
        appContext = context.getApplicationContext();
    }

    /**
     * @return True when there is an active network that is connected
     */
    public static boolean isConnected() {
        if (appContext == null) {
            return false;
        }
        ConnectivityManager manager =
                (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service and a missing active network both give false.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
