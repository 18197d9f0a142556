/*
 * Maps a JSON reply with error, error_description, message and success keys onto public fields.
 * fromJson parses with a new Gson on each call, and absent keys stay null.
 */
package com.calrarex.amie.sdk.response;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

public class AmieChangePasswordResponse {

    public String error;
    @SerializedName("error_description")
    public String errorDescription;
    public String message;
    public Boolean success;

    public static AmieChangePasswordResponse fromJson(String responseJson) {
        Gson gson = new Gson();
        return gson.fromJson(responseJson, AmieChangePasswordResponse.class);
    }

}
