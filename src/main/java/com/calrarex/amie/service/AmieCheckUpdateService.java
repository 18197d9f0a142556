/*
 * Runs one update check per start on the IntentService worker thread. In local mode it finds the
 * hub address, from the saved URL or else from the phone's Wi-Fi IP. It then sends a blocking GET
 * to /hubData/checkUpdate and reports the result as a broadcast. An update or no update goes out
 * under AMIE_UPDATE with a SUCCESS flag, and an HTTP failure goes out under UPDATE_CHECK_ERROR
 * with the status code. AmieUpdateTrackerReceiver, registered for both actions by
 * registerReceiver, turns those broadcasts into AmieUpdateTracker calls. Remote mode does nothing.
 */
package com.calrarex.amie.service;

import android.app.ActivityManager;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.text.format.Formatter;
import android.util.Log;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.SyncHttpClient;
import com.calrarex.amie.store.AmieStorage;
import com.calrarex.amie.util.AmieUtil;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class AmieCheckUpdateService extends IntentService {
    //actions
    public static final String AMIE_UPDATE = "com.calrarex.habdroid.AMIE_UPDATE";
    //extras
    public static final String MESSAGE = "MESSAGE";
    private static final String SUCCESS = "SUCCESS";
    private static final String ERROR = "ERROR";
    private static final String ERROR_DESCRIPTION = "ERROR_DESCRIPTION";
    /**
     * Only success broadcasts carry this extra, so the receiver reads it only in that branch.
     */
    private static final String IP_ADDRESS = "ip_address";
    /*
        Connection modes.
     */
    public static final String CONNECTION_LOCAL = "ConnectionTypeLocal";
    /**
     * Compared with AmieStorage's connection mode here and in AmieCheckAwsService, where it ends
     * the polling loop.
     */
    public static final String CONNECTION_REMOTE = "ConnectionTypeRemote";
    /**
     * An action string, not an extra key. Only receivers registered through registerReceiver here
     * listen for it.
     */
    private static final String UPDATE_CHECK_ERROR = "updateCheckError";
    //logger tag
    private static final String TAG = AmieCheckUpdateService.class.getCanonicalName();

    public AmieCheckUpdateService() {
        // TAG, the canonical class name, names the worker thread.
        super(TAG);
    }

    static public void stop(Context appContext) {
        Intent action = new Intent(appContext, AmieCheckUpdateService.class);
        appContext.stopService(action);
    }

    /**
     * TAG is the fully qualified class name, so it matches getClassName of a running instance. An
     * IntentService stops itself after its work, so this check blocks a new launch only while a
     * check is in progress.
     */
    static public void start(Context appContext) {
        // If service is already running, do nothing
        ActivityManager manager = (ActivityManager) appContext.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (TAG.equals(service.service.getClassName())) {
                return;
            }
        }

        // Starts Service
        Intent action = new Intent(appContext, AmieCheckUpdateService.class);
        appContext.startService(action);
    }

    /*
     * Registers BroadcastReceiver to track update check results.
     */
    static public void registerReceiver(Context appContext,
                                        AmieUpdateTrackerReceiver amieUpdateTrackerReceiver) {
        // Registers the receiver for both actions. If the first call throws
        // IllegalArgumentException, the second is skipped, because both calls share one try block.
        try {
            appContext
                    .registerReceiver(
                            amieUpdateTrackerReceiver,
                            new IntentFilter(
                                    AmieCheckUpdateService.AMIE_UPDATE));
            appContext
                    .registerReceiver(
                            amieUpdateTrackerReceiver,
                            new IntentFilter(
                                    AmieCheckUpdateService.UPDATE_CHECK_ERROR));
        } catch (IllegalArgumentException ex) {
            // Receiver already registered
        }
    }

    /*
     * Unregisters BroadcastReceiver
     */
    static public void unregisterReceiver(Context appContext,
                                          AmieUpdateTrackerReceiver amieUpdateTrackerReceiver) {
        try {
            // A single unregister removes the receiver from every filter it was registered with.
            appContext.unregisterReceiver(amieUpdateTrackerReceiver);
        } catch (IllegalArgumentException ex) {
            // Receiver not registered
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d(TAG, "OnHandleIntent");
        // Only local mode runs a check. Remote mode and other values finish the intent with
        // nothing broadcast.
        String connectionMode = AmieStorage.getInstance(this).getConnectionMode();
        switch (connectionMode) {
            case CONNECTION_LOCAL: {
                updateCheckInLocal();
                break;
            }
            case CONNECTION_REMOTE: {
                break;
            }
            default: {
                Log.d(TAG, "Connection mode empty");
                break;
            }
        }
    }

    private void updateCheckInLocal() {
        Log.d(TAG, "Connection mode Local");
        // The saved hub URL wins; the Wi-Fi address is used only when no URL is stored.
        String address = PreferenceManager.getDefaultSharedPreferences(this).getString("default_openhab_url", "");
        if(address.isEmpty()){
            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            int ip = wifiInfo.getIpAddress();
            String ipAddress = Formatter.formatIpAddress(ip);
            if (ipAddress.equals("0.0.0.0")) {
                // This travels as a success broadcast. The receiver calls onAmieUpdateAvailable
                // with "no_wifi" as updateInfo and the prompt text in the ipAddress argument.
                sendBroadcast("no_wifi", "No Wi-Fi detected. Please connect to a Wi-Fi.");
            } else {
                // The phone's own address passes through AmieUtil.changeHostId before the hub is
                // queried.
                String ipHubAddress = AmieUtil.changeHostId(ipAddress);
                queryForUpdate(ipHubAddress);
            }
        } else {
            queryForUpdate(AmieUtil.exatractIpAddress(address));
        }
    }

    private void queryForUpdate(String ipAddress) {
        // Maps results to broadcasts. An update gives AMIE_UPDATE with SUCCESS true, info and
        // address. No update gives SUCCESS false and the reason. A failure gives
        // UPDATE_CHECK_ERROR with the status code.
        queryForUpdate(ipAddress, new Callback() {

            @Override
            public void onUpdateAvailable(String reason, String ipAddress) {
                sendBroadcast(reason, ipAddress);
            }

            @Override
            public void onNoUpdateAvailable(String reason, String ipAddress) {
                sendNoUpdateBroadCast(reason);
            }

            @Override
            public void onFailure(int updateCheckError) {
                sendBroadcastError(updateCheckError);
            }
        });
    }

    /**
     * This overloads Context.sendBroadcast(Intent) by argument count. The intent is implicit, so
     * any receiver registered for AMIE_UPDATE gets it.
     */
    private void sendBroadcast(String message, String ipAddress) {
        Intent action = new Intent(AMIE_UPDATE);
        action.putExtra(SUCCESS, true);
        action.putExtra(MESSAGE, message);
        action.putExtra(IP_ADDRESS, ipAddress);
        sendBroadcast(action);
    }

    /**
     * No IP_ADDRESS extra is added; the receiver does not read one on this path.
     */
    private void sendNoUpdateBroadCast(String reason) {
        Intent action = new Intent(AMIE_UPDATE);
        action.putExtra(SUCCESS, false);
        action.putExtra(MESSAGE, reason);
        sendBroadcast(action);
    }

    /**
     * The status code goes into the ERROR extra, which the receiver reads with a default of 0.
     */
    private void sendBroadcastError(int updateCheckError) {
        Intent action = new Intent(UPDATE_CHECK_ERROR);
        action.putExtra(ERROR, updateCheckError);
        sendBroadcast(action);
    }

    /**
     * SyncHttpClient blocks the calling thread, so the callback has fired before this returns.
     * That lets onHandleIntent finish only after its broadcast is sent. The client makes no
     * retries and uses a 1000 ms timeout.
     */
    public static void queryForUpdate(@NonNull final String ipAddress, final Callback callback) {
        Log.d("check update", AmieUtil.addSchema(ipAddress) + "/hubData/checkUpdate");
        SyncHttpClient client = new SyncHttpClient();
        client.setMaxRetriesAndTimeout(0, 1000);
        client.get(AmieUtil.addSchema(ipAddress) + "/hubData/checkUpdate", new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    // The body is decoded as UTF-8, and its first four characters are dropped
                    // before parsing.
                    JSONObject json = new JSONObject(new String(responseBody, "UTF-8").substring(4));
                    boolean updateAvailable = json.getBoolean("updateAvailable");
                    if (updateAvailable) {
                        String updateInfo = json.getString("updateInfo");
                        callback.onUpdateAvailable(updateInfo, ipAddress);
                    } else {
                        // updateInfo is required in both branches. If it is missing, getString
                        // throws JSONException, which the catch below handles.
                        callback.onNoUpdateAvailable(json.getString("updateInfo"), ipAddress);
                    }
                } catch (UnsupportedEncodingException | JSONException e) {
                    e.printStackTrace();
                    // Parse failures are reported as "no update" rather than as a failure. For
                    // example, the body "abcd{}" parses to an empty object, getBoolean throws, and
                    // this fixed message is sent.
                    callback.onNoUpdateAvailable("Already in the latest version", ipAddress);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Log.d(TAG, "ON UPDATE CHECK FAILURE");
                // The HTTP status code becomes the error value broadcast under UPDATE_CHECK_ERROR.
                callback.onFailure(statusCode);
            }
        });
    }

    /*
     * Broadcast receiver for {@link AmieCheckUpdateService}
     * notifications
     */
    public static class AmieUpdateTrackerReceiver extends BroadcastReceiver {
        /**
         * Set once at construction; every broadcast this receiver gets is forwarded to it.
         */
        private final AmieUpdateTracker amieUpdateTracker;

        public AmieUpdateTrackerReceiver(AmieUpdateTracker amieUpdateTracker) {
            this.amieUpdateTracker = amieUpdateTracker;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "onReceive");
            if (intent.getAction().equals(AMIE_UPDATE)) {
                // SUCCESS defaults to false, so an AMIE_UPDATE broadcast without the extra counts
                // as no update.
                if (intent.getBooleanExtra(SUCCESS, false)) {
                    Log.d(TAG, "amie_update");
                    final String updateInfo = intent.getStringExtra(MESSAGE);
                    final String ipAddress = intent.getStringExtra(IP_ADDRESS);
                    amieUpdateTracker.onAmieUpdateAvailable(updateInfo, ipAddress);
                } else {
                    amieUpdateTracker.onAmieUpdateNotAvailable(intent.getStringExtra(MESSAGE));
                }
            } else if (intent.getAction().equals(UPDATE_CHECK_ERROR)) {
                Log.d(TAG, "UPDATE CHECK ERROR");
                // 0 is what the tracker gets when the ERROR extra is absent.
                amieUpdateTracker.onUpdateCheckFailure(intent.getIntExtra(ERROR, 0));
            }
        }
    }

    /**
     * queryForUpdate calls exactly one of these methods for each response.
     */
    public interface Callback {
        void onUpdateAvailable(String reason, String ipAddress);

        void onNoUpdateAvailable(String message, String ipAddress);

        void onFailure(int statusCode);
    }
}
