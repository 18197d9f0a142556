/*
 * Polls the hub's /hubData/checkAws endpoint once a minute while the app is in local mode, and
 * stores whether AWS is connected as a boolean preference. A caller binds through start with an
 * AmieCheckAwsServiceConnection and then calls callService. That runs makeCall, which checks the
 * connection mode, compares the signed-in account's hub id with the stored one, reads the saved
 * hub URL and issues an async GET. Each outcome writes the preference and, through repeatCall,
 * posts the next makeCall 60 seconds later on the handler created in onCreate. The loop ends when
 * any of those checks fails, which clears the shared isRunning flag. stop unbinds and marks the
 * connection unbound.
 */
package com.calrarex.amie.service;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.amazonaws.util.StringUtils;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;
import com.calrarex.amie.R;
import com.calrarex.amie.sdk.AmieAccount;
import com.calrarex.amie.sdk.AmieLoginManager;
import com.calrarex.amie.store.AmieStorage;
import com.calrarex.amie.util.AmieUtil;

import cz.msebera.android.httpclient.Header;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public class AmieCheckAwsService extends Service {

    public static final String AMIE_AWS_STATUS = "com.calrarex.habdroid.AMIE_AWS_STATUS";
    public static final String MESSAGE = "MESSAGE";

    /**
     * Static, so every connection shares it. callService sets it; the loop's end,
     * onServiceDisconnected and onDestroy clear it. While it is set, further callService calls
     * start no new loop.
     */
    private static AtomicBoolean isRunning = new AtomicBoolean(false);
    private static final String IP_ADDRESS = "ip_address";
    private static final String ERROR_DESCRIPTION = "ERROR_DESCRIPTION";
    private static final String ERROR = "ERROR";
    private static final String SUCCESS = "SUCCESS";

    private static final String TAG = AmieCheckAwsService.class.getCanonicalName();

    /**
     * One binder per service instance, returned from onBind so bound clients can reach this object
     * through LocalBinder.getService.
     */
    private IBinder mIBinder = new LocalBinder();

    public AmieCheckAwsService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // With no Looper argument the Handler attaches to the thread running onCreate, which is
        // the main thread for a service, so every delayed makeCall runs there.
        handler = new Handler();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return mIBinder;
    }

    /**
     * Unbinds only when the connection reports bound. Any exception from unbindService is
     * swallowed, and mBound is cleared either way. An explicit unbind does not trigger
     * onServiceDisconnected, so isRunning is cleared here only if the service is then destroyed.
     */
    static public void stop(Context appContext, AmieCheckAwsServiceConnection connection) {
        if(connection.isBound()){
            try {
                appContext.unbindService(connection);
            } catch (Exception e) {
            }
            connection.mBound = false;
        }
    }

    /**
     * BIND_AUTO_CREATE creates the service if needed. onServiceConnected fills the connection
     * later and asynchronously, so a callService made before then only logs.
     */
    static public void start(Context appContext, AmieCheckAwsServiceConnection connection) {
        appContext.bindService(new Intent(appContext, AmieCheckAwsService.class), connection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This matters only if the service is also launched with startService; start binds
        // instead.
        return Service.START_STICKY_COMPATIBILITY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Ends the polling loop with the service; a later callService starts a new one.
        handler.removeCallbacksAndMessages(null);
        isRunning.set(false);
    }

    /**
     * Called by the Service Connection if the service is bound to the caller.
     */
    protected void checkAwsStatus() {
        // Runs one makeCall; from then on the loop keeps itself going through repeatCall.
        makeCall();
    }

    private void makeCall() {
        Log.d(TAG, "makeCall");
        // The mode is read again on every pass, so switching to remote ends the loop at the next
        // cycle.
        String connectionMode = AmieStorage.getInstance(getApplicationContext()).getConnectionMode();

        // No check in remote or unknown mode. Returning here ends the polling loop and clears
        // isRunning, so a later callService starts it again.
        if (StringUtils.isBlank(connectionMode) || connectionMode.equals(AmieCheckUpdateService.CONNECTION_REMOTE)) {
            isRunning.set(false);
            return;
        }

        // Polling needs a signed-in account whose hubId equals the locally stored hub id. For
        // example, account hubId "A" with stored "B" returns here, clears isRunning and leaves the
        // preference untouched.
        AmieAccount account = AmieLoginManager.getInstance().getAmieAccount();
        String amieHubId = AmieStorage.getInstance(this).getAmieHubId();

        if (account == null || StringUtils.isBlank(account.hubId)) {
            isRunning.set(false);
            return;
        }

        if(StringUtils.isBlank(amieHubId) || !account.hubId.equals(amieHubId)) {
            isRunning.set(false);
            return;
        }

        // An empty default_openhab_url means no hub address is known. That case is recorded as AWS
        // unavailable and retried in a minute. Otherwise the host taken from the URL by
        // AmieUtil.exatractIpAddress is queried.
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        String openHabUrl = defaultSharedPreferences.getString("default_openhab_url", "");
        if(!openHabUrl.isEmpty()){
            String ipAddress = AmieUtil.exatractIpAddress(openHabUrl);
            checkAwsStatus(ipAddress);
        } else {
            sendBroadcastError();
            repeatCall();
        }
    }

    /**
     * The mode is checked again before scheduling, so remote mode also ends the loop here. Each
     * makeCall leads to at most one repeatCall, so at most one delayed call is pending per loop;
     * 60000 ms is one minute.
     */
    private void repeatCall() {
        String connectionMode = AmieStorage.getInstance(getApplicationContext()).getConnectionMode();
        if (StringUtils.isBlank(connectionMode) || connectionMode.equals(AmieCheckUpdateService.CONNECTION_REMOTE)) {
            isRunning.set(false);
            return;
        } else {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    makeCall();
                }
            }, 60000);
        }
    }

    /**
     * Set in onCreate. onDestroy drops its pending makeCall through
     * removeCallbacksAndMessages(null).
     */
    private Handler handler;

    private void checkAwsStatus(String ipAddress) {
        // Every outcome calls repeatCall, so the loop continues whatever the result. Only
        // onAwsAvailable stores true.
        checkAwsStatus(ipAddress, new Callback() {
            @Override
            public void onAwsAvailable() {
                sendBroadcast();
                repeatCall();
            }

            @Override
            public void onAwsNotAvailable() {
                sendBroadcastError();
                repeatCall();
            }

            @Override
            public void onFailure() {
                sendBroadcastError();
                repeatCall();
            }
        });
    }

    /**
     * Writes under the key from R.string.pref_aws_status in the default preferences. apply updates
     * the in-memory value at once and persists asynchronously.
     */
    private void setAwsStatus(boolean status) {
        final SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        final SharedPreferences.Editor edit = defaultSharedPreferences.edit();
        edit.putBoolean(getApplicationContext().getString(R.string.pref_aws_status), status);
        edit.apply();
    }

    /**
     * Despite the name, this and sendBroadcastError only write the preference. Anything that
     * reacts to AWS status must read that preference.
     */
    private void sendBroadcast() {
        setAwsStatus(true);
    }

    private void sendBroadcastError() {
        setAwsStatus(false);
    }

    /**
     * A one-shot check usable with any Callback. It builds a new client per call with no retries
     * and a 1000 ms timeout, so a slow hub counts as a failure.
     */
    public void checkAwsStatus(@NonNull String ipAddress, final Callback callback) {
        AsyncHttpClient client = new AsyncHttpClient();
        client.setMaxRetriesAndTimeout(0, 1000);

        client.get(AmieUtil.addSchema(ipAddress) + "/hubData/checkAws",
                new TextHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, String response) {
                        try {
                            // The body must carry four characters ahead of the JSON object; they
                            // are dropped before parsing, and a shorter body is a failure.
                            JSONObject json = new JSONObject(response.substring(4));
                            Log.d(TAG, json.toString(2));
                            // getBoolean throws JSONException when the key is missing or not a
                            // boolean or "true"/"false" string, and that leads to onFailure.
                            boolean awsConnected = json.getBoolean("awsConnected");
                            if (awsConnected) {
                                callback.onAwsAvailable();
                            } else {
                                callback.onAwsNotAvailable();
                            }
                        } catch (JSONException | StringIndexOutOfBoundsException ex) {
                            callback.onFailure();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
                        // Non-2xx responses, timeouts and connection errors all arrive here.
                        callback.onFailure();
                    }
                });
    }


    /**
     * For each check, checkAwsStatus(String, Callback) calls exactly one of these methods.
     */
    public interface Callback {
        void onAwsAvailable();
        void onAwsNotAvailable();
        void onFailure();
    }

    /**
     * Binder class
     */
    public class LocalBinder extends Binder {
        /**
         * Returns the enclosing instance directly, so it works only for clients in the same
         * process. It is package-private, so only this package can call it.
         */
        AmieCheckAwsService getService() {
            return AmieCheckAwsService.this;
        }
    }

    /**
     * Holds per-caller state, mBound and mService. isRunning belongs to the outer class, so every
     * connection shares it.
     */
    public static class AmieCheckAwsServiceConnection implements ServiceConnection {
        private static final String TAG = AmieCheckAwsServiceConnection.class.getSimpleName();
        private boolean mBound = false;
        private AmieCheckAwsService mService;

        public AmieCheckAwsServiceConnection() {
        }

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The cast assumes the binder came from this service's onBind in the same process.
            LocalBinder binder = (LocalBinder) service;
            mService = binder.getService();
            mBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Android calls this when the service's process is lost, not on unbindService.
            // Clearing isRunning lets a later callService start a fresh loop.
            mBound = false;
            isRunning.set(false);
        }

        /**
         * Starts one polling loop; later calls return early while it runs.
         */
        public void callService() {
            // While unbound it only logs, so call start and wait for onServiceConnected first.
            if (mBound) {
                if (isRunning.get()) {
                    return;
                }
                isRunning.set(true);
                mService.checkAwsStatus();
            } else
                Log.d(TAG, "Service not bound");
        }

        /**
         * Reports only this connection's own flag, which stop checks before unbinding.
         */
        boolean isBound() {
            return mBound;
        }
    }
}
