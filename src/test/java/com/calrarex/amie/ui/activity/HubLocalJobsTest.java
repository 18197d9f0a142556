package com.calrarex.amie.ui.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PointF;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.calrarex.amie.AppTest;
import com.calrarex.amie.R;
import com.calrarex.amie.store.AmieStorage;

import org.junit.Test;
import org.openhab.habdroid.ui.OpenHABMainActivity;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class HubLocalJobsTest extends AppTest {
    private static final String HUB_URL = "http://127.0.0.220:8080";

    private static void runFor(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast() == null ? null : ShadowToast.getTextOfLatestToast().toString();
    }

    private static void confirm() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static int logo(LoginActivity activity) {
        return shadowOf(((ImageView) activity.findViewById(R.id.tb_logo)).getDrawable()).getCreatedFromResId();
    }

    /** The account screen of a signed-in user whose hub is found on Wi-Fi. */
    private LoginActivity homeInLocalMode() {
        onWifi("127.0.0.5");
        signedIn("AMIEHUB0001");
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        runFor(4);
        waitFor(() -> "ConnectionTypeLocal".equals(AmieStorage.getInstance(app).getConnectionMode())
                && logo(activity) == R.drawable.ic_logo_home_border);
        return activity;
    }

    @Test
    public void discoveryFindsTheHubOnWifiAndSwitchesToLocalMode() {
        LoginActivity activity = homeInLocalMode();

        assertEquals(HUB_URL, AmieStorage.getInstance(app).getAmieHubUrl());
        assertEquals("AMIEHUB0001", AmieStorage.getInstance(app).getAmieHubId());
        runFor(3);
        waitFor(() -> PreferenceManager.getDefaultSharedPreferences(app)
                .getBoolean(app.getString(R.string.pref_aws_status), false));
        hub("POST", "/stub/set", "{\"awsConnected\": false}");
        runFor(61);
        waitFor(() -> !PreferenceManager.getDefaultSharedPreferences(app)
                .getBoolean(app.getString(R.string.pref_aws_status), true));
    }

    @Test
    public void withoutAHubOnWifiTheHomeScreenUsesRemoteMode() {
        onWifi("127.0.1.5");
        signedIn("AMIEHUB0001");
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        runFor(4);

        waitFor(() -> "ConnectionTypeRemote".equals(AmieStorage.getInstance(app).getConnectionMode())
                && logo(activity) == R.drawable.ic_remote_network);
        assertEquals("", AmieStorage.getInstance(app).getAmieHubUrl());
    }

    @Test
    public void shutdownAndRestartReachTheHubInLocalMode() {
        // Settings takes a hub URL without a port too.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("default_openhab_url", "http://127.0.0.220").commit();
        LoginActivity activity = homeInLocalMode();
        activity.findViewById(R.id.btn_shutdown_hub_home_amie).performClick();
        confirm();
        waitFor(() -> activity.getString(R.string.hub_shutdown_message).equals(toast()));
        activity.findViewById(R.id.btn_restart_hub_home_amie).performClick();
        confirm();
        waitFor(() -> activity.getString(R.string.hub_restart_message).equals(toast()));

        assertTrue(hub("GET", "/stub/state", "").contains("\"power\": [\"shutdownHub\", \"restartHub\"]"));
    }

    @Test
    public void shutdownIsUnavailableInRemoteMode() {
        signedIn("AMIEHUB0001");
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        activity.findViewById(R.id.btn_shutdown_hub_home_amie).performClick();

        assertEquals(activity.getString(R.string.e_feature_unavailable), toast());
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void settingsSavesTheHubUrlOnBack() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.et__openhab_url_settings)).setText("http://127.0.0.220:8080");
        activity.onBackPressed();

        assertTrue(activity.isFinishing());
        assertEquals(HUB_URL, AmieStorage.getInstance(app).getAmieHubUrl());
        assertEquals(activity.getString(R.string.info_amie_hub_url_updated), toast());
    }

    @Test
    public void settingsKeepsAMalformedUrlWithAnError() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.et__openhab_url_settings)).setText("hub at home");
        activity.onBackPressed();

        assertFalse(activity.isFinishing());
        assertEquals("Please enter a valid URL",
                ((TextInputLayout) activity.findViewById(R.id.til_openhab_url_settings)).getError().toString());
        assertEquals("", AmieStorage.getInstance(app).getAmieHubUrl());
    }

    private UpdateActivity updateScreenFromMainScreen() {
        homeInLocalMode();
        OpenHABMainActivity main = Robolectric.buildActivity(OpenHABMainActivity.class).setup().get();
        main.findViewById(R.id.nav_hub_update).performClick();
        Intent update = shadowOf(main).getNextStartedActivity();
        UpdateActivity activity = Robolectric.buildActivity(UpdateActivity.class, update).setup().get();
        runStartedIntentServices();
        return activity;
    }

    @Test
    public void localUpdateShowsTheUpdateAndInstallsIt() {
        String notes = new String(new char[40]).replace("\0", "Quicker scene switching; ");
        hub("POST", "/stub/set", "{\"update\": {\"available\": true, \"info\": {\"Publisher\": \"Amie\","
                + " \"Version\": \"2.1.0\", \"ReleaseNotes\": \"" + notes + "\"}}}");
        UpdateActivity activity = updateScreenFromMainScreen();
        TableLayout table = (TableLayout) activity.findViewById(R.id.contentTable);
        waitFor(() -> table.getChildCount() == 3);

        TableRow version = (TableRow) table.getChildAt(1);
        assertEquals("Version", ((TextView) version.getChildAt(0)).getText().toString());
        assertEquals("2.1.0", ((TextView) version.getChildAt(2)).getText().toString());
        // Long release notes wrap within the screen.
        View releaseNotes = ((TableRow) table.getChildAt(2)).getChildAt(2);
        assertTrue(releaseNotes.getRight() <= table.getWidth());
        activity.findViewById(R.id.buttonUpdateNow).performClick();
        waitFor(() -> hub("GET", "/stub/state", "").contains("\"installedUpdates\": [\"2.1.0\"]"));
        waitFor(() -> activity.getWindow().getDecorView().findViewById(R.id.snackbar_text) != null);
        assertEquals("Installing version 2.1.0. The hub restarts when it is done.", ((TextView) activity.getWindow()
                .getDecorView().findViewById(R.id.snackbar_text)).getText().toString());
    }

    @Test
    public void localUpdateWithoutUpdateSaysSo() {
        hub("POST", "/stub/set", "{\"update\": {\"available\": false, \"info\": {\"Publisher\": \"Amie\","
                + " \"Version\": \"2.0.0\", \"ReleaseNotes\": \"-\"}}}");
        UpdateActivity activity = updateScreenFromMainScreen();
        String noUpdate = activity.getString(R.string.no_update);

        waitFor(() -> noUpdate.equals(((TextView) activity.findViewById(R.id.update_status)).getText().toString()));
        activity.onUpdateLaterClicked(null);
        assertEquals(OpenHABMainActivity.class, nextStartedActivity(activity));
    }

    @Test
    public void aFailedUpdateCheckOnAnOnlineHubSaysItNeedsNewSoftware() {
        hub("POST", "/stub/set", "{\"oldFirmware\": true}");
        UpdateActivity activity = updateScreenFromMainScreen();

        waitFor(() -> activity.getString(R.string.hub_not_updated).equals(toast()));
    }

    @Test
    public void aFailedUpdateCheckOnAnUnreachableHubSaysItIsOffline() {
        onWifi("127.0.1.5");
        AmieStorage.getInstance(app).storeConnectionMode("ConnectionTypeLocal");
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("default_openhab_url", "http://127.0.1.220:8080").commit();
        UpdateActivity activity = Robolectric.buildActivity(UpdateActivity.class).setup().get();
        runStartedIntentServices();

        waitFor(() -> activity.getString(R.string.hub_offline).equals(toast()));
    }

    private QRCodeReaderActivity qrScreen() {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        return Robolectric.buildActivity(QRCodeReaderActivity.class, new Intent(app, QRCodeReaderActivity.class)
                .putExtra(QRCodeReaderActivity.OPEN_HAB_URL, HUB_URL)).setup().visible().get();
    }

    @Test
    public void aScannedDeviceIsProvisionedByTheHub() {
        QRCodeReaderActivity activity = qrScreen();
        activity.onQRCodeRead("http://amie.example/hubData/addKey?devID=0203AB&pubKey=KEY1", new PointF[0]);
        runFor(1);

        assertEquals("Type: DimmingReceiver-AN (ADD)",
                ((TextView) activity.findViewById(R.id.textViewDeviceType)).getText().toString());
        activity.addDevice(null);
        waitFor(() -> activity.getString(R.string.deviceProvisioned, "0203AB").equals(toast()));
        assertTrue(hub("GET", "/stub/state", "").contains("\"devices\": {\"0203AB\": \"KEY1\"}"));
    }

    @Test
    public void anInvalidCodeIsRejected() {
        QRCodeReaderActivity activity = qrScreen();
        activity.onQRCodeRead("http://amie.example/hubData/addKey?devID=0203AB", new PointF[0]);

        assertEquals("Scanned QR Code is not valid", toast());
    }
}
