/*
 * Binds to AmiePubSubService and listens for its broadcasts on the ASW_PUB_SUB action, turning
 * each broadcast into a call on one AmiePubSubServiceConnectorCallback. The broadcast's IntentType
 * extra picks the branch, and a second extra picks the exact event. Connection broadcasts keep the
 * mqttConnected flag, which the publish and subscribe methods check before they use the bound
 * service. If clearCredentials or mqttConnect is called before binding completes, the request is
 * held in a pending flag. onServiceConnected then replays it, logout first and MQTT connect
 * second, before it reports onConnect. connect sets up the binding and the receiver, and
 * disConnect removes both, so the two calls come in pairs.
 */
package com.calrarex.amie.aws;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import com.amazonaws.mobileconnectors.iot.AWSIotMqttClientStatusCallback;
import com.calrarex.amie.sdk.AmieAccount;

public class AmiePubSubServiceConnector {

    /**
     * Log tag used by every Log.d call in this class.
     */
    String TAG = AmiePubSubServiceConnector.class.getSimpleName();

    /**
     * Only a Connection broadcast whose status matches the Connected ordinal sets this to true.
     * Statuses other than Connected and ConnectionLost set it to false. A ConnectionLost broadcast
     * leaves it as it was.
     */
    public boolean mqttConnected = false;

    /**
     * Remember requests made before the service was bound. onServiceConnected replays them as
     * logOut and mqttConnect.
     */
    private boolean pendingMqttConnection = false;
    private boolean pendingLogOut = false;

    /**
     * May be null, so every callback call below is guarded by a null check.
     */
    AmiePubSubServiceConnectorCallback connectorCallback;

    public AmiePubSubServiceConnector(AmiePubSubServiceConnectorCallback connectorCallback) {
        this.connectorCallback = connectorCallback;
    }

    /**
     * Receive broadcast from service.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Intents with another action, or with no IntentType extra, are ignored without any
            // callback.
            if ("com.calrarex.amie.ASW_PUB_SUB".equals(intent.getAction())) {
                String intentType;
                intentType = intent.getStringExtra("IntentType");
                if (intentType == null) {
                    return;
                }

                // IntentType values not listed here fall out of the switch with no effect.
                switch (intentType) {
                    case "PubSub": {
                        String pubSubAction = intent.getStringExtra("PubSubAction");
                        if (pubSubAction == null) {
                            break;
                        }
                        // A missing or unknown PubSubAction is dropped silently.
                        switch (pubSubAction) {
                            case "PubSubPublishSuccess":
                                if (connectorCallback != null) {
                                    connectorCallback.onPublishSuccess();
                                }

                                break;

                            case "PubSubPublishFailure":
                                if (connectorCallback != null) {
                                    connectorCallback.onPublishFailure();
                                }

                                break;

                            case "PubSubSubscribe":
                                if (connectorCallback != null) {
                                    connectorCallback.onSubscribe();
                                }

                                break;

                            case "sitemapPublishSuccess":
                                if (connectorCallback != null) {
                                    // The log line is written only when a callback is present,
                                    // because it sits inside the null check.
                                    Log.d(TAG, "get Sitemap publish success");
                                    connectorCallback.onSitemapPublishSuccess();
                                }
                                break;


                        }
                        break;
                    }

                    case "LoadSitemap": {
                        String sitemapLoading = intent.getStringExtra("sitemapLoading");
                        if (sitemapLoading == null) {
                            break;
                        }
                        // Only the failure value leads to a callback; any other sitemapLoading
                        // value is ignored.
                        switch (sitemapLoading) {
                            case "sitemapLoadingFailure":
                                if (connectorCallback != null) {
                                    connectorCallback.loadSiteMapError();
                                }
                                break;
                        }
                        break;
                    }

                    case "UpdateCheck": {
                        String updateStatus = intent.getStringExtra("UpdateStatus");
                        // updateInfo is read before the status is checked and passed on unchanged,
                        // so callbacks may receive null.
                        String updateInfo = intent.getStringExtra("UpdateInfo");
                        if (updateStatus == null) {
                            break;
                        }
                        switch (updateStatus) {
                            case "UpdateAvailable":
                                if (connectorCallback != null) {
                                    connectorCallback.updateAvailable(updateInfo);
                                }
                                break;
                            case "NoUpdateAvailable":
                                if (connectorCallback != null) {
                                    connectorCallback.onNoUpdateAvailable(updateInfo);
                                }
                                break;
                        }
                        break;
                    }

                    case "hubNotUpdated": {
                        if (connectorCallback != null) {
                            connectorCallback.hubNotUpdated();
                        }

                        break;
                    }

                    case "SubscriptionReceived": {
                        if (connectorCallback != null) {
                            connectorCallback.onSubscriptionMessageReceived();
                        }
                        break;
                    }

                    case "Error": {
                        if (connectorCallback != null) {
                            connectorCallback.onOnHubLinkedError();
                        }
                        break;
                    }

                    case "Connection":
                        // The status arrives as an enum ordinal. The default of -10 matches no
                        // ordinal, because ordinals are never negative. A broadcast without the
                        // extra therefore reaches the last branch and clears the flag.
                        int connectionStatus = intent.getIntExtra("ConnectionStatus", -10);
                        Log.d(TAG, "Received mqtt status changed broadcast");
                        if (connectionStatus == AWSIotMqttClientStatusCallback.AWSIotMqttClientStatus.Connected.ordinal()) {
                            mqttConnected = true;
                            Log.d(TAG, "Changing connection status flag to 'true'");
                            if (connectorCallback != null) {
                                Log.d(TAG, "onMqttConnect callback");
                                connectorCallback.onMqttConnect();
                            }

                        } else if (connectionStatus == AWSIotMqttClientStatusCallback.AWSIotMqttClientStatus.ConnectionLost.ordinal()) {
                            // Here the callback is told the connection was lost, but mqttConnected
                            // keeps its previous value.
                            Log.d(TAG, "Mqtt connection status: Connetion lost");
                            if (connectorCallback != null) {
                                connectorCallback.onMqttConnectionLost();
                            }
                        } else {
                            // This covers any other status, including the missing-extra default.
                            // The flag is cleared and no callback is made.
                            Log.d(TAG, "Mqtt not connected");
                            mqttConnected = false;

                        }
                        break;

                }
            }

        }
    };

    /**
     * bindService with BIND_AUTO_CREATE starts the service if needed. The binder arrives later
     * through mConnection, so mService is still null when this method returns.
     */
    public void connect(Context context) {
        Intent intent = new Intent(context, AmiePubSubService.class);
        context.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);

