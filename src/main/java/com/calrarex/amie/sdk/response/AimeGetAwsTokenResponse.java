/*
 * Holds a parsed JSON reply with an account under "Token", an identity id, an error and a success
 * flag. fromJson fills it with a new Gson, and keys missing from the reply leave their fields
 * null.
 */
package com.calrarex.amie.sdk.response;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.calrarex.amie.sdk.AmieAccount;

public class AimeGetAwsTokenResponse {

    @SerializedName("Token")
    public AmieAccount token;

    @SerializedName("IdentityId")
    public String identityId;

    public String error;
    public Boolean success;

    public static AimeGetAwsTokenResponse fromJson(String responseJson) {
        Gson gson = new Gson();
        return gson.fromJson(responseJson, AimeGetAwsTokenResponse.class);
    }

}
