/*
 * Checks whether the hub answers on the local network and runs plain HTTP GETs through one eagerly
 * created shared instance. checkIfHubOnline builds the hub address from the phone's Wi-Fi address
 * and sends a GET to the getHubId path. It reports the result as an "amieStatus" broadcast with a
 * boolean amieStatusOnline extra. AsyncHttpGetRequest wraps a GET on a fresh client in a Bolts
 * Task, which ends with the response body or an error.
 */
package com.calrarex.amie.util;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.format.Formatter;
import android.util.Log;

import bolts.Task;
import bolts.TaskCompletionSource;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

public class AmieUtilities {

    private static AmieUtilities amieUtilities = new AmieUtilities();
    /**
     * Shared by every checkIfHubOnline call, which resets its retry and timeout values each time.
     */
    private AsyncHttpClient asyncHttpClient;
    String TAG = AmieUtilities.class.getSimpleName();


    private AmieUtilities() {
        asyncHttpClient = new AsyncHttpClient();
    }

    public static AmieUtilities getInstance() {
        return amieUtilities;
    }

    public void checkIfHubOnline(final Context context) {
        Log.d(TAG, "checkIfHubONline");
        String hubAddressBeforeReplace = getAmieHubLocalIp(context);

        String hubAddress = hubAddressBeforeReplace;
        hubAddress = AmieUtil.addSchema(AmieUtil.changeHostId(hubAddress));
        // Zero retries and a 3000 ms timeout report an unreachable hub as offline after a single
        // attempt.
        asyncHttpClient.setMaxRetriesAndTimeout(0, 0);
        asyncHttpClient.setTimeout(3000);
        asyncHttpClient.get(hubAddress + "/hubData/" + "getHubId", new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                AmieUtilities.this.sendHubOnlineBroadcast(context);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                AmieUtilities.this.sendHubOfflineBroadcast(context);
            }
        });

    }

    public void sendHubOnlineBroadcast(Context context) {
        context.sendBroadcast(new Intent("amieStatus").putExtra("amieStatusOnline", true));
    }

    public void sendHubOfflineBroadcast(Context context) {
        context.sendBroadcast(new Intent("amieStatus").putExtra("amieStatusOnline", false));
    }

    public String getAmieHubLocalIp(Context context) {
        String ipAddress;
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        ipAddress = Formatter.formatIpAddress(wifiInfo.getIpAddress());
        return AmieUtil.addSchema(AmieUtil.changeHostId(ipAddress));
    }

    public String getHubIdFromResponse(String response) {
        try {
            // The first four characters are skipped before parsing. A shorter response throws an
            // uncaught StringIndexOutOfBoundsException, while malformed JSON or a missing hubid
            // gives null.
            JSONObject responseObject = new JSONObject(response.substring(4));
            return responseObject.getString("hubid");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public Task<String> AsyncHttpGetRequest(String url) {
        Log.d("Request URL ",url) ;
        final TaskCompletionSource<String> taskCompletionSource = new TaskCompletionSource<>();
        // A new client per call, so these settings leave the shared client untouched.
        AsyncHttpClient asyncHttpClient = new AsyncHttpClient();
        asyncHttpClient.setMaxRetriesAndTimeout(0, 0);
        asyncHttpClient.setConnectTimeout(1000);
        asyncHttpClient.get(url, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String response, Throwable error) {
                Log.d("Task status","Failed") ;
                // The cause is wrapped in a RuntimeException, which continuations read through the
                // task's getError().
                taskCompletionSource.setError(new RuntimeException(error));
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
                Log.d("Task status","Success") ;
                taskCompletionSource.setResult(response);
            }
        });
        return taskCompletionSource.getTask();
    }

}
