/*
 * Answers connectivity questions from the active network that ConnectivityManager reports, reached
 * through the static appContext. With no context, no manager or no active network, both checks
 * return false.
 */
package com.dranelix.LaguSelenaGomezMP3Offline;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** Tells whether the device is online. Its callers pass no Context, so it keeps the application's. */
final class NetworkUtil {
    /** Set by AndromoActivity.onCreate; until then the device counts as offline. */
    static Context appContext;

    static boolean isConnected() {
        NetworkInfo network = activeNetwork();
        return network != null && network.isConnected();
    }

    static boolean isWifiConnected() {
        NetworkInfo network = activeNetwork();
        // Only TYPE_WIFI counts, so a connected mobile network gives false.
        return network != null && network.isConnected() && network.getType() == ConnectivityManager.TYPE_WIFI;
    }

    private static NetworkInfo activeNetwork() {
        // Read once into a local, so a concurrent reassignment cannot slip in between the null
        // check and its use.
        Context context = appContext;
        ConnectivityManager manager = context != null ?
            (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE) : null;
        return manager != null ? manager.getActiveNetworkInfo() : null;
    }
}
