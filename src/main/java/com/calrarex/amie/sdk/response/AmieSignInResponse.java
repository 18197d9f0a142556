/*
 * Holds a token reply: expiry, access and refresh tokens, token type, scope, and error fields.
 * fromJson fills them with a new Gson. Unlike the other replies it has no success flag, so callers
 * must judge the outcome from the token or error fields.
 */
package com.calrarex.amie.sdk.response;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

public class AmieSignInResponse {

    /**
     * Kept exactly as sent; nothing here turns it into an absolute time.
     */
    @SerializedName("expires_in")
    public Long expiresIn;

    @SerializedName("access_token")
    public String accessToken;

    @SerializedName("refresh_token")
    public String refreshToken;

    @SerializedName("token_type")
    public String tokenType;

    public String scope;

    public String error;

    @SerializedName("error_description")
    public String errorDescription;

    public static AmieSignInResponse fromJson(String signInResponseJson) {
        Gson gson = new Gson();
        return gson.fromJson(signInResponseJson, AmieSignInResponse.class);
    }
}
