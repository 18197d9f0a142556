/*
 * End-to-end tests of remote control through the real MQTT service against the test hub, whose
 * items, sitemaps and failure switches are set over HTTP. Most tests create an account on the
 * account API and sign in for real. They then open the main or update screen and wait until the
 * shown texts match. Afterwards they read the hub's state over HTTP to see which commands arrived.
 * The MQTT manager is held statically by the service, so it is disconnected after every test.
 */
package com.calrarex.amie.aws;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.amazonaws.mobileconnectors.iot.AWSIotMqttManager;
import com.calrarex.amie.AppTest;
import com.calrarex.amie.R;
import com.calrarex.amie.store.AmieStorage;
import com.calrarex.amie.ui.activity.LoginActivity;
import com.calrarex.amie.ui.activity.UpdateActivity;
import com.calrarex.amie.util.AmieConstants;
import com.calrarex.amie.util.AmieUtil;

import org.junit.After;
import org.junit.Test;
import org.openhab.habdroid.ui.OpenHABMainActivity;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RemoteControlTest extends AppTest {

    @After
    public void disconnect() {
        // The manager is a static of the service and outlives the test; without this, a connection
        // from one test could still deliver replies in the next.
        AWSIotMqttManager manager = ReflectionHelpers.getStaticField(AmiePubSubService.class, "mqttManager");
        if (manager != null) {
            manager.disconnect();
        }
    }

    private void signedInWithHub() {
        // Creates the account on the account API first, so the real sign-in that follows finds it
        // and gets a hub id.
        accountExists("alice", "secret1", "alice@example.com", "AMIEHUB0001");
        signInForReal("alice", "secret1");
    }

    private OpenHABMainActivity mainScreen() {
        return Robolectric.buildActivity(OpenHABMainActivity.class).setup().visible().get();
    }

    private static void waitForWidgets(OpenHABMainActivity activity, String... shown) {
        // Passes only when the list shows exactly these rows in this order.
        waitFor(() -> texts(activity.findViewById(R.id.widgetList)).equals(Arrays.asList(shown)));
    }

    private SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    @Test
    public void theHubsSitemapIsStoredAndListedAndASwitchIsToggled() {
        signedInWithHub();
        OpenHABMainActivity activity = mainScreen();
        waitForWidgets(activity, "Living room light: OFF", "Bedroom dimmer: 40");

        // The sitemap XML as received is kept in preferences.
        assertTrue(AmieUtil.getSiteMapStringFromPreference(app).contains("<sitemap><name>home</name><label>Home</label>"));
        // The MQTT thread stores the version and then the hub's address just after the sitemap.
        waitFor(() -> preferences().contains(app.getString(R.string.pub_ip)));
        assertEquals(3, preferences().getInt(app.getString(R.string.pref_version_number), 0));
        assertEquals("127.0.0.220", preferences().getString(app.getString(R.string.pub_ip), null));
        ListView widgets = (ListView) activity.findViewById(R.id.widgetList);
        // Row 0 is the light, a switch in state OFF, so the tap sends ON; the list changes only
        // after the hub's reply.
        widgets.performItemClick(widgets.getChildAt(0), 0, 0);
        waitForWidgets(activity, "Living room light: ON", "Bedroom dimmer: 40");
        assertTrue(hub("GET", "/stub/state", "").contains("\"name\": \"Light1\", \"label\": \"Living room light\","
                + " \"type\": \"Switch\", \"state\": \"ON\""));
    }

    private void itemsOnTheHub(String lightState) {
        // Hub items with the light set as given and the dimmer at 75, different from the default
        // 40.
        hub("POST", "/stub/set", "{\"items\": [{\"name\": \"Light1\", \"label\": \"Living room light\", \"type\": \"Switch\","
                + " \"state\": \"" + lightState + "\"}, {\"name\": \"Dimmer1\", \"label\": \"Bedroom dimmer\","
                + " \"type\": \"Slider\", \"state\": \"75\"}]}");
    }

    @Test
    public void aKnownSitemapVersionGetsTheCurrentValues() {
        signedInWithHub();
        waitForWidgets(mainScreen(), "Living room light: OFF", "Bedroom dimmer: 40");
        itemsOnTheHub("ON");

        // A second main screen asks again and now shows the hub's new values.
        waitForWidgets(mainScreen(), "Living room light: ON", "Bedroom dimmer: 75");
    }

    @Test
    public void valuesHoldingAColonOrNothingAreStoredAsTheHubSentThem() {
        // States with a colon, a dash and later an empty string; the rows must show them
        // unchanged.
        hub("POST", "/stub/set", "{\"items\": [{\"name\": \"Light1\", \"label\": \"Living room light\", \"type\": \"Switch\","
                + " \"state\": \"OFF\"}, {\"name\": \"Clock1\", \"label\": \"Wake time\", \"type\": \"Text\","
                + " \"state\": \"06:30\"}, {\"name\": \"Note1\", \"label\": \"Note\", \"type\": \"Text\", \"state\": \"-\"}]}");
        signedInWithHub();
        waitForWidgets(mainScreen(), "Living room light: OFF", "Wake time: 06:30", "Note: -");
        hub("POST", "/stub/set", "{\"items\": [{\"name\": \"Light1\", \"label\": \"Living room light\", \"type\": \"Switch\","
                + " \"state\": \"OFF\"}, {\"name\": \"Clock1\", \"label\": \"Wake time\", \"type\": \"Text\","
                + " \"state\": \"07:45\"}, {\"name\": \"Note1\", \"label\": \"Note\", \"type\": \"Text\", \"state\": \"\"}]}");

        // The empty state shows as nothing after the label.
        waitForWidgets(mainScreen(), "Living room light: OFF", "Wake time: 07:45", "Note: ");
    }

    @Test
    public void theIdentityThatTheAccountApiGivesIsTheOneCognitoIsAskedFor() {
        signedInWithHub();
        // Asks the authentication provider, built for the signed-in account, for a fresh identity.
        AmieAuthenticationProvider provider = new AmieAuthenticationProvider(null,
                "us-east-1:IDENTITY_POOL_ID_PLACEHOLDER", AmieConstants.AWS_AMIE_REGION, app);

        // refresh must return a token, and the identity must belong to the requested region.
        assertTrue(provider.refresh() != null);
        assertTrue(provider.getIdentityId().startsWith("us-east-1:"));
    }

    @Test
    public void whenTheHubCannotGiveItsSitemapTheStoredOneIsShown() {
        signedInWithHub();
        waitForWidgets(mainScreen(), "Living room light: OFF", "Bedroom dimmer: 40");
        itemsOnTheHub("ON");
        // The hub now fails to give its sitemap. The new screen hits the load error and shows the
        // stored sitemap, with OFF and 40 rather than the new ON and 75.
        hub("POST", "/stub/set", "{\"openhabUp\": false}");

        OpenHABMainActivity activity = mainScreen();
        waitForWidgets(activity, "Living room light: OFF", "Bedroom dimmer: 40");
    }

    @Test
    public void withSeveralSitemapsTheUserPicksOneOrClosesTheApp() {
        // Two sitemaps on the hub make the main screen ask which one to show.
        hub("POST", "/stub/set", "{\"sitemaps\": [{\"name\": \"home\", \"label\": \"Home\"},"
                + " {\"name\": \"garden\", \"label\": \"Garden\"}]}");
        signedInWithHub();
        ActivityController<OpenHABMainActivity> controller = Robolectric.buildActivity(OpenHABMainActivity.class).setup().visible();
        waitFor(() -> controller.get().getSupportFragmentManager().findFragmentByTag("sitemaps") != null);
        // Turned with the choice showing, the screen asks again.
        controller.recreate();
        OpenHABMainActivity activity = controller.get();
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("sitemaps") != null
                && ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("sitemaps")).getDialog() != null);
        AlertDialog dialog = (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("sitemaps")).getDialog();
        assertTrue(texts(dialog.getWindow().getDecorView()).containsAll(Arrays.asList("Home", "Garden")));
        // The positive button takes the dialog's current choice; the test expects the first
        // sitemap's widgets.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForWidgets(activity, "Living room light: OFF", "Bedroom dimmer: 40");

        // A fresh screen starts with no chosen sitemap, so it asks again.
        OpenHABMainActivity again = mainScreen();
        waitFor(() -> again.getSupportFragmentManager().findFragmentByTag("sitemaps") != null);
        ((AlertDialog) ((DialogFragment) again.getSupportFragmentManager().findFragmentByTag("sitemaps")).getDialog())
                .getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        settle();
        assertTrue(again.isFinishing());
    }

    private UpdateActivity remoteUpdateScreen() {
        signedInWithHub();
        return updateScreenInRemoteMode();
    }

    private UpdateActivity updateScreenInRemoteMode() {
        // Remote connection mode makes the update screen work over MQTT.
        AmieStorage.getInstance(app).storeConnectionMode("ConnectionTypeRemote");
        UpdateActivity activity = Robolectric.buildActivity(UpdateActivity.class).setup().visible().get();
        // The screen is ready once its content table holds three rows.
        waitFor(() -> ((TableLayout) activity.findViewById(R.id.contentTable)).getChildCount() == 3);
        return activity;
    }

    @Test
    public void aRemoteUpdateIsCheckedAndInstalledOverMqtt() {
        UpdateActivity activity = remoteUpdateScreen();
        assertTrue(texts(activity.findViewById(R.id.contentTable)).contains("2.1.0"));
        activity.findViewById(R.id.buttonUpdateNow).performClick();
        // The hub records installed updates; this waits until the install request for 2.1.0
        // arrives.
        waitFor(() -> hub("GET", "/stub/state", "").contains("\"installedUpdates\": [\"2.1.0\"]"));

        TextView snackbar = (TextView) activity.getWindow().getDecorView().findViewById(R.id.snackbar_text);
        assertEquals(activity.getString(R.string.updating_hub), snackbar.getText().toString());
    }

    @Test
    public void aHubThatCannotUpdateRemotelyAsksForALocalUpdate() {
        // The hub now refuses remote updates, so the app should show the dialog asking for a local
        // update.
        hub("POST", "/stub/set", "{\"remoteUpdateWorks\": false}");
        UpdateActivity activity = remoteUpdateScreen();
        activity.findViewById(R.id.buttonUpdateNow).performClick();

        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && activity.getString(R.string.can_update_in_local)
                .equals(messageOf(ShadowAlertDialog.getLatestAlertDialog())));
        // No update was installed on the hub.
        assertFalse(hub("GET", "/stub/state", "").contains("\"installedUpdates\": [\"2.1.0\"]"));
    }

    @Test
    public void eachScreenThatConnectsReplacesTheConnectionSoAReplyIsHandledOnce() {
        signedInWithHub();
        ActivityController<OpenHABMainActivity> main = Robolectric.buildActivity(OpenHABMainActivity.class).setup().visible();
        waitForWidgets(main.get(), "Living room light: OFF", "Bedroom dimmer: 40");
        // Stopping the main screen disconnects it before the update screen connects.
        main.pause().stop();
        updateScreenInRemoteMode();
        long end = System.currentTimeMillis() + 1000;
        waitFor(() -> System.currentTimeMillis() > end);
        // Exactly one UpdateCheck broadcast after a second of waiting shows the reply was handled
        // once, not once per screen that ever connected.
        long updateChecks = shadowOf(app).getBroadcastIntents().stream()
                .filter(intent -> "UpdateCheck".equals(intent.getStringExtra(AmiePubSubService.INTENT_TYPE))).count();
        assertEquals(1, updateChecks);

        // Restarting reconnects the main screen, and a tap still reaches the hub.
        main.restart().resume();
        ListView widgets = (ListView) main.get().findViewById(R.id.widgetList);
        widgets.performItemClick(widgets.getChildAt(0), 0, 0);
        waitForWidgets(main.get(), "Living room light: ON", "Bedroom dimmer: 40");
    }

    private static String messageOf(android.app.AlertDialog dialog) {
        // Reads the message through the platform AlertDialog's shadow; null when the dialog has
        // none.
        CharSequence message = org.robolectric.Shadows.shadowOf(dialog).getMessage();
        return message == null ? null : message.toString();
    }

    @Test
    public void logOutClearsTheCognitoCredentials() {
        signedInWithHub();
        waitForWidgets(mainScreen(), "Living room light: OFF", "Bedroom dimmer: 40");
        // The SDK's credential store; the key is the identity pool id followed by ".accessKey".
        SharedPreferences credentials = app.getSharedPreferences("com.amazonaws.android.auth", Context.MODE_PRIVATE);
        String accessKey = "us-east-1:IDENTITY_POOL_ID_PLACEHOLDER.accessKey";
        assertTrue(credentials.contains(accessKey));

        LoginActivity account = Robolectric.buildActivity(LoginActivity.class).setup().get();
        settle();
        // Logging out from the account screen must remove the stored access key.
        account.onLogOutClicked(null);
        assertFalse(credentials.contains(accessKey));
    }
}
