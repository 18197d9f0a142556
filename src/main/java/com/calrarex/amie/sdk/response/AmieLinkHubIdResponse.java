/*
 * Parses a JSON reply whose "data" object becomes an AmieAccount, alongside success, error and
 * error_description. fromJson uses a new Gson on each call, and keys missing from the reply leave
 * their fields null.
 */
package com.calrarex.amie.sdk.response;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.calrarex.amie.sdk.AmieAccount;

public class AmieLinkHubIdResponse {

    @SerializedName("data")
    public AmieAccount amieAccount;

    public Boolean success;
    public String error;

    @SerializedName("error_description")
    public String errorDescription;

    public static AmieLinkHubIdResponse fromJson(String responseJson) {
        Gson gson = new Gson();
        return gson.fromJson(responseJson, AmieLinkHubIdResponse.class);
    }
}
