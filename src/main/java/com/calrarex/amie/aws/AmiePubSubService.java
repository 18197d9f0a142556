/*
 * Keeps one AWS IoT MQTT connection for the app, publishes requests for a hub to
 * "amie/app/request/<hubId>" and receives its replies on "amie/hub/appFeedback/<hubId>". Clients
 * bind through LocalBinder, call mqttConnect first, then subscribe, then the publish methods, each
 * of which runs its MQTT call on an AsyncTask. Replies arrive in onMessageArrived, which stores
 * the sitemap, its version and the public IP in the default SharedPreferences. Results reach the
 * UI as broadcasts with ACTION and an INTENT_TYPE extra. The static mqttManager and the
 * currentTopic field are shared by all of these paths.
 */
package com.calrarex.amie.aws;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.iot.AWSIotMqttClientStatusCallback;
import com.amazonaws.mobileconnectors.iot.AWSIotMqttManager;
import com.amazonaws.mobileconnectors.iot.AWSIotMqttNewMessageCallback;
import com.amazonaws.mobileconnectors.iot.AWSIotMqttQos;
import com.calrarex.amie.R;
import com.calrarex.amie.sdk.AmieAccount;
import com.calrarex.amie.util.AmieConstants;
import com.calrarex.amie.util.AmieUtil;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The service is itself the message callback: SubscribeAsyncTask passes it to subscribeToTopic, so
 * every message on the subscribed topic runs onMessageArrived.
 */
public class AmiePubSubService extends Service implements AWSIotMqttNewMessageCallback {
    /**
     * Static, so it is shared by every instance in the process and outlives a recreated service;
     * it stays null until mqttConnect runs, and a task that uses it before then throws inside its
     * own try block.
     */
    private static AWSIotMqttManager mqttManager;
    /**
     * Set by mqttConnect, or created by logOut when no connection was made, so clearCredentials
     * always has a provider to act on.
     */
    private CognitoCachingCredentialsProvider credentialsProvider;
    /**
     * Topic of the last subscription; SubscribeAsyncTask compares it to drop the old hub's topic,
     * and unSubscribe does nothing while it is null.
     */
    private String currentTopic = null;
    public static final String TAG = AmiePubSubService.class.getSimpleName();
    private static final String LOG_TAG = AmiePubSubService.class.getCanonicalName();
    /**
     * Every broadcast from this service uses this one action; receivers tell them apart by the
     * INTENT_TYPE extra.
     */
    public static final String ACTION = "com.calrarex.amie.ASW_PUB_SUB";
    public static final String INTENT_TYPE = "IntentType";

    /**
     * Carries status.ordinal(), so a receiver maps it back with
     * AWSIotMqttClientStatus.values()[n]; a reordered enum would change what each number means.
     */
    public static final String CONNECTION_STATUS = "ConnectionStatus";

    public static final String INTENT_TYPE_PUBSUB = "PubSub";
    public static final String INTENT_TYPE_LOAD = "LoadSitemap";
    public static final String INTENT_TYPE_CONNECTION = "Connection";
    public static final String INTENT_TYPE_SUB_RECEIVED = "SubscriptionReceived";
    public static final String INTENT_TYPE_ERROR = "Error";
    public static final String PUBSUB_ACTION = "PubSubAction";
    public static final String PUBSUB_SUBSCRIBE = "PubSubSubscribe";
    public static final String INTENT_TYPE_UPDATE = "UpdateCheck";

    public static final String PUBSUB_PUBLISH_FAILURE = "PubSubPublishFailure";
    public static final String PUBSUB_PUBLISH_SUCCESS = "PubSubPublishSuccess";
    public static final String SITEMAP_PUBLISH_SUCCESS = "sitemapPublishSuccess";
    public static final String SITEMAP_LOADING = "sitemapLoading";
    public static final String SITEMAP_LOADING_FAILURE = "sitemapLoadingFailure";

