package com.calrarex.amie.service;

/**
 * Availability carries the hub id; unavailability reports only a message.
 */
public interface AmieHubTracker {
    void onAmieHubAvailable(String message, String hubId);
    void onAmieHubUnAvailable(String message);
}
