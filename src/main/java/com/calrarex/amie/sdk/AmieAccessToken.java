/*
 * Gson model of a token response: fromJSON reads it from JSON and getJson writes it back.
 * Malformed JSON gives an empty token instead of an exception.
 */
package com.calrarex.amie.sdk;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class AmieAccessToken {
    @SerializedName("expires_in")
    public Long expiresIn;

    @SerializedName("token_type")
    public String tokenType;

    public String scope;

    @SerializedName("refresh_token")
    public String refreshToken;

    @SerializedName("access_token")
    public String accessToken;

    public static AmieAccessToken fromJSON(String json) {
        AmieAccessToken token;
        Gson gson = new Gson();
        try {
            token = gson.fromJson(json, AmieAccessToken.class);
        } catch (Exception e) {
            token = new AmieAccessToken();
        }

        return token;
    }

    public String getJson() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }

    public boolean isAboutToExpire() {
        // expiresIn is compared as an absolute time in epoch milliseconds, so this returns true
        // when that time is less than two days from now.
        return expiresIn < new Date().getTime() + 172800000; // 172800000 = time of 2 days in millis
    }
}