    public static final String ERROR_NO_HUB_ID_LINKED = "NoHubIdLinked";
    public static final String ERROR_DATA = "ErrorInfo";
    public static final String INTENT_TYPE_UPDATE_INFO = "UpdateInfo";
    public static final String INTENT_TYPE_UPDATE_AVAILABLE = "UpdateAvailable";
    public static final String INTENT_TYPE_NO_UPDATE_AVAILABLE = "NoUpdateAvailable";
    public static final String INTENT_TYPE_UPDATE_STATUS = "UpdateStatus";
    public static final String INTENT_TYPE_HUB_NOT_UPDATED = "hubNotUpdated";

    /**
     * The same binder is returned to every client that binds.
     */
    private final IBinder mBinder = new LocalBinder();

    @Override
    public void onMessageArrived(String topic, byte[] data) {
        // Decoded with the platform default charset.
        String message = new String(data);
        Log.d(LOG_TAG, "Subscription Message: " + message);

        SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(AmiePubSubService.this);
        try {
            JSONObject mJsonObject = new JSONObject(message);
            // The "response" field chooses the branch; if it is missing, getString throws and the
            // outer catch only logs it, and an unknown value matches no branch, so no broadcast is
            // sent in either case.
            if (mJsonObject.getString("response").equals("gs")) {
                // optBoolean gives false when "err" is absent, so a reply without the flag is
                // handled as a sitemap.
                boolean isErrored = mJsonObject.getJSONObject("message").optBoolean("err");  //check for  open Hab connection refused
                if (isErrored) {
                    //connection refused by open Hab
                    Log.d(LOG_TAG, "Openhab refused to connect");
                    // Tells the UI to fall back to the stored sitemap; the preferences are left as
                    // they were.
                    sendLoadStoredSitemapBroadcast();
                } else {
                    Log.d(LOG_TAG, "Got sitemap");
                    // optString gives "" when "sm" is absent, and that empty string is what gets
                    // decompressed.
                    String sitemap = mJsonObject.getJSONObject("message").optString("sm"); //get the sitemap
                    Log.d("Sitemap", sitemap);

                    // optInt gives 0 when "ver" is absent, and 0 is then stored as the version.
                    int versionNumber = mJsonObject.getJSONObject("message").optInt("ver"); //get version number

                    // getString throws when "pIp" is missing, so the sitemap, version and IP are
                    // all left unstored.
                    String  publicIP = mJsonObject.getJSONObject("message").getString("pIp");
                    Log.d("PUblic ip",publicIP);
                    // The whole reply, including "response" and the raw "sm", is stored later with
                    // the decompressed sitemap added under "sitemap"; "ver" is removed so the
                    // version lives only in its own preference.
                    mJsonObject.getJSONObject("message").put("sitemap", AmieUtil.deCompressSitemap(sitemap));
                    mJsonObject.getJSONObject("message").remove("ver"); //remove version number from sitemap

                    //Store the sitemap
                    preference.edit().putString(
                            getString(R.string.pref_sitemap), mJsonObject.toString()).apply();
                    //Store the sitemap version
                    preference.edit().putInt(
                            getString(R.string.pref_version_number), versionNumber).apply();
                    //store the public ip
                    preference.edit().putString(
                            getString(R.string.pub_ip), publicIP).apply();

                    // Sent only after all three apply() calls, which update the in-memory
                    // preferences at once, so a receiver that reads them sees the new values.
                    sendMqttSubscribeMessageBroadcast();
                }

            } else if (mJsonObject.getString("response").equals("gSVal")) {
                Log.d(LOG_TAG, "with get Sitemap values");
                // Read before the values, so a reply without "pIp" updates nothing.
                String pubIP = mJsonObject.getJSONObject("message").getString("pIp");
                Log.d("public ip",pubIP);

                String getSitemapValues = mJsonObject.getJSONObject("message").getString("val");
                Log.d(TAG,getSitemapValues);

                // Values come as "id:value" pairs separated by ';'
                String[] sitemapValueArray;
                // "12:ON;13:OFF" gives updates (12, ON) and (13, OFF). Only the first ':' splits,
                // so "5:12:30" stores id 5, value 12:30 and "5:" an empty value; a pair without
                // a ':' is skipped.
                String[] sitemapValues = getSitemapValues.split(";");
                for (int i = 0; i < sitemapValues.length; i++) {
                    sitemapValueArray = sitemapValues[i].split(":", 2);
                    if (sitemapValueArray.length < 2) continue;
                    AmieUtil.updateSiteMapInPreference(
                            getApplicationContext(), sitemapValueArray[0], sitemapValueArray[1]);
                }
                // The public IP is stored only after every pair has been applied.
                preference.edit().putString(
                        getString(R.string.pub_ip), pubIP).apply();
                // One broadcast for the whole batch, not one per pair.
                sendMqttSubscribeMessageBroadcast();
            } else if (mJsonObject.getString("response").equals("RAF")) {
                // A single item update; both "id" and "val" must be present or nothing changes.
                String itemId = mJsonObject.getJSONObject("message").getString("id");
                String itemValue = mJsonObject.getJSONObject("message").getString("val");

                AmieUtil.updateSiteMapInPreference(getApplicationContext(), itemId, itemValue);
                sendMqttSubscribeMessageBroadcast();

            }else if (mJsonObject.getString("response").equals("checkUpdateRemote")) {
                // This inner catch takes any failure, such as a missing "updateInfo", and reports
                // "no update" with the no_update string resource instead of JSON.
                try{
                    boolean updateAvailable = mJsonObject.getJSONObject("message").getBoolean("updateAvailable");
                    Log.d(LOG_TAG, String.valueOf(updateAvailable));
                    // Read before the branch, so a reply without "updateInfo" falls into the catch
                    // whether or not an update is available.
                    String updateInfo = mJsonObject.getJSONObject("message").getJSONObject("updateInfo").toString();
                    if(updateAvailable) {
                        // Update is available send intent
                        sendUpdateAvailableBroadcast(updateInfo);
                    }else{
                        sendNoUpdateAvailableBroadcast(updateInfo);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    sendNoUpdateAvailableBroadcast(getString(R.string.no_update));
                }
            }
            else if(mJsonObject.getString("response").equals("hubNotUpdated")){
                Log.d("Error condition",mJsonObject.getString("response"));
                // Broadcast only; nothing is stored for this reply.
                sendHubNotUpdatedBroadcast();
            }


        } catch (JSONException e) {
            // Malformed JSON or a missing required field ends here: it is only logged and no
            // broadcast is sent.
            e.printStackTrace();
        }
    }

    /**
     * getService is package-private, so only clients in this package can reach the service
     * instance through the binder.
     */
    public class LocalBinder extends Binder {
        AmiePubSubService getService() {
            return AmiePubSubService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(LOG_TAG, "onCreate");
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Must run before subscribe or any publish, since the tasks use mqttManager; the new manager
     * starts with no subscriptions, so subscribe has to be called again after each connect.
     */
    public void mqttConnect() {
        Log.d(LOG_TAG, "Connecting to mqtt");
        try {

            // MQTT Client. The service owns one connection: end the one this replaces, which
            // would otherwise stay subscribed and handle every reply once more.
            if (mqttManager != null) {
                mqttManager.disconnect();
            }
            // A random client id is used on every connect, so no two connections share an id.
            mqttManager = new AWSIotMqttManager(UUID.randomUUID().toString(), "IOT_ENDPOINT_PLACEHOLDER.iot.us-east-1.amazonaws.com");
            // Set keepalive to 10 seconds.  Will recognize disconnects more quickly but will also send
            // MQTT pings every 10 seconds.
            mqttManager.resetReconnect();
            mqttManager.setKeepAlive(10);
            // The library retries at most three times on its own after a lost connection; after
            // that the status callback reports the loss and reconnecting is left to the next
            // mqttConnect.
            mqttManager.setMaxAutoReconnectAttepts(3);
            // Reconnect delay kept between 1 and 4 seconds.
            mqttManager.setReconnectRetryLimits(1,4);
            // While disconnected, publishes are queued instead of sent, with the queue bounded at
            // 10 messages.
            mqttManager.setOfflinePublishQueueEnabled(true);
            mqttManager.setOfflinePublishQueueBound(10);

            // IAM Credentials
            AmieAuthenticationProvider customCognitoProvider = new AmieAuthenticationProvider(null, "us-east-1:IDENTITY_POOL_ID_PLACEHOLDER", AmieConstants.AWS_AMIE_REGION,getApplicationContext());
            // Caches the Cognito credentials; when they must be renewed,
            // AmieAuthenticationProvider.refresh fetches a token from the server synchronously.
            credentialsProvider = new CognitoCachingCredentialsProvider(this, customCognitoProvider, AmieConstants.AWS_AMIE_REGION);


            // The connection status comes only through this callback, and each change is forwarded
            // as a connection broadcast.
            mqttManager.connect(credentialsProvider, new AWSIotMqttClientStatusCallback() {
                @Override
                public void onStatusChanged(final AWSIotMqttClientStatus status, final Throwable throwable) {
                    Log.d(LOG_TAG, "MQTT status changed: " + status.name());
                    sendMqttConnectionStatusBroadcast(status);
                }
            });

        } catch (final Exception e) {
            // A failure while setting up is only logged; no status broadcast is sent for it.
            e.printStackTrace();
        }

    }


    /**
     * Clears the cached Cognito credentials so the next connect must fetch new ones; the MQTT
     * connection and subscription are left as they are.
     */
    public void logOut() {
        if (credentialsProvider == null) {
            AmieAuthenticationProvider customCognitoProvider = new AmieAuthenticationProvider(null, "us-east-1:IDENTITY_POOL_ID_PLACEHOLDER", AmieConstants.AWS_AMIE_REGION, getApplicationContext());
            credentialsProvider = new CognitoCachingCredentialsProvider(this, customCognitoProvider, AmieConstants.AWS_AMIE_REGION);
        }
        credentialsProvider.clearCredentials();
    }


    private void sendMqttConnectionStatusBroadcast(AWSIotMqttClientStatusCallback.AWSIotMqttClientStatus status) {
        Log.d(TAG, "Sending mqtt status changed broadcast");
        Intent intent = new Intent(ACTION).putExtra(INTENT_TYPE, INTENT_TYPE_CONNECTION)
                .putExtra(CONNECTION_STATUS, status.ordinal());
        sendBroadcast(intent);
    }

    /**
     * Sent after subscribeToTopic returns without throwing.
     */
    private void sendMqttSunbscribeSuccessBroadcast() {
        Intent intent = new Intent(ACTION).putExtra(INTENT_TYPE, INTENT_TYPE_PUBSUB)
                .putExtra(PUBSUB_ACTION, PUBSUB_SUBSCRIBE);
        sendBroadcast(intent);
    }

    private void sendMqttPublishSuccessBroadcast() {
        Intent intent = new Intent(ACTION).putExtra(INTENT_TYPE, INTENT_TYPE_PUBSUB)
                .putExtra(PUBSUB_ACTION, PUBSUB_PUBLISH_SUCCESS);
        sendBroadcast(intent);
    }

    /**
     * Public so other code can make listeners reload the stored sitemap; sent after each handled
     * "gs", "gSVal" and "RAF" reply.
     */
    public void sendMqttSubscribeMessageBroadcast() {
        Intent intent = new Intent(ACTION).putExtra(INTENT_TYPE, INTENT_TYPE_SUB_RECEIVED);
        sendBroadcast(intent);
    }

    /**
     * Sent by subscribe, publishGetSiteMap and publishCommand when the account has no hub id.
     */
    private void sendNoHubIdLinkedErrorBroadcast() {
        Intent intent = new Intent(ACTION).putExtra(INTENT_TYPE, INTENT_TYPE_ERROR)
                .putExtra(ERROR_DATA, ERROR_NO_HUB_ID_LINKED);
        sendBroadcast(intent);
    }

    private void sendMqttPublishFailureBroadcast() {
        Intent intent = new Intent(ACTION).putExtra(INTENT_TYPE, INTENT_TYPE_PUBSUB)
                .putExtra(PUBSUB_ACTION, PUBSUB_PUBLISH_FAILURE);
        sendBroadcast(intent);
    }

    private void sendLoadStoredSitemapBroadcast() {
        // Uses the load type with a failure flag, the signal to show the stored sitemap.
        Intent intent = new Intent(ACTION).putExtra(INTENT_TYPE, INTENT_TYPE_LOAD).putExtra(SITEMAP_LOADING, SITEMAP_LOADING_FAILURE);
        sendBroadcast(intent);
    }

    /**
     * Both update broadcasts share INTENT_TYPE_UPDATE and differ only in
     * INTENT_TYPE_UPDATE_STATUS; the info extra holds the hub's JSON or the no_update text.
     */
    private void sendUpdateAvailableBroadcast(String updateInfo){
        Intent intent = new Intent(ACTION).putExtra(INTENT_TYPE, INTENT_TYPE_UPDATE).putExtra(INTENT_TYPE_UPDATE_STATUS, INTENT_TYPE_UPDATE_AVAILABLE).putExtra(INTENT_TYPE_UPDATE_INFO,updateInfo);
        sendBroadcast(intent);
    }
    private void sendNoUpdateAvailableBroadcast(String updateInfo){
        Intent intent = new Intent(ACTION).putExtra(INTENT_TYPE, INTENT_TYPE_UPDATE).putExtra(INTENT_TYPE_UPDATE_STATUS, INTENT_TYPE_NO_UPDATE_AVAILABLE).putExtra(INTENT_TYPE_UPDATE_INFO,updateInfo);
        sendBroadcast(intent);
    }

    private void sendHubNotUpdatedBroadcast() {
        Intent intent = new Intent(ACTION).putExtra(INTENT_TYPE, INTENT_TYPE_HUB_NOT_UPDATED);
        sendBroadcast(intent);
    }
    private void sendSitemapSuccessBrodcast(){
        Intent intent =new Intent(ACTION).putExtra(INTENT_TYPE, INTENT_TYPE_PUBSUB)
                .putExtra(PUBSUB_ACTION, SITEMAP_PUBLISH_SUCCESS);
        sendBroadcast(intent);
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Asks the system to recreate the service after it is killed; the intent is never read, so
        // the null intent of a restart does no harm.
        return START_STICKY;
    }
    /**
     * Runs off the main thread; currentTopic is not cleared, so a later subscribe to the same hub
     * skips the unsubscribe step.
     */
    public void unSubscribe() {
        if (currentTopic != null) {
            new UnSubscribeAsyncTask().execute(currentTopic);
        }
    }

    public void subscribe(AmieAccount amieAccount) {
        // A null hub id gets an error broadcast, while an empty one passes here and is skipped
        // silently by the task.
        if (amieAccount.hubId != null) {
            Log.d(TAG, "Starting Subscribe async task");
            new SubscribeAsyncTask().execute(amieAccount, null, null);
        } else {
            sendNoHubIdLinkedErrorBroadcast();
        }
    }


    public void publishGetSiteMap(AmieAccount amieAccount) {
        if (amieAccount.hubId != null) {
            Log.d(TAG, "Starting get sitemap async task");
            new PublishGetSiteMapAsyncTask().execute(amieAccount, null, null);

        } else {
            sendNoHubIdLinkedErrorBroadcast();
        }
    }

    public void publishCommand(AmieAccount amieAccount, String device, String value) {
        if (amieAccount.hubId != null) {
            new PublishCommandAsyncTask().execute(new AsyncTaskData(amieAccount, device, value), null, null);
        } else {
            sendNoHubIdLinkedErrorBroadcast();
        }
    }

    /**
     * Unlike subscribe and the other publish calls, a missing hub id sends no error broadcast here
     * or in publishInstallUpdate.
     */
    public void publishCheckUpdate(AmieAccount amieAccount) {
        if (amieAccount.hubId != null) {
            new checkUpdateAsynTask().execute(amieAccount, null, null);
        }
    }

    public void publishInstallUpdate(AmieAccount amieAccount) {
        if (amieAccount.hubId != null) {
            new installUpdateAsyncTask().execute(amieAccount, null, null);
        }
    }

    /**
     * Bundles the three values because an AsyncTask takes a single parameter type.
     */
    private static class AsyncTaskData {
        final AmieAccount amieAccount;
        final String device;
        final String value;

        AsyncTaskData(AmieAccount amieAccount, String device, String value) {
            this.amieAccount = amieAccount;
            this.device = device;
            this.value = value;
        }
    }

    private class UnSubscribeAsyncTask extends AsyncTask<String, Void, Void> {
        protected Void doInBackground(String... topic) {
            try {
                // Any failure is ignored, with no log and no broadcast.
                mqttManager.unsubscribeTopic(topic[0]);
                Log.d(LOG_TAG, "unSubscribeSuccess");
            } catch (Exception e) {

            }
            return null;
        }
    }

    /**
     * Success means only that publishString returned; whether the hub installs anything arrives
     * later, if at all, as a reply.
     */
    private class installUpdateAsyncTask extends AsyncTask<AmieAccount, Void, Void> {
        protected Void doInBackground(AmieAccount... amieAccount) {
            try {
                Log.d(LOG_TAG, "{\"command\": \"installUpdateRemote\", \"message\":{\"message\": \"InstallNow\"}}"+"amie/app/request/"+amieAccount[0].hubId);
                if (amieAccount[0] != null && !TextUtils.isEmpty(amieAccount[0].hubId)) {
                    mqttManager.publishString("{\"command\": \"installUpdateRemote\", \"message\":{\"message\": \"InstallNow\"}}", "amie/app/request/" + amieAccount[0].hubId, AWSIotMqttQos.QOS1);
                    Log.d(LOG_TAG, " installUpdate publishSuccess");
                    sendMqttPublishSuccessBroadcast();
                }

            } catch (Exception e) {
                e.printStackTrace();
                sendMqttPublishFailureBroadcast();
            }
            return null;
        }
    }

    /**
     * The hub's answer comes back as a "checkUpdateRemote" reply handled in onMessageArrived.
     */
    private class checkUpdateAsynTask extends AsyncTask<AmieAccount, Void, Void> {
        protected Void doInBackground(AmieAccount... amieAccount) {
            try {
                Log.d(LOG_TAG, "{\"command\": \"checkUpdateRemote\", \"message\":{}}"+"amie/app/request/"+amieAccount[0].hubId);
                if (amieAccount[0] != null && !TextUtils.isEmpty(amieAccount[0].hubId)) {
                    mqttManager.publishString("{\"command\": \"checkUpdateRemote\", \"message\":{}}", "amie/app/request/" + amieAccount[0].hubId, AWSIotMqttQos.QOS1);
                    Log.d(LOG_TAG, " checkUpdate publishSuccess");
                    sendMqttPublishSuccessBroadcast();
                }
            } catch (Exception e) {
                e.printStackTrace();
                sendMqttPublishFailureBroadcast();
            }
            return null;
        }
    }
    private class SubscribeAsyncTask extends AsyncTask<AmieAccount, Void, Void> {
        protected Void doInBackground(AmieAccount... amieAccount) {
            try {
                // Subscribe to the topic
                if (amieAccount[0] != null && !TextUtils.isEmpty(amieAccount[0].hubId)) {
                    String newTopic = "amie/hub/appFeedback/" + amieAccount[0].hubId;
                    Log.d(LOG_TAG, "Subscription Message: " + "amie/hub/appFeedback/" + amieAccount[0].hubId);


                    // The old topic is dropped only when the hub changes; subscribing again to the
                    // same topic skips the unsubscribe.
                    if (currentTopic != null) {
                        if (!newTopic.equals(currentTopic)) {
                            mqttManager.unsubscribeTopic(currentTopic);
                            Log.d(LOG_TAG, "unSubscribeSuccess");
                        }
                    }
                    // Set before subscribing, so if subscribeToTopic throws, the field already
                    // names a topic that was never subscribed.
                    currentTopic = newTopic;
                    mqttManager.subscribeToTopic(currentTopic, AWSIotMqttQos.QOS1, AmiePubSubService.this);
                    Log.d(LOG_TAG, "subscribeSuccess");
                    sendMqttSunbscribeSuccessBroadcast();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    private class PublishCommandAsyncTask extends AsyncTask<AsyncTaskData, Void, Void> {
        protected Void doInBackground(AsyncTaskData... data) {
            try {
                if (data[0].amieAccount != null && !TextUtils.isEmpty(data[0].amieAccount.hubId)) {
                    // JSONObject.quote escapes the device and value, so a device kitchen with
                    // value ON sends {"command": "setNow",
                    // "message":{"place":"","device":"kitchen","value":"ON"}} and a quote inside
                    // either cannot break the JSON.
                    mqttManager.publishString("{\"command\": \"setNow\", \"message\":{\"place\":\"\",\"device\":" + JSONObject.quote(data[0].device) + ",\"value\":" + JSONObject.quote(data[0].value) + "}}", "amie/app/request/" + data[0].amieAccount.hubId, AWSIotMqttQos.QOS1);
                    Log.d(LOG_TAG, "publishSuccess");
                    sendMqttPublishSuccessBroadcast();
                }

            } catch (Exception e) {
                e.printStackTrace();
                sendMqttPublishFailureBroadcast();
            }
            return null;
        }
    }

    /**
     * Sends the stored sitemap version with the request; for example, a stored sitemap with
     * version 7 gives {"command": "gs", "message":{"ver":7}}.
     */
    private class PublishGetSiteMapAsyncTask extends AsyncTask<AmieAccount, Void, Void> {
        protected Void doInBackground(AmieAccount... amieAccount) {

            String loadSitemap;
            SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            loadSitemap = preference.getString(getString(R.string.pref_sitemap), null);

             /* Version Number for sitemap*/
            int versionNumber = 0;
            // With no stored sitemap the version stays 0, even if a version number is still
            // stored.
            if(loadSitemap != null && !loadSitemap.isEmpty()) {
                versionNumber = preference.getInt(getString(R.string.pref_version_number), 0);
            }

            try {

                if (amieAccount[0] != null && !TextUtils.isEmpty(amieAccount[0].hubId)) {
                    Log.d(LOG_TAG, "Publish Message: " + "{\"command\": \"gs\", \"message\":{" + "\"ver\":"+versionNumber+"}}" + ", " + "amie/app/request/" + amieAccount[0].hubId);
                    try{
                        mqttManager.publishString("{\"command\": \"gs\", \"message\":{" + "\"ver\":"+versionNumber+"}}", "amie/app/request/" + amieAccount[0].hubId, AWSIotMqttQos.QOS1);
                        Log.d(LOG_TAG, "publishSuccess");
                        sendSitemapSuccessBrodcast();
                    }catch(Exception e){
                        Log.d(TAG,"Cannot publish command. MQTT not connected");

                        //Publish failed, the mqtt connection may not be established yet
                        //Reconnect the mqtt
                        mqttConnect();
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }
    }
}
