/*
 * Serves as the Gson target for a smart-alert reply.
 */
package com.calrarex.amie.local.response;

public class SmartAlertResponse {
    /**
     * A Boolean, so it is null when the key is missing.
     */
    public Boolean success;
}
