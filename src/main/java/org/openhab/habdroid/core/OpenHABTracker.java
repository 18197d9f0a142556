/*
 * Starts and stops local-network service discovery for one service type, with the tracker itself
 * as NsdManager's listener. A boolean flag records whether a discovery session is open. start
 * opens one only when discovery is enabled and none is open. stop closes it only when one is open.
 * Every callback only logs, apart from a failed start, which clears the flag. Found services are
 * not stored or passed on anywhere.
 */
package org.openhab.habdroid.core;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.util.Log;

/**
 * Looks for services of the given type on the local network with NsdManager while started.
 * With discovery disabled, start and stop do nothing.
 */
public class OpenHABTracker implements NsdManager.DiscoveryListener {
    private static final String TAG = OpenHABTracker.class.getSimpleName();
    private final Context mContext;
    private final String mServiceType;
    private final boolean mDiscoveryEnabled;
    /**
     * True from the moment discoverServices is called until stop or a failed start, so repeated
     * start calls open no second session with the same listener.
     */
    private boolean mDiscovering = false;

    public OpenHABTracker(Context context, String serviceType, boolean discoveryEnabled) {
        mContext = context;
        mServiceType = serviceType;
        mDiscoveryEnabled = discoveryEnabled;
    }

    public void start() {
        if (mDiscoveryEnabled && !mDiscovering) {
            getNsdManager().discoverServices(mServiceType, NsdManager.PROTOCOL_DNS_SD, this);
            mDiscovering = true;
        }
    }

    public void stop() {
        if (mDiscovering) {
            // Cleared before the stop request, so a stop that fails leaves the tracker free to
            // start again.
            mDiscovering = false;
            getNsdManager().stopServiceDiscovery(this);
        }
    }

    private NsdManager getNsdManager() {
        return (NsdManager) mContext.getSystemService(Context.NSD_SERVICE);
    }

    @Override
    public void onStartDiscoveryFailed(String serviceType, int errorCode) {
        Log.d(TAG, "Discovery of " + serviceType + " failed: " + errorCode);
        // Lets a later start try again; without this the flag would stay set and start would do
        // nothing.
        mDiscovering = false;
    }

    @Override
    public void onStopDiscoveryFailed(String serviceType, int errorCode) {
        // The flag was already cleared in stop, so a failed stop is only logged.
        Log.d(TAG, "Stopping discovery of " + serviceType + " failed: " + errorCode);
    }

    @Override
    public void onDiscoveryStarted(String serviceType) {
        Log.d(TAG, "Discovery of " + serviceType + " started");
    }

    @Override
    public void onDiscoveryStopped(String serviceType) {
        Log.d(TAG, "Discovery of " + serviceType + " stopped");
    }

    @Override
    public void onServiceFound(NsdServiceInfo serviceInfo) {
        Log.d(TAG, "Service found: " + serviceInfo.getServiceName());
    }

    @Override
    public void onServiceLost(NsdServiceInfo serviceInfo) {
        Log.d(TAG, "Service lost: " + serviceInfo.getServiceName());
    }
}
