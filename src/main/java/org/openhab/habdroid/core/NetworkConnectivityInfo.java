/*
 * Describes the device's network link once, at the moment it is asked: a static factory queries
 * the system connectivity service and keeps only the active network's type, so a later change of
 * network needs a new call.
 */
package org.openhab.habdroid.core;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Snapshot of the active network: its ConnectivityManager.TYPE_*, or -1 when there is none.
 */
public class NetworkConnectivityInfo {
    private final int mNetworkType;

    private NetworkConnectivityInfo(int networkType) {
        mNetworkType = networkType;
    }

    public static NetworkConnectivityInfo currentNetworkConnectivityInfo(Context context) {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        // A missing active network and one still connecting both give -1, so callers cannot tell
        // them apart.
        if (activeNetwork == null || !activeNetwork.isConnected()) {
            return new NetworkConnectivityInfo(-1);
        }
        return new NetworkConnectivityInfo(activeNetwork.getType());
    }

    public int getNetworkType() {
        return mNetworkType;
    }
}
