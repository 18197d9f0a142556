/*
 * Wraps one HTTP call to the Amie API. A factory fixes the URL, method, access token and callback;
 * requestAsync or requestSync then sends the parameters with the token added as an access_token
 * form field. Both paths turn the raw status, headers and body into an AmieApiResponse and hand it
 * to the same callback. requestAsync returns at once and reports later, while requestSync blocks
 * and has already run the callback when it returns, so it belongs off the main thread.
 */
package com.calrarex.amie.sdk;

import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;
import com.loopj.android.http.SyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.HashMap;
import java.util.Map;

/**
 * Used to create GET / Post requests
 */
public class AmieRequest {
    private static final String TAG = "AmieRequest";
    private static final String ACCESS_TOKEN = "access_token";
    /**
     * Decides whether the private dispatchers call the client's get or post.
     */
    private final REQUEST_TYPE mRequestType;
    private final String mApiUrl;
    private final AsyncHttpClient mAsyncHttpClient;
    private final SyncHttpClient mSyncHttpClient;
    /**
     * Must be non-null when a request is sent, because both public request methods read its
     * accessToken field.
     */
    private final AmieAccessToken mAccessToken;
    private final AmieCallback mAmieCallback;
    /**
     * Empty until setParameters replaces it; the token is added on top each time a request is
     * built.
     */
    private Map<String, String> mParameters;

    private AmieRequest(REQUEST_TYPE requestType, String apiUrl, AmieAccessToken accessToken, AmieCallback amieCallback) {
        this.mRequestType = requestType;
        this.mAmieCallback = amieCallback;
        this.mApiUrl = apiUrl;
        this.mAccessToken = accessToken;
        this.mParameters = new HashMap<>();
        this.mAsyncHttpClient = new AsyncHttpClient();
        this.mSyncHttpClient = new SyncHttpClient();
        // Zero retries and a 1000 ms timeout on both clients, so a slow server quickly leads to
        // onFailure instead of a long wait.
        this.mSyncHttpClient.setMaxRetriesAndTimeout(0,1000);
        this.mAsyncHttpClient.setMaxRetriesAndTimeout(0,1000);

    }

    public static AmieRequest post(String apiPath, AmieAccessToken accessToken, AmieCallback amieCallback) {
        return new AmieRequest(REQUEST_TYPE.POST, getApiUrl(apiPath), accessToken, amieCallback);
    }

    /**
     * Fetches the signed-in user's account; AmieLoginManager.fetchAccount sends it with
     * requestAsync.
     */
    public static AmieRequest newMeRequest(AmieAccessToken accessToken, AmieCallback amieCallback) {
        return post("resource.php", accessToken, amieCallback);
    }

    /**
     * Replaces the whole map rather than merging into it.
     */
    public void setParameters(Map<String, String> parameters) {
        this.mParameters = parameters;
    }

    /**
     * A static copy of the manager's URL builder, so the factories can build URLs without a
     * manager instance.
     */
    private static String getApiUrl(String apiPath) {
        return AmieLoginManager.API_BASE_URL + apiPath;
    }

    /**
     * The RequestParams are rebuilt from mParameters on each call, so the same request object can
     * be sent again.
     */
    public void requestAsync() {
        RequestParams requestParams = new RequestParams(mParameters);
        requestParams.add(ACCESS_TOKEN, mAccessToken.accessToken);

        requestAsync(requestParams, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                Log.d(TAG, "onSuccess: " + responseString);
                mAmieCallback.onSuccess(AmieApiResponse.buildAmieResponse(statusCode,headers, responseString));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Log.d(TAG, "onFailure: " + responseString);
                // The failure response is built from status, headers and body only; the throwable
                // is not passed on.
                mAmieCallback.onFailure(AmieApiResponse.buildAmieResponse(statusCode,headers,responseString));
            }
        });
    }

    /**
     * Runs on the calling thread: the handler, and so the callback, have finished before this
     * method returns.
     */
    public void requestSync() {
        Log.d(TAG, "Sending http synchronous");
        RequestParams requestParams = new RequestParams(mParameters);
        requestParams.add(ACCESS_TOKEN, mAccessToken.accessToken);

        requestSync(requestParams, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                Log.d(TAG, "onSuccess: " + responseString);
                mAmieCallback.onSuccess(AmieApiResponse.buildAmieResponse(statusCode,headers, responseString));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Log.d("onFailure: Status code",String.valueOf(statusCode));
                mAmieCallback.onFailure(AmieApiResponse.buildAmieResponse(statusCode,headers,responseString));
            }
        });
    }

    private void requestSync(RequestParams requestParams, ResponseHandlerInterface handler) {
        // The enum has only GET and POST, so one of these two calls always runs.
        switch (mRequestType) {
            case GET:
                mSyncHttpClient.get(mApiUrl, requestParams, handler);
                break;
            case POST:
                mSyncHttpClient.post(mApiUrl, requestParams, handler);
                break;
            default:
                break;
        }
    }

    private void requestAsync(RequestParams requestParams, ResponseHandlerInterface handler) {
        switch (mRequestType) {
            case GET:
                mAsyncHttpClient.get(mApiUrl, requestParams, handler);
                break;
            case POST:
                mAsyncHttpClient.post(mApiUrl, requestParams, handler);
                break;
            default:
                break;
        }
    }

    private enum REQUEST_TYPE {
        GET, POST
    }

}
