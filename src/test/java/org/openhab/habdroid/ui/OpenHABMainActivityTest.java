/*
 * Checks where the launcher screen sends the user, using Robolectric. A signed-out user, or an
 * account without a hub, goes to LoginActivity. A signed-in user with a hub gets navigation
 * buttons that each start one screen. Up from the account screen returns to the same main screen
 * unless the user logged out there. Robolectric records started activities without running them,
 * so the account round trip is replayed by hand in the order Android runs its steps.
 */
package org.openhab.habdroid.ui;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.calrarex.amie.AppTest;
import com.calrarex.amie.R;
import com.calrarex.amie.ui.activity.LoginActivity;
import com.calrarex.amie.ui.activity.QRCodeReaderActivity;
import com.calrarex.amie.ui.activity.SceneActivity;
import com.calrarex.amie.ui.activity.ScheduleListActivity;
import com.calrarex.amie.ui.activity.SettingsActivity;
import com.calrarex.amie.ui.activity.UpdateActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class OpenHABMainActivityTest extends AppTest {

    @Test
    public void launcherSendsASignedOutUserToSignIn() {
        OpenHABMainActivity activity = Robolectric.buildActivity(OpenHABMainActivity.class).setup().get();

        assertEquals(LoginActivity.class, nextStartedActivity(activity));
        // The launcher must finish itself as well as start sign-in.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void launcherSendsAnAccountWithoutHubToSignIn() {
        // An empty hub id counts as an account without a hub.
        signedIn("");
        OpenHABMainActivity activity = Robolectric.buildActivity(OpenHABMainActivity.class).setup().get();

        assertEquals(LoginActivity.class, nextStartedActivity(activity));
    }

    @Test
    public void eachNavigationButtonOpensItsScreen() {
        signedIn("hub-1");
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("default_openhab_url", "http://127.0.0.220:8080").commit();
        OpenHABMainActivity activity = Robolectric.buildActivity(OpenHABMainActivity.class).setup().get();

        int[] buttons = {R.id.nav_account, R.id.nav_scenes, R.id.nav_schedules, R.id.nav_add_device,
                R.id.nav_settings, R.id.nav_hub_update};
        Class<?>[] screens = {LoginActivity.class, SceneActivity.class, ScheduleListActivity.class,
                QRCodeReaderActivity.class, SettingsActivity.class, UpdateActivity.class};
        // Buttons and screens are paired by index; the add-device screen must also get the hub URL
        // as an extra.
        for (int i = 0; i < buttons.length; i++) {
            activity.findViewById(buttons[i]).performClick();
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
            if (screens[i] == QRCodeReaderActivity.class) {
                assertEquals("http://127.0.0.220:8080", started.getStringExtra(QRCodeReaderActivity.OPEN_HAB_URL));
            }
        }
    }

    /** Opens the account screen from the main screen, then goes Up from it with the user signed in or not. */
    private LoginActivity accountScreen(ActivityController<OpenHABMainActivity> main, boolean logOut) {
        main.get().findViewById(R.id.nav_account).performClick();
        // The account screen is started for a result; the plain started-activity queue is read as
        // well, so later checks on main see only what happens after Up.
        ShadowActivity.IntentForResult started = shadowOf(main.get()).getNextStartedActivityForResult();
        shadowOf(main.get()).getNextStartedActivity();
        // main is paused and stopped before the account screen is built, matching the order
        // Android uses when one screen covers another.
        main.pause().stop();
        ActivityController<LoginActivity> account = Robolectric.buildActivity(LoginActivity.class, started.intent);
        if (started.requestCode >= 0) {
            // As Android does for an activity started for a result.
            shadowOf(account.get()).setCallingActivity(main.get().getComponentName());
        }
        account.setup();
        if (logOut) {
            account.get().onLogOutClicked(null);
        }
        // Up is sent as the home menu item.
        account.get().onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        account.pause().stop();
        // The cancelled result reaches main before it restarts and resumes.
        shadowOf(main.get()).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        main.restart().resume();
        return account.get();
    }

    @Test
    public void upFromTheAccountScreenReturnsToTheOneMainScreenWhichHandsOverToSignInAfterLogOut() {
        signedIn("hub-1");
        ActivityController<OpenHABMainActivity> main = Robolectric.buildActivity(OpenHABMainActivity.class).setup();

        LoginActivity account = accountScreen(main, false);
        assertTrue(account.isFinishing());
        // Without a log-out, Up must start nothing new, so the existing main screen is reused and
        // stays open.
        assertEquals(null, nextStartedActivity(account));
        assertFalse(main.get().isFinishing());

        account = accountScreen(main, true);
        assertTrue(account.isFinishing());
        assertTrue(main.get().isFinishing());
        // After a log-out, the same main screen must finish and start sign-in.
        assertEquals(LoginActivity.class, nextStartedActivity(main.get()));
    }
}
