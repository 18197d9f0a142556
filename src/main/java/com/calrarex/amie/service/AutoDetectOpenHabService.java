package com.calrarex.amie.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.format.Formatter;
import android.util.Log;

import com.amazonaws.util.StringUtils;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.calrarex.amie.R;
import com.calrarex.amie.sdk.AmieAccount;
import com.calrarex.amie.sdk.AmieLoginManager;
import com.calrarex.amie.util.AmieUtil;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Service that finds the amie hub on the LAN. Connect to the service using
 * {@link AutoDetectOpenHabServiceConnection} and {@link AutoDetectOpenHabServiceConnection#callService()}
 */
public class AutoDetectOpenHabService extends Service {
    /**
     * Lookup order: a saved hub URL is tried first, and on failure the LAN is scanned. A hub found
     * either way is stored only if its ID matches the linked account's hub ID. Callers get results
     * as OPENHAB_LOCATOR broadcasts.
     */
    private static final String TAG = AutoDetectOpenHabService.class.getName();

    // Below constants are used for broadcasting in
    // AutoDetectOpenHabService#sendBroadcast()
    private static final String SUCCESS = "SUCCESS";
    /**
     * Success broadcasts carry SUCCESS, MESSAGE and HUB_ID. Error broadcasts carry ERROR and
     * ERROR_DESCRIPTION but no SUCCESS, so receivers read SUCCESS as false.
     */
    private static final String HUB_ID = "HUB_ID";
    public static final String MESSAGE = "MESSAGE";
    private static final String ERROR = "ERROR";
    private static final String ERROR_DESCRIPTION = "ERROR_DESCRIPTION";

    public static final String OPENHAB_LOCATOR = "com.calrarex.habdroid.OPENHAB_LOCATOR";
    // This flag is to prevent duplicate requests when locating amie hub
    private static AtomicBoolean isReady = new AtomicBoolean(true);

    /**
     * One client is shared by every query, and its retry and timeout settings are rewritten on
     * each request.
     */
    private AsyncHttpClient asyncHttpClient;

    private IBinder mIBinder = new LocalBinder();
    @Override
    public void onCreate() {
        super.onCreate();
        asyncHttpClient = new AsyncHttpClient();
    }

    /**
     * Start the service
     *
     * @param context
     *              Caller's context
     *
     * @param serviceConnection
     *              Caller's connection object
     * @see AutoDetectOpenHabService.AutoDetectOpenHabServiceConnection
     */
    public static void start(Context context, AutoDetectOpenHabServiceConnection serviceConnection) {
        Log.d(TAG, "start");
        // BIND_AUTO_CREATE creates the service if needed; the connection hears back later through
        // onServiceConnected.
        context.bindService(new Intent(context,AutoDetectOpenHabService.class ),serviceConnection , Context.BIND_AUTO_CREATE);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return mIBinder;
    }

    /**
     * Stop the service
     *
     * @param context
     *              Caller's context
     *
     * @param serviceConnection
     *              Caller's connection object
     *
     * @see AutoDetectOpenHabService.AutoDetectOpenHabServiceConnection
     */
    public static void stop(Context context, AutoDetectOpenHabServiceConnection serviceConnection) {
        Log.d(TAG, "stop");
        // Unbinding a connection that was never bound throws IllegalArgumentException, so the
        // bound flag guards the call.
        if (serviceConnection.isBound()) {
            context.unbindService(serviceConnection);
            serviceConnection.mBound = false;
        }
    }


    /**
     * Register receiver to get result when service is found
     *
     * @param context
     *              Caller's context
     *
     * @param caller
     *              receiver wrapping an AmieHubTracker
     * @see AmieHubTracker
     */
    public static void registerReceiver(Context context, AutoDetectOpenHabService.AmieHubTrackerReceiver caller) {
        try {
            context.registerReceiver(caller, new IntentFilter(OPENHAB_LOCATOR));
        } catch (IllegalArgumentException e) {
            // Registration failures are ignored
        }
    }

    /**
     * Unregister receiver
     *
     * @param context
     *              Caller's context
     *
     * @param caller
     *              receiver wrapping an AmieHubTracker
     * @see AmieHubTracker
     */
    public static void unregisterReceiver(Context context, AutoDetectOpenHabService.AmieHubTrackerReceiver caller) {
        try {
            context.unregisterReceiver(caller);
        } catch (IllegalArgumentException e) {
            // This case happens if caller tries to unregister before registration
        }
    }

    /**
     * Find amie hub
     */
    protected void locateAmieHub() {
        Log.d(TAG, "locateAmieHub");
        // isReady is static, so only one lookup runs at a time across all service instances. A
        // call made while a lookup is pending returns without sending any broadcast. Only the HTTP
        // response callbacks set isReady back to true.
        if (!isReady.get()) return;
        isReady.set(false);
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // This is the same key that store() writes and AmieStorage.getAmieHubUrl() reads. A
        // missing or blank value skips straight to the LAN scan.
        String openHabUrl = sharedPreferences.getString("default_openhab_url", null);

        if (StringUtils.isBlank(openHabUrl)) {
            Log.d(TAG, "searchInLocalnetwork : from locateAmieHub");
            searchInLocalNetwork();
        } else {
            Log.d(TAG, "queryForHubId : from locateAmieHub");
            String initialOpenHabIp = AmieUtil.exatractIpAddress(openHabUrl);
            // If this query fails, searchInLocalNetwork() runs next.
            queryForHubId(initialOpenHabIp);
        }
    }

    private void searchInLocalNetwork() {
        Log.d(TAG, "searchInLocalNetwork");
        WifiManager wm = (WifiManager)  getApplicationContext().getSystemService(WIFI_SERVICE);
        String ip = Formatter.formatIpAddress(wm.getConnectionInfo().getIpAddress());
        if (ip.equals("0.0.0.0")) {
            // No request is made, so the lookup guard is freed here.
            isReady.set(true);
            // broadcast to inform
            sendBroadcast("no_wifi", "No Wi-Fi detected. Please connect to a Wi-Fi.");
        } else {
            String openHabIp = AmieUtil.changeHostId(ip);
            queryForHubIdLocal(openHabIp, new Callback() {
                @Override
                public void openHabFound(String localOpenHabUrl, String hubId) {
                    // store() may decline to save, but success is broadcast either way.
                    store(localOpenHabUrl, hubId);
                    // Broadcast success and store the url
                    sendBroadcast(true, hubId);
                }

                @Override
                public void onFailure() {
                    // Broadcast server not found
                    sendBroadcast("server_not_found", "Unable to locate Amie Hub");
                }
            });
        }
    }

    /**
     * Query for hub ID with default / user-entered ip address
     *
     * @param initialOpenHabIp
     *              IP address to query for.
     */
    private void queryForHubId(String initialOpenHabIp) {
        queryForHubId(initialOpenHabIp, new Callback() {
            @Override
            public void openHabFound(String localOpenHabUrl, String hubId) {
                store(localOpenHabUrl, hubId);
                // Broadcast success and store the url
                sendBroadcast(true, hubId);
            }

            @Override
            public void onFailure() {
                // Try scanning on local network
                Log.d(TAG, "searchInLocalnetwork : from queryForHubId");
                searchInLocalNetwork();
            }
        });
    }

    private void sendBroadcast(boolean success, String hubId) {
        // Broadcast hub found
        Intent intent = new Intent(OPENHAB_LOCATOR);
        intent.putExtra(SUCCESS, success);
        intent.putExtra(MESSAGE, "Amie hub detected");
        intent.putExtra(HUB_ID, hubId);
        sendBroadcast(intent);
    }

    private void sendBroadcast(String error, String errorDescription) {
        // Broadcast an error
        Intent intent = new Intent(OPENHAB_LOCATOR);
        intent.putExtra(ERROR, error);
        intent.putExtra(ERROR_DESCRIPTION, errorDescription);
        sendBroadcast(intent);
    }


    /**
     * Saves the URL and hub ID only when hubId equals the logged-in account's hub ID; otherwise
     * preferences stay unchanged. A null account throws NullPointerException, which is caught and
     * logged, so nothing is saved.
     */
    private void store(String openHabUrl, String hubId) {
        AmieAccount account = AmieLoginManager.getInstance().getAmieAccount();
        try {
            if (account.hubId != null && account.hubId.equals(hubId)) {
                Log.d(TAG, "Saving hub ID in preference");
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
                editor.putString("default_openhab_url", openHabUrl);
                editor.putString(getString(R.string.pref_hub_id), hubId);
                editor.apply();
            } else {
                Log.d(TAG, "Received and linked hub id are different...Try in remote mode");
                Log.d(TAG, "Received hub id = " + hubId);
            }
        } catch (NullPointerException e) {
            Log.d(TAG, "Caught exception");
            e.printStackTrace();
        }
    }

    private void queryForHubId(@NonNull String openHabIpAddress, Callback callback) {
        queryForHubId(0, openHabIpAddress, callback);
    }

    // Use this to find hub on local wifi network. Retries are disabled.
    private void queryForHubIdLocal(@NonNull String openHabIpAddress, Callback callback) {
        queryForHubId(0, openHabIpAddress, callback);
    }

    /**
     * Queries <ip>/hubData/getHubId with a 5000 ms timeout, and both callers pass maxRetries 0. On
     * success the URL handed on is addSchema(ip) plus ":8080", not the URL that was queried.
     */
    private void queryForHubId(int maxRetries, @NonNull final String openHabIpAddress, final Callback callback) {
        Log.d(TAG, "queryForHubId");
        String hubDataUrl = AmieUtil.addSchema(openHabIpAddress) + "/hubData/getHubId";
        // 0 ms pause between retries.
        asyncHttpClient.setMaxRetriesAndTimeout(maxRetries, 0);
        asyncHttpClient.setTimeout(5000);
        asyncHttpClient.get(hubDataUrl, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
                // Released before the callback runs, so the lookup guard is freed whether parsing
                // succeeds or not.
                isReady.set(true);
                Log.d(TAG, "Got hub id");
                String openHabUrl;
                try {
                    // The JSON body follows a 4-character prefix
                    String response = new String(bytes, "UTF-8");
                    JSONObject jsonObject = new JSONObject(response.substring(4));
                    String hubId = jsonObject.getString("hubid");
                    openHabUrl = String.format("%s:8080", AmieUtil.addSchema(openHabIpAddress));

                    callback.openHabFound(openHabUrl, hubId);
                } catch (UnsupportedEncodingException | JSONException | StringIndexOutOfBoundsException e) {
                    // An unreadable body counts as hub not found; on the saved-URL path this
                    // starts the LAN scan.
                    callback.onFailure();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                isReady.set(true);
                callback.onFailure();
            }
        });
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The service is started through bindService in start(), not startService.
        return START_STICKY_COMPATIBILITY;
    }

    public interface Callback {
        void openHabFound(String openHabUrl, String hubId);
        void onFailure();
    }

    // Class for interacting with the main interface of the service.
    public class LocalBinder extends Binder {
        /**
         * The cast in onServiceConnected works only when the client runs in the same process as
         * the service.
         */
        AutoDetectOpenHabService getService() {
            // Return this instance of LocalService so clients can call public methods
            return AutoDetectOpenHabService.this;
        }
    }

    /**
     * Binding is asynchronous, so callService() returns false until onServiceConnected has run.
     */
    public static class AutoDetectOpenHabServiceConnection implements ServiceConnection {
        private final static String TAG = "AutoDetectOpenHabService$AutoDetectOpenHabServiceConnection";
        private AutoDetectOpenHabService mService;
        private boolean mBound = false;
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // We've bound to LocalService, cast the IBinder and get LocalService instance
            LocalBinder binder = (LocalBinder) service;
            mService = binder.getService();
            mBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mBound = false;
        }

        /**
         * Returns true once a lookup was requested, even when a pending lookup made the service
         * skip it.
         */
        public boolean callService() {
            if (mBound) {
                // Call a method from the LocalService.
                // However, if this call were something that might hang, then this request should
                // occur in a separate thread to avoid slowing down the activity performance.
                Log.d(TAG, "Service bound");
                mService.locateAmieHub();
                return true;
            } else {
                Log.d(TAG, "Service not bound");
                return false;
            }
        }

        public boolean isBound() {
            return mBound;
        }
    }

    /**
     * Turns OPENHAB_LOCATOR broadcasts into AmieHubTracker callbacks.
     */
    public static class AmieHubTrackerReceiver extends BroadcastReceiver {
        private final AmieHubTracker amieHubTracker;

        public AmieHubTrackerReceiver(AmieHubTracker amieHubTracker) {
            this.amieHubTracker = amieHubTracker;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Error broadcasts have no SUCCESS extra, so this reads false and routes them to
            // onAmieHubUnAvailable.
            boolean success = intent.getBooleanExtra(AutoDetectOpenHabService.SUCCESS, false);
            if (success) {
                amieHubTracker.onAmieHubAvailable(intent.getStringExtra(AutoDetectOpenHabService.MESSAGE),
                        intent.getStringExtra(AutoDetectOpenHabService.HUB_ID));
            } else {
                amieHubTracker.onAmieHubUnAvailable(intent.getStringExtra(AutoDetectOpenHabService.ERROR_DESCRIPTION));
            }
        }
    }
}
