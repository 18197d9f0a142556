/*
 * Relays the hub's online or offline state through Android broadcasts. A receiver registered for
 * the AMIE_STATUS action reads a boolean extra and calls hubOnline or hubOffline on its tracker.
 * Both register and unregister swallow IllegalArgumentException, which Android throws when
 * unregistering a receiver that is not registered, so calling unregister twice does nothing.
 */
package com.calrarex.amie.local;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.calrarex.amie.service.amieHubStatusTracker;

public class checkHubStatus {

    public static final String INTETNT_TYPE = "checkHubOnline";
    public static final String AMIE_STATUS = "amieStatus";
    public static final String AMIE_STATUS_ONLINE = "amieStatusOnline";
    public static final String AMIE_STATUS_OFFLINE = "amieStatusOffline";


    public static void registerReceiver(Context context, amieHubStatusReceiver receiver) {
        try {
                context.registerReceiver(receiver, new IntentFilter(AMIE_STATUS));
        } catch (IllegalArgumentException e) {

        }
    }


    public static void unregisterReceiver(Context context, amieHubStatusReceiver receiver) {
        try {
            context.unregisterReceiver(receiver);
        } catch (IllegalArgumentException e) {

        }
    }

    /**
     * Owns no state of its own; every broadcast is forwarded to the tracker given at construction.
     */
    public static class amieHubStatusReceiver extends BroadcastReceiver {

        private final amieHubStatusTracker hubStatusTracker;
        public amieHubStatusReceiver(amieHubStatusTracker hubStatusTracker) {
            this.hubStatusTracker = hubStatusTracker;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // The filter passed in registerReceiver already limits deliveries to this action; the
            // check guards against direct calls.
            if (intent.getAction().equals(AMIE_STATUS)) {
                // A missing extra defaults to false and so counts as offline.
                if (intent.getBooleanExtra(AMIE_STATUS_ONLINE,false))
                    hubStatusTracker.hubOnline();
                else
                    hubStatusTracker.hubOffline();
            }
        }
    }
}
