/*
 * Gson model of account details. Most snake_case JSON keys are mapped with SerializedName; email
 * and city use their field names directly. Malformed JSON gives an empty account, so callers check
 * fields such as hubId for blanks.
 */
package com.calrarex.amie.sdk;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

public class AmieAccount {
    @SerializedName("hub_id")
    public String hubId;
    @SerializedName("username")
    public String username;
    @SerializedName("name")
    public String fullName;
    @SerializedName("contact_number")
    public String contactNumber;
    @SerializedName("referral_code")
    public String referralCode;

    public String email;
    public String city;

    public static AmieAccount fromJSON(String json) {
        AmieAccount amieAccount;
        Gson gson = new Gson();
        try {
            amieAccount = gson.fromJson(json, AmieAccount.class);
        } catch (Exception e) {
            amieAccount = new AmieAccount();
        }

        return amieAccount;
    }

    public String getJson() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }
}
