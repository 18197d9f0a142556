/*
 * Receives update-check results: info with the hub address, info alone, or an error code.
 */
package com.calrarex.amie.service;

public interface AmieUpdateTracker {
    void onAmieUpdateAvailable(String updateInfo, String ipAddress);
    void onAmieUpdateNotAvailable(String updateInfo);

    void onUpdateCheckFailure(int error);
}
