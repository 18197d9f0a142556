package com.calrarex.amie.service;

/**
 * Availability carries an ipAddress; unavailability reports only a message.
 */
public interface AmieHubTracker {
    void onAmieHubAvailable(String message, String ipAddress);
    void onAmieHubUnAvailable(String message);
}
