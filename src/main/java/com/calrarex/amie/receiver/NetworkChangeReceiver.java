/*
 * Base class for receivers of connectivity-change broadcasts. Subclasses register it on a Context
 * and unregister it later; unregistering a receiver that is not registered is ignored.
 */
package com.calrarex.amie.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

public abstract class NetworkChangeReceiver extends BroadcastReceiver {

    private static final String TAG = NetworkChangeReceiver.class.getSimpleName();

    public void register(Context ctx) {
        ctx.registerReceiver(this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public void unRegister(Context ctx) {
        try {
            ctx.unregisterReceiver(this);
        } catch (IllegalArgumentException e) {
            // receiver was not registered
        }
    }

}