        // Register receiver for broadcasts
        IntentFilter filter = new IntentFilter("com.calrarex.amie.ASW_PUB_SUB");
        // From Android 13 an export flag must be given. RECEIVER_NOT_EXPORTED keeps broadcasts
        // from other apps out of this receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(broadcastReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(broadcastReceiver, filter);
        }

    }

    /**
     * Defines callbacks for service binding, passed to bindService().
     */
    private ServiceConnection mConnection = new ServiceConnection() {

        // mService is assigned before the replays. Because of that, clearCredentials and
        // mqttConnect take their bound path and reset their pending flags instead of setting them
        // again.
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // Bound to AmiePubSubService, cast the IBinder and get the service instance
            AmiePubSubService.LocalBinder binder = (AmiePubSubService.LocalBinder) service;
            mService = binder.getService();
            if (pendingLogOut) {
                clearCredentials();
            }
            if (pendingMqttConnection) {
                mqttConnect();
            }
            if (connectorCallback != null) {
                connectorCallback.onConnect();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Once mService is null, later clearCredentials and mqttConnect calls go back to
            // recording pending requests. mqttConnected is not changed here.
            mService = null;
            if (connectorCallback != null) {
                connectorCallback.onDisConnect();
            }
        }
    };

    /**
     * If MQTT is already connected, the callback gets onSubscribe instead of a reconnect.
     * Otherwise the service is asked to connect, and the result comes back later as a Connection
     * broadcast.
     */
    public void mqttConnect() {

        Log.d(TAG, "with mqttConnect");

        if(!mqttConnected) {
            Log.d(TAG, "Mqtt not connected...trying to connect");
            if (mService != null) {
                mService.mqttConnect();
                pendingMqttConnection = false;
            }else{
                Log.d(TAG, "null service");
                pendingMqttConnection = true;
            }
        }else{
            Log.d(TAG, "Mqtt Already connected");
            if (connectorCallback != null) {
                connectorCallback.onSubscribe();
            }

        }



    }

    /**
     * Logs out at once when bound. Otherwise it sets the pending flag, which binding turns into the
     * logout.
     */
    public void clearCredentials(){
        if(mService != null) {
            mService.logOut();
            // The flag is cleared so that a later onServiceConnected does not log out a second
            // time.
            pendingLogOut = false;

        }else{
            pendingLogOut = true;
        }
    }

    /**
     * Null until onServiceConnected runs, and set back to null by onServiceDisconnected.
     */
    private AmiePubSubService mService;

    /**
     * Call this only after connect, because it unbinds mConnection and unregisters the receiver
     * that connect registered.
     */
    public void disConnect(Context context) {
        // Unbind from service
        context.unbindService(mConnection);
        context.unregisterReceiver(broadcastReceiver);
    }

    /**
     * When MQTT is not connected, this only starts a connection. The sitemap request itself is not
     * stored, so the caller has to request it again after connecting.
     */
    public void publishGetSiteMap(AmieAccount selectedAmie) {
        if(mqttConnected){
            mService.publishGetSiteMap(selectedAmie);
        }else{
            mqttConnect();
        }
    }

    /**
     * Without an MQTT connection the command is dropped and only a log line is written.
     */
    public void publishCommand(AmieAccount selectedAmieAccount, String device, String value) {

        if(mqttConnected){
            Log.d(TAG, "Has mqtt connection");
            mService.publishCommand(selectedAmieAccount,device, value);
        }else{

            Log.d(TAG, "No MQTT connection");

        }
    }

    /**
     * Does nothing at all while mqttConnected is false.
     */
    public void subscribe(AmieAccount selectedAmie) {
        if (mqttConnected) {

            Log.d(TAG, "Mqtt connected and subscribing topic");
            mService.subscribe(selectedAmie);
        }
    }


    public void unSubscribe() {
        // Checks only that the service is bound, not the MQTT flag.
        if (mService != null) mService.unSubscribe();
    }

    /**
     * The update check is sent only while connected; otherwise it is dropped with a log line.
     */
    public void publishCheckUpdate(AmieAccount selectedAmie) {
        if (mqttConnected) {
            mService.publishCheckUpdate(selectedAmie);
        }else{
            Log.d(TAG, "No mqtt connection");
        }
    }

    /**
     * The install request is sent only while connected; otherwise it is dropped with a log line.
     */
    public void publishInstallUpdate(AmieAccount selectedAmie) {
        if (mqttConnected) {
            mService.publishInstallUpdate(selectedAmie);
        }else{
            Log.d(TAG, "mqtt conn not available to publish install");
        }

    }

}
