package com.calrarex.amie.local;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.calrarex.amie.local.response.ScheduleEditResponse;
import com.calrarex.amie.local.response.serializer.ScheduleEditDeserializer;
import com.calrarex.amie.util.AmieUtil;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

/**
 * Sends GET and POST requests to the local hub and parses the JSON replies with Gson into the
 * classes each request names.
 */
public class AmieLocalHubCommunicator {

    private static final String TAG = "AmieLocalHubCommunicator";

    /**
     * Matches a body containing something tag-like, such as <html>, on any of its lines.
     */
    private final String HTML_RESPONSE = "(?s).*\\<[^>]+>.*";
    private final String amieHubUrl;

    /**
     * amieHubUrl must not be null. An empty string leaves the URL null, which makes every later
     * request return without sending.
     */
    public AmieLocalHubCommunicator(String amieHubUrl) {
        if (!amieHubUrl.isEmpty()) {
            this.amieHubUrl = AmieUtil.addSchema(AmieUtil.exatractIpAddress(amieHubUrl));
        } else {
            this.amieHubUrl = null;
        }
    }

    /**
     * A 404, an HTML-looking failure body or a success body that is not the expected JSON reaches
     * the handler through parseError. Other failures call no handler method.
     */
    public <T, K> void get(final GetRequest<T, K> getRequest, final ResponseHandler<T, K> handler) {
        if (amieHubUrl == null || amieHubUrl.isEmpty()) return;
        AsyncHttpClient client = new AsyncHttpClient();

        Log.d(TAG, "loading schedules");

        client.get(amieHubUrl + getRequest.getPath(), null, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(final int statusCode, final Header[] headers, final String stringResponse) {
                GsonBuilder gsonBuilder = new GsonBuilder();
                // The custom deserializer is registered only for ScheduleEditResponse, because its
                // transient fields must be filled by hand.
                if (getRequest.getSuccessResponseClass() == ScheduleEditResponse.class) {
                    gsonBuilder.registerTypeAdapter(ScheduleEditResponse.class, new ScheduleEditDeserializer());
                }
                Gson gson = gsonBuilder.create();
                T response;
                try {
                    response = gson.fromJson(stringResponse, getRequest.getSuccessResponseClass());
                } catch (JsonSyntaxException e) {
                    // A body that is not the expected JSON, such as an HTML page
                    handler.parseError();
                    return;
                }
                handler.onSuccess(response);
            }

            @Override
            public void onFailure(final int statusCode, final Header[] headers, final String response, final Throwable throwable) {
                // A missing page or an HTML page means the hub did not answer with JSON
                if (statusCode == 404 || (response != null && response.matches(HTML_RESPONSE))) {
                    handler.parseError();
                }
            }
        });
    }

    /**
     * The params are sent as form fields. onFailure is called only when the error body arrives as
     * a JSON object; any other failure or reply that is not a JSON object calls parseError.
     */
    public <T, K> void post(final PostRequest<T, K> postRequest, final ResponseHandler<T, K> handler) {
        if (amieHubUrl == null || amieHubUrl.isEmpty()) return;
        AsyncHttpClient client = new AsyncHttpClient();

        RequestParams params = new RequestParams(postRequest.getParams());

        client.post(amieHubUrl + postRequest.getPath(), params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject jsonResponse) {
                GsonBuilder gsonBuilder = new GsonBuilder();
                if (postRequest.getSuccessResponseClass() == ScheduleEditResponse.class) {
                    gsonBuilder.registerTypeAdapter(ScheduleEditResponse.class, new ScheduleEditDeserializer());
                }
                Gson gson = gsonBuilder.create();
                T response = gson.fromJson(jsonResponse.toString(), postRequest.getSuccessResponseClass());
                handler.onSuccess(response);
            }

            @Override
            public void onFailure(final int statusCode, final Header[] headers, final Throwable throwable, final JSONObject response) {
                GsonBuilder gsonBuilder = new GsonBuilder();
                if (postRequest.getSuccessResponseClass() == ScheduleEditResponse.class) {
                    gsonBuilder.registerTypeAdapter(ScheduleEditResponse.class, new ScheduleEditDeserializer());
                }
                Gson gson = gsonBuilder.create();
                if (response != null) {
                    K errorResponse = gson.fromJson(response.toString(), postRequest.getFailureResponseClass());
                    handler.onFailure(errorResponse);
                } else {
                    handler.parseError();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                handler.parseError();
            }

        });
    }

    public interface ResponseHandler<T, K> {
        public void onSuccess(T response);

        public void onFailure(K errorResponse);

        void parseError();
    }
}
