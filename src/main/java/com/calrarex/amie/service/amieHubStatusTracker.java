/*
 * Callbacks for reporting that the hub has come online or gone offline.
 */
package com.calrarex.amie.service;

public interface amieHubStatusTracker {

    void hubOnline();

    void hubOffline();
}
