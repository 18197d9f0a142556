/*
 * Events that AmiePubSubServiceConnector forwards to its owner, from decoded service broadcasts
 * and from changes in service binding.
 */
package com.calrarex.amie.aws;

public interface AmiePubSubServiceConnectorCallback {

    void onPublishSuccess();
    void onPublishFailure();
    void onMqttConnect();
    void onMqttConnectionLost();
    void onSubscribe();
    void onSitemapPublishSuccess();
    void onOnHubLinkedError();
    void updateAvailable(String updateInfo);
    void onNoUpdateAvailable(String updateInfo);
    void hubNotUpdated();
    void onConnect();
    void onDisConnect();
    void onSubscriptionMessageReceived();
    void loadSiteMapError();
}
