/*
 * A callback in which every method is empty. A caller can subclass it and override only the events
 * it needs, and leave the rest of AmiePubSubServiceConnectorCallback as no-ops. Because nothing
 * here keeps state or calls back into the connector, any method that is not overridden simply
 * discards its event.
 */
package com.calrarex.amie.aws;

public class SimpleAmiePubSubServiceConnectorCallback implements AmiePubSubServiceConnectorCallback{
    @Override
    public void onPublishSuccess() {

    }

    @Override
    public void onPublishFailure() {

    }

    @Override
    public void onMqttConnect() {

    }

    @Override
    public void onMqttConnectionLost() {

    }

    @Override
    public void onSubscribe() {

    }

    @Override
    public void onSitemapPublishSuccess() {

    }

    @Override
    public void onOnHubLinkedError() {

    }

    @Override
    public void updateAvailable(String updateInfo) {

    }

    @Override
    public void onNoUpdateAvailable(String updateInfo) {

    }

    @Override
    public void hubNotUpdated() {

    }

    @Override
    public void onConnect() {

    }

    @Override
    public void onDisConnect() {

    }

    @Override
    public void onSubscriptionMessageReceived() {

    }

    @Override
    public void loadSiteMapError() {

    }
}
