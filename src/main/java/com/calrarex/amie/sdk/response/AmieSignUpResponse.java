/*
 * Plain holder for error, error_description, message and success; it offers no parsing method of
 * its own.
 */
package com.calrarex.amie.sdk.response;

import com.google.gson.annotations.SerializedName;

public class AmieSignUpResponse {
    public String error;
    @SerializedName("error_description")
    public String errorDescription;

    public String message;
    public Boolean success;
}
