/*
 * Holds an HTTP status and a JSON body, built from a raw response string by buildAmieResponse.
 * When no response body arrived, the result is a status 500 response with error "network_error".
 * When the body is not a JSON object, the result is a status 500 response with error
 * "server_error". Otherwise the server's status code is kept together with the parsed body.
 */
package com.calrarex.amie.sdk;

import android.support.annotation.NonNull;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

public class AmieApiResponse {

    private static final String TAG = AmieApiResponse.class.getSimpleName();

    private final int statusCode;
    private final JSONObject body;

    public AmieApiResponse(int statusCode, @NonNull JSONObject body) {
        this.statusCode = statusCode;
        this.body = body;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public JSONObject getBody() {
        return body;
    }

    public static AmieApiResponse buildAmieResponse(int statusCode, Header[] headers, String response, Throwable throwable) {
        AmieApiResponse amieResponse;
        try {
            // The JSONObject constructor throws when the text is not a JSON object, and the catch
            // turns that into the 500 server_error response.
            amieResponse = response == null ? buildAmieNetworkErrorResponse() : new AmieApiResponse(statusCode, new JSONObject(response));
        } catch (Exception e) {
            amieResponse = buildAmie500Response();
        }
        return amieResponse;
    }

    /**
     * This overload passes a null throwable to the four-argument version.
     */
    public static AmieApiResponse buildAmieResponse(int statusCode, Header[] headers, String response) {
        return buildAmieResponse(statusCode, headers, response, null);
    }

    public static AmieApiResponse buildAmie500Response() {
        AmieApiResponse apiResponse;
        try {
            apiResponse = new AmieApiResponse(500, new JSONObject("{\"error\":\"server_error\",\"error_description\":\"Unreadable response from server. Internal server error 500.\"}"));

        } catch (JSONException e) {
            apiResponse = new AmieApiResponse(500, new JSONObject());
        }
        return apiResponse;
    }

    private static AmieApiResponse buildAmieNetworkErrorResponse() {
        AmieApiResponse response;
        try {
            response = new AmieApiResponse(500, new JSONObject("{\"error\":\"network_error\",\"error_description\":\"Could not reach server. Please check internet connection\"}"));

        } catch (JSONException e) {
            response = new AmieApiResponse(500, new JSONObject());
        }
        return response;
    }

    /**
     * toString returns only the body's JSON text; the status code is not included.
     */
    public String toString() {
        return body.toString();
    }
}
