/*
 * Tests the app's hub features on the local network under Robolectric. They cover finding the hub
 * on Wi-Fi and switching between local and remote mode with the matching toolbar logo, the
 * repeating AWS status check kept in preferences, and the locator service's lookups and stop. They
 * also cover hub shutdown and restart, the Settings hub URL field, the update screen and QR device
 * provisioning. Most tests begin from homeInLocalMode(). The hub stub's behaviour is set with POST
 * /stub/set and its recorded state is read with GET /stub/state. Simulated time moves only through
 * runFor(), and results are read from the latest toast, dialog or snackbar.
 */
package com.calrarex.amie.ui.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PointF;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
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
import com.calrarex.amie.service.AutoDetectOpenHabService;
import com.calrarex.amie.store.AmieStorage;
import com.calrarex.amie.ui.fragment.AmieHomeFragment;

import org.junit.Test;
import org.openhab.habdroid.ui.OpenHABMainActivity;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class HubLocalJobsTest extends AppTest {
    /**
     * The URL that discovery is expected to store; the Settings test types the same value.
     */
    private static final String HUB_URL = "http://127.0.0.220:8080";

    /**
     * Only the main looper's simulated clock moves here, and nothing is settled afterwards.
     */
    private static void runFor(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private static String toast() {
        // Returns null when no toast has been shown yet.
        return ShadowToast.getTextOfLatestToast() == null ? null : ShadowToast.getTextOfLatestToast().toString();
    }

    /**
     * Unlike the account tests, this does not settle, so callers wait for the result afterwards.
     */
    private static void confirm() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static int logo(LoginActivity activity) {
        // Returns the resource id the logo was created from; tests compare it with
        // ic_logo_home_border for local mode and ic_remote_network for remote mode.
        return shadowOf(((ImageView) activity.findViewById(R.id.tb_logo)).getDrawable()).getCreatedFromResId();
    }

    /**
     * The controller is kept so a test can pause and resume the same home screen.
     */
    private ActivityController<LoginActivity> home;

    /** The account screen of a signed-in user whose hub is found on Wi-Fi. */
    private LoginActivity homeInLocalMode() {
        onWifi("127.0.0.5");
        signedIn("AMIEHUB0001");
        home = Robolectric.buildActivity(LoginActivity.class).setup();
        LoginActivity activity = home.get();
        // Four simulated seconds let discovery's delayed work run before the test waits for local
        // mode.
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
        // Three seconds let the first AWS check store true; the stub then reports no connection.
        runFor(3);
        waitFor(() -> PreferenceManager.getDefaultSharedPreferences(app)
                .getBoolean(app.getString(R.string.pref_aws_status), false));
        hub("POST", "/stub/set", "{\"awsConnected\": false}");
        // Over 61 simulated seconds the test expects the repeating check to run again and store
        // false.
        runFor(61);
        waitFor(() -> !PreferenceManager.getDefaultSharedPreferences(app)
                .getBoolean(app.getString(R.string.pref_aws_status), true));
    }

    private boolean awsStatus(boolean otherwise) {
        return PreferenceManager.getDefaultSharedPreferences(app).getBoolean(app.getString(R.string.pref_aws_status), otherwise);
    }

    @Test
    public void theAwsCheckStartsAgainAfterRemoteModeAndTakesAShortReplyAsNoConnection() {
        LoginActivity activity = homeInLocalMode();
        runFor(3);
        waitFor(() -> awsStatus(false));
        // Remote mode for 61 seconds must stop the check; the empty proxy page then makes the
        // stub's reply short.
        AmieStorage.getInstance(app).storeConnectionMode("ConnectionTypeRemote");
        runFor(61);
        hub("POST", "/stub/set", "{\"proxyPage\": \"\"}");
        ((AmieHomeFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container_login))
                .onAmieHubAvailable("Amie hub detected", "AMIEHUB0001");
        runFor(3);

        waitFor(() -> !awsStatus(true));
    }

    @Test
    public void afterAPauseTheHomeScreenFollowsTheNetworkToRemoteMode() {
        LoginActivity activity = homeInLocalMode();
        // A dialog over the screen, twice.
        home.pause().resume().pause().resume();
        // The active network is switched to mobile and the change is broadcast; the screen, paused
        // and resumed twice, must still follow it to remote mode.
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));

        waitFor(() -> "ConnectionTypeRemote".equals(AmieStorage.getInstance(app).getConnectionMode())
                && logo(activity) == R.drawable.ic_remote_network);
    }

    private List<String> locatorResults() {
        // Collects every locator broadcast in order: "found" when SUCCESS is true, otherwise the
        // ERROR extra.
        List<String> results = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (AutoDetectOpenHabService.OPENHAB_LOCATOR.equals(intent.getAction())) {
                results.add(intent.getBooleanExtra("SUCCESS", false) ? "found"
                        : intent.getStringExtra("ERROR"));
            }
        }
        return results;
    }

    @Test
    public void aLookupWithoutWifiOrHubAddressLetsTheNextOneRunAndStopEndsTheService() {
        signedIn("AMIEHUB0001");
        AutoDetectOpenHabService.AutoDetectOpenHabServiceConnection connection =
                new AutoDetectOpenHabService.AutoDetectOpenHabServiceConnection();
        AutoDetectOpenHabService.start(app, connection);
        settle();
        // No Wi-Fi is set yet, so the first lookup reports no_wifi; the second, made after Wi-Fi
        // appears, must still run and report found.
        connection.callService();
        waitFor(() -> locatorResults().equals(Arrays.asList("no_wifi")));
        onWifi("127.0.0.5");
        connection.callService();
        waitFor(() -> locatorResults().equals(Arrays.asList("no_wifi", "found")));

        AutoDetectOpenHabService.stop(app, connection);
        // A second stop must not throw, and afterwards callService must return false.
        AutoDetectOpenHabService.stop(app, connection);
        assertFalse(connection.callService());
    }

    @Test
    public void withoutAHubOnWifiTheHomeScreenUsesRemoteMode() {
        onWifi("127.0.1.5");
        signedIn("AMIEHUB0001");
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        runFor(4);

        waitFor(() -> "ConnectionTypeRemote".equals(AmieStorage.getInstance(app).getConnectionMode())
                && logo(activity) == R.drawable.ic_remote_network);
        // With no hub found, no hub URL is stored.
        assertEquals("", AmieStorage.getInstance(app).getAmieHubUrl());
    }

    @Test
    public void shutdownAndRestartReachTheHubInLocalMode() {
        // Settings takes a hub URL without a port too.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("default_openhab_url", "http://127.0.0.220").commit();
        // The stored URL has no port, yet the test expects shutdown and restart to reach the hub.
        LoginActivity activity = homeInLocalMode();
        activity.findViewById(R.id.btn_shutdown_hub_home_amie).performClick();
        confirm();
        waitFor(() -> activity.getString(R.string.hub_shutdown_message).equals(toast()));
        activity.findViewById(R.id.btn_restart_hub_home_amie).performClick();
        confirm();
        waitFor(() -> activity.getString(R.string.hub_restart_message).equals(toast()));

        // The stub records power commands in order, so this checks both were sent and that
        // shutdown came first.
        assertTrue(hub("GET", "/stub/state", "").contains("\"power\": [\"shutdownHub\", \"restartHub\"]"));
    }

    @Test
    public void shutdownIsUnavailableInRemoteMode() {
        signedIn("AMIEHUB0001");
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Without local mode, shutdown must show e_feature_unavailable and open no confirm dialog.
        activity.findViewById(R.id.btn_shutdown_hub_home_amie).performClick();

        assertEquals(activity.getString(R.string.e_feature_unavailable), toast());
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void settingsSavesTheHubUrlOnBack() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.et__openhab_url_settings)).setText("http://127.0.0.220:8080");
        // Pressing back saves a valid URL, finishes the activity and shows the updated toast.
        activity.onBackPressed();

        assertTrue(activity.isFinishing());
        assertEquals(HUB_URL, AmieStorage.getInstance(app).getAmieHubUrl());
        assertEquals(activity.getString(R.string.info_amie_hub_url_updated), toast());
    }

    @Test
    public void settingsClearsTheUrlFromItsIconOnly() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().visible().get();
        EditText field = (EditText) activity.findViewById(R.id.et__openhab_url_settings);
        field.setText("http://127.0.0.220:8080");
        settle();
        // Index 2 of the compound drawables is the right-hand icon; its width locates the clear
        // icon at the field's right end.
        int icon = field.getCompoundDrawables()[2].getBounds().width();
        // x = width − icon − 8 lies eight pixels left of the icon, so the text must stay; the next
        // tap, at the icon's centre, must clear it.
        tap(field, field.getWidth() - icon - 8);
        assertEquals("http://127.0.0.220:8080", field.getText().toString());
        tap(field, field.getWidth() - icon / 2);
        assertEquals("", field.getText().toString());
    }

    /** A finger lifted at x within the view, as the screen reports it: raw coordinates on screen. */
    private static void tap(View view, float x) {
        int[] onScreen = new int[2];
        view.getLocationOnScreen(onScreen);
        long now = SystemClock.uptimeMillis();
        // The event is built with screen coordinates: the view's on-screen position plus x, and
        // ten pixels down.
        MotionEvent up = MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, onScreen[0] + x, onScreen[1] + 10, 0);
        // Shifting back by the view's screen position gives the event x within the view, while the
        // raw position stays on screen.
        up.offsetLocation(-onScreen[0], -onScreen[1]);
        view.dispatchTouchEvent(up);
    }

    @Test
    public void settingsKeepsAMalformedUrlWithAnError() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.et__openhab_url_settings)).setText("hub at home");
        activity.onBackPressed();

        // An invalid URL keeps the activity open with an error and stores nothing.
        assertFalse(activity.isFinishing());
        assertEquals("Please enter a valid URL",
                ((TextInputLayout) activity.findViewById(R.id.til_openhab_url_settings)).getError().toString());
        assertEquals("", AmieStorage.getInstance(app).getAmieHubUrl());
    }

    private UpdateActivity updateScreenFromMainScreen() {
        homeInLocalMode();
        OpenHABMainActivity main = Robolectric.buildActivity(OpenHABMainActivity.class).setup().get();
        // The update screen is reached through the main screen's nav item, and the intent it
        // starts is used to build UpdateActivity.
        main.findViewById(R.id.nav_hub_update).performClick();
        Intent update = shadowOf(main).getNextStartedActivity();
        UpdateActivity activity = Robolectric.buildActivity(UpdateActivity.class, update).setup().get();
        // The update check runs in an intent service, so it must be executed here.
        runStartedIntentServices();
        return activity;
    }

    @Test
    public void localUpdateShowsTheUpdateAndInstallsIt() {
        // Forty copies of the 25-character phrase give 1,000 characters of release notes, far
        // wider than the screen.
        String notes = new String(new char[40]).replace("\0", "Quicker scene switching; ");
        hub("POST", "/stub/set", "{\"update\": {\"available\": true, \"info\": {\"Publisher\": \"Amie\","
                + " \"Version\": \"2.1.0\", \"ReleaseNotes\": \"" + notes + "\"}}}");
        UpdateActivity activity = updateScreenFromMainScreen();
        TableLayout table = (TableLayout) activity.findViewById(R.id.contentTable);
        // Three rows appear: the publisher row, then version at index 1 and release notes at index
        // 2; each row has its label at column 0 and its value at column 2.
        waitFor(() -> table.getChildCount() == 3);

        TableRow version = (TableRow) table.getChildAt(1);
        assertEquals("Version", ((TextView) version.getChildAt(0)).getText().toString());
        assertEquals("2.1.0", ((TextView) version.getChildAt(2)).getText().toString());
        // Long release notes wrap within the screen.
        View releaseNotes = ((TableRow) table.getChildAt(2)).getChildAt(2);
        // The notes cell must end within the table, so it has to wrap rather than widen.
        assertTrue(releaseNotes.getRight() <= table.getWidth());
        activity.findViewById(R.id.buttonUpdateNow).performClick();
        // The stub records each version it was asked to install.
        waitFor(() -> hub("GET", "/stub/state", "").contains("\"installedUpdates\": [\"2.1.0\"]"));
        waitFor(() -> activity.getWindow().getDecorView().findViewById(R.id.snackbar_text) != null);
        assertEquals("Installing version 2.1.0. The hub restarts when it is done.", ((TextView) activity.getWindow()
                .getDecorView().findViewById(R.id.snackbar_text)).getText().toString());
    }

    @Test
    public void aFailedInstallSaysSoAndLetsTheUserTryAgain() {
        UpdateActivity activity = updateScreenFromMainScreen();
        waitFor(() -> ((TableLayout) activity.findViewById(R.id.contentTable)).getChildCount() == 3);
        // Old firmware is set only after the check has succeeded, so only the install fails and
        // the button must stay enabled.
        hub("POST", "/stub/set", "{\"oldFirmware\": true}");
        activity.findViewById(R.id.buttonUpdateNow).performClick();

        waitFor(() -> activity.getWindow().getDecorView().findViewById(R.id.snackbar_text) != null);
        assertEquals(activity.getString(R.string.connection_error), ((TextView) activity.getWindow()
                .getDecorView().findViewById(R.id.snackbar_text)).getText().toString());
        assertTrue(activity.findViewById(R.id.buttonUpdateNow).isEnabled());
    }

    @Test
    public void localUpdateWithoutUpdateSaysSo() {
        hub("POST", "/stub/set", "{\"update\": {\"available\": false, \"info\": {\"Publisher\": \"Amie\","
                + " \"Version\": \"2.0.0\", \"ReleaseNotes\": \"-\"}}}");
        UpdateActivity activity = updateScreenFromMainScreen();
        String noUpdate = activity.getString(R.string.no_update);

        waitFor(() -> noUpdate.equals(((TextView) activity.findViewById(R.id.update_status)).getText().toString()));
        // Choosing "later" must lead back to the main screen.
        activity.onUpdateLaterClicked(null);
        assertEquals(OpenHABMainActivity.class, nextStartedActivity(activity));
    }

    @Test
    public void aFailedUpdateCheckOnAnOnlineHubSaysItNeedsNewSoftware() {
        // Set before the check, so the check itself fails while the hub is reachable.
        hub("POST", "/stub/set", "{\"oldFirmware\": true}");
        UpdateActivity activity = updateScreenFromMainScreen();

        waitFor(() -> activity.getString(R.string.hub_not_updated).equals(toast()));
    }

    @Test
    public void aFailedUpdateCheckOnAnUnreachableHubSaysItIsOffline() {
        // Local mode and the URL are stored directly; the test expects a hub that cannot be
        // reached to be reported as offline.
        onWifi("127.0.1.5");
        AmieStorage.getInstance(app).storeConnectionMode("ConnectionTypeLocal");
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("default_openhab_url", "http://127.0.1.220:8080").commit();
        UpdateActivity activity = Robolectric.buildActivity(UpdateActivity.class).setup().get();
        runStartedIntentServices();

        waitFor(() -> activity.getString(R.string.hub_offline).equals(toast()));
    }

    private QRCodeReaderActivity qrScreen() {
        // Camera support is switched on so the QR screen can set up; the screen gets the hub URL
        // as an extra.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        return Robolectric.buildActivity(QRCodeReaderActivity.class, new Intent(app, QRCodeReaderActivity.class)
                .putExtra(QRCodeReaderActivity.OPEN_HAB_URL, HUB_URL)).setup().visible().get();
    }

    @Test
    public void aScannedDeviceIsProvisionedByTheHub() {
        QRCodeReaderActivity activity = qrScreen();
        // The code's URL carries devID and pubKey. The screen shows a device type derived from the
        // devID, and addDevice sends the pair to the hub.
        activity.onQRCodeRead("http://amie.example/hubData/addKey?devID=0203AB&pubKey=KEY1", new PointF[0]);
        runFor(1);

        assertEquals("Type: DimmingReceiver-AN (ADD)",
                ((TextView) activity.findViewById(R.id.textViewDeviceType)).getText().toString());
        activity.addDevice(null);
        waitFor(() -> activity.getString(R.string.deviceProvisioned, "0203AB").equals(toast()));
        // The stub stores each provisioned device id with its key.
        assertTrue(hub("GET", "/stub/state", "").contains("\"devices\": {\"0203AB\": \"KEY1\"}"));
    }

    @Test
    public void anInvalidCodeIsRejected() {
        QRCodeReaderActivity activity = qrScreen();
        // A code without pubKey is refused with a toast.
        activity.onQRCodeRead("http://amie.example/hubData/addKey?devID=0203AB", new PointF[0]);
        assertEquals("Scanned QR Code is not valid", toast());

        // Add has nothing to send.
        activity.addDevice(null);
        runFor(3);
        // The count staying at one shows that addDevice sent nothing and showed no second toast.
        assertEquals(1, ShadowToast.shownToastCount());
    }
}
