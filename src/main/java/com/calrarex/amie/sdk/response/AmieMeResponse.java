/*
 * Parses a JSON reply whose "data" object becomes an AmieAccount, next to success, error and
 * error_description. fromJson builds a new Gson on each call, and absent keys stay null.
 */
package com.calrarex.amie.sdk.response;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.calrarex.amie.sdk.AmieAccount;

public class AmieMeResponse {

    @SerializedName("data")
    public AmieAccount amieAccount;

    public Boolean success;
    public String error;

    @SerializedName("error_description")
    public String errorDescription;

    public static AmieMeResponse fromJson(String responseJson) {
        Gson gson = new Gson();
        return gson.fromJson(responseJson, AmieMeResponse.class);
    }

}
