/*
 * Receives an AmieApiResponse when a request succeeds or when it fails.
 */
package com.calrarex.amie.sdk;

public interface AmieCallback {
    void onSuccess(AmieApiResponse response);
    void onFailure(AmieApiResponse response);
}
