/*
 * Tests LoginActivity's account flows against the stub server under Robolectric: sign-in, sign-up,
 * forgot password, change password, profile editing, unlinking and linking the hub, log-out and
 * token refresh. The helpers type into fields, click views and settle, read the fragment in
 * container_login, and read snackbar text and TextInputLayout errors. Every helper reads the
 * activity field, so start() or signedInHome() must run first. Tests move through screens with the
 * activity's click handlers or with real view clicks, then wait for the fragment or stored state
 * they expect.
 */
package com.calrarex.amie.ui.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.TextView;

import com.calrarex.amie.AppTest;
import com.calrarex.amie.R;
import com.calrarex.amie.sdk.AmieAccessToken;
import com.calrarex.amie.sdk.AmieLoginManager;
import com.calrarex.amie.ui.fragment.AmieChangePasswordFragment;
import com.calrarex.amie.ui.fragment.AmieEditFragment;
import com.calrarex.amie.ui.fragment.AmieHomeFragment;
import com.calrarex.amie.ui.fragment.AmieSignInFragment;
import com.calrarex.amie.ui.fragment.AmieSignUpFragment;
import com.google.android.gms.location.places.ui.PlaceAutocomplete;

import org.junit.Test;
import org.openhab.habdroid.ui.OpenHABMainActivity;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AccountJobsTest extends AppTest {
    private LoginActivity activity;

    private LoginActivity start() {
        // Building through setup() takes the activity through create, start and resume. The
        // instance is kept in the field that the other helpers read.
        activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        return activity;
    }

    private LoginActivity signedInHome() {
        // The account must exist on the stub before the sign-in form is filled in. The helper
        // returns only once the home fragment shows.
        accountExists("alice", "secret1", "alice@example.com", "AMIEHUB0001");
        start();
        type(R.id.et_username_login, "alice");
        type(R.id.et_password_login, "secret1");
        click(R.id.btn_sign_in_login);
        waitFor(() -> shown() instanceof AmieHomeFragment);
        return activity;
    }

    private Fragment shown() {
        // Only one fragment sits in container_login at a time, so its type tells which screen is
        // up.
        return activity.getSupportFragmentManager().findFragmentById(R.id.container_login);
    }

    /**
     * Only the text is set and nothing is settled; validation runs when a button is clicked.
     */
    private void type(int field, String text) {
        ((EditText) activity.findViewById(field)).setText(text);
    }

    private void click(int view) {
        activity.findViewById(view).performClick();
        // Settling after the click lets the work that the click starts run before the test
        // asserts.
        settle();
    }

    private String text(int view) {
        return ((TextView) activity.findViewById(view)).getText().toString();
    }

    private CharSequence error(int layout) {
        return ((TextInputLayout) activity.findViewById(layout)).getError();
    }

    /**
     * Returns null while no snackbar is attached to the window, so waiting on a non-null value
     * waits for the first snackbar.
     */
    private String snackbar() {
        TextView text = (TextView) activity.getWindow().getDecorView().findViewById(R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    private void pickCity(String city) {
        // This assumes openPlaceAutoComplete was just called: the intent that was started for a
        // result is checked to be the place picker. That intent is then answered with the city as
        // the chosen place name.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(PlaceAutocomplete.ACTION_PICK_PLACE, picker.getAction());
        shadowOf(activity).receiveResult(picker, LoginActivity.RESULT_OK,
                new Intent().putExtra(PlaceAutocomplete.EXTRA_PLACE_NAME, city));
        // 200 ms of main-looper time lets the activity handle the picker result.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    private void confirm() {
        // This takes the most recent dialog and fails if none was shown.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    @Test
    public void signInStoresTheTokenAndShowsTheAccount() {
        signedInHome();

        assertTrue(AmieLoginManager.getInstance().isLoggedIn());
        assertEquals("Username: alice", text(R.id.tv_username_home_amie));
        assertEquals("Hub ID: AMIEHUB0001", text(R.id.tv_hub_id_home_amie));
    }

    @Test
    public void signInWithAnEmptyFieldShowsTheValidatorMessage() {
        start();
        type(R.id.et_username_login, "alice");
        click(R.id.btn_sign_in_login);

        // Only the password was left empty, so only its layout may show an error.
        assertNull(error(R.id.til_username_login));
        assertNotEquals(null, error(R.id.til_password_login));
        assertFalse(AmieLoginManager.getInstance().isLoggedIn());
    }

    @Test
    public void signInWithAWrongPasswordShowsTheServersMessage() {
        accountExists("alice", "secret1", "alice@example.com", "AMIEHUB0001");
        start();
        type(R.id.et_username_login, "alice");
        type(R.id.et_password_login, "wrong-1");
        click(R.id.btn_sign_in_login);

        waitFor(() -> snackbar() != null);
        // The snackbar shows the server's own wording, not an app string.
        assertEquals("Invalid username and password combination", snackbar());
        assertFalse(AmieLoginManager.getInstance().isLoggedIn());
    }

    @Test
    public void signUpWithTheHubOnWifiCreatesTheAccount() {
        onWifi("127.0.0.5");
        start();
        // The click handlers take a View that the tests pass as null.
        activity.onSignUpClicked(null);
        waitFor(() -> shown() instanceof AmieSignUpFragment);
        type(R.id.et_username_sign_up, "bob42");
        type(R.id.et_password_sign_up, "secret2");
        type(R.id.et_password_retype_sign_up, "secret2");
        type(R.id.et_name_sign_up, "Bob Jones");
        type(R.id.et_email_sign_up, "bob@example.com");
        activity.openPlaceAutoComplete();
        pickCity("Mumbai");
        click(R.id.btn_create_account_sign_up);

        // The progress dialog is replaced by the result dialog when the request ends, so the
        // latest dialog stops being a ProgressDialog.
        waitFor(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        assertEquals("Account bob42 created. Please sign in.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        confirm();
        assertTrue(shown() instanceof AmieSignInFragment);
        // Signing in with the new credentials shows that the server really stored the account.
        signInForReal("bob42", "secret2");
    }

    @Test
    public void signUpWithoutAHubOnWifiShowsTheNoHubMessage() {
        // On this address the test expects no hub to be found.
        onWifi("127.0.1.5");
        start();
        activity.onSignUpClicked(null);

        waitFor(() -> snackbar() != null);
        assertEquals(activity.getString(R.string.e_unable_to_find_hub_id), snackbar());
        // Without a hub id, the sign-up screen never opens.
        assertFalse(shown() instanceof AmieSignUpFragment);
    }

    @Test
    public void signUpRejectsAUsernameWithOtherCharacters() {
        start();
        // Sign-up is opened directly with a hub id, so this test needs no Wi-Fi setup.
        activity.openSignUpFragment("AMIEHUB0001");
        settle();
        // The underscore is the only character outside letters and digits, and it alone must
        // trigger the username error.
        type(R.id.et_username_sign_up, "bob_42");
        click(R.id.btn_create_account_sign_up);

        assertEquals(activity.getString(R.string.e_username), error(R.id.til_username_sign_up).toString());
    }

    @Test
    public void forgotPasswordShowsTheServersMessage() {
        accountExists("alice", "secret1", "alice@example.com", "AMIEHUB0001");
        start();
        activity.onForgotPasswordClick(null);
        settle();
        type(R.id.et_email_forgot_password, "alice@example.com");
        click(R.id.btn_continue_forgot_password);

        waitFor(() -> snackbar() != null);
        assertEquals("A password reset link was sent to alice@example.com", snackbar());
    }

    @Test
    public void forgotPasswordRejectsAMalformedEmail() {
        start();
        activity.onForgotPasswordClick(null);
        settle();
        // An address without "@" must be refused before any request is made.
        type(R.id.et_email_forgot_password, "alice.example.com");
        click(R.id.btn_continue_forgot_password);

        assertNotEquals(null, error(R.id.til_email_forgot_password));
    }

    @Test
    public void changePasswordTakesTheNewPassword() {
        signedInHome();
        activity.onChangePasswordClick(null);
        waitFor(() -> shown() instanceof AmieChangePasswordFragment);
        type(R.id.et_current_password_change_password, "secret1");
        type(R.id.et_password_change_password, "secret9");
        // The retyped password differs from the new one, so an error must appear and the screen
        // must stay; the matching retype that follows goes through.
        type(R.id.et_password_retype_change_password, "secret8");
        click(R.id.btn_change_password);
        assertNotEquals(null, error(R.id.til_password_retype_change_password));
        assertTrue(shown() instanceof AmieChangePasswordFragment);

        type(R.id.et_password_retype_change_password, "secret9");
        click(R.id.btn_change_password);
        waitFor(() -> shown() instanceof AmieHomeFragment);
        assertEquals("Your password was changed", snackbar());
        // Logging out and signing in with secret9 proves the server took the new password.
        AmieLoginManager.getInstance().logOut();
        signInForReal("alice", "secret9");
    }

    @Test
    public void changePasswordRejectsAShortNewPassword() {
        signedInHome();
        activity.onChangePasswordClick(null);
        settle();
        type(R.id.et_current_password_change_password, "secret1");
        type(R.id.et_password_change_password, "abc");
        click(R.id.btn_change_password);

        // The check uses contains rather than equals, so the error text may hold more than the
        // length message.
        assertTrue(error(R.id.til_password_change_password).toString().contains(activity.getString(R.string.e_password_lenght)));
    }

    @Test
    public void editProfileStoresTheAccountAndHomeShowsIt() {
        signedInHome();
        activity.onEditDetailsClick(null);
        waitFor(() -> shown() instanceof AmieEditFragment);
        type(R.id.et_name_edit, "Alice Brown");
        activity.openPlaceAutoComplete();
        pickCity("Chennai");
        type(R.id.et_contact_edit, "9876543210");
        click(R.id.btn_update_account_edit);

        waitFor(() -> shown() instanceof AmieHomeFragment);
        assertEquals("City: Chennai", text(R.id.tv_city_home_amie));
        assertEquals("Name: Alice Brown", text(R.id.tv_name_home_amie));
        // The stored account must change too, not only the home screen's text.
        assertEquals("Chennai", AmieLoginManager.getInstance().getAmieAccount().city);
    }

    @Test
    public void aPasswordChangeOrProfileUpdateThatEndsAfterTheUserLeftStillCounts() {
        signedInHome();
        activity.onChangePasswordClick(null);
        waitFor(() -> shown() instanceof AmieChangePasswordFragment);
        type(R.id.et_current_password_change_password, "secret1");
        type(R.id.et_password_change_password, "secret9");
        type(R.id.et_password_retype_change_password, "secret9");
        // The click is not settled before the user goes back, so the request ends after its
        // fragment has left. The test expects both requests to take effect anyway.
        activity.findViewById(R.id.btn_change_password).performClick();
        activity.onBackPressed();
        activity.onEditDetailsClick(null);
        waitFor(() -> shown() instanceof AmieEditFragment);
        type(R.id.et_name_edit, "Alice Brown");
        activity.openPlaceAutoComplete();
        pickCity("Chennai");
        activity.findViewById(R.id.btn_update_account_edit).performClick();
        activity.onBackPressed();

        // Once the profile city is stored, signing in with secret9 also proves the password change
        // landed.
        waitFor(() -> "Chennai".equals(AmieLoginManager.getInstance().getAmieAccount().city));
        AmieLoginManager.getInstance().logOut();
        signInForReal("alice", "secret9");
    }

    @Test
    public void editProfileRejectsATypedCity() {
        signedInHome();
        activity.onEditDetailsClick(null);
        waitFor(() -> shown() instanceof AmieEditFragment);
        // A city typed by hand, rather than picked from the place picker, must be refused with
        // e_city.
        type(R.id.et_city_edit, "Chennai");
        click(R.id.btn_update_account_edit);

        assertEquals(activity.getString(R.string.e_city), error(R.id.til_city_edit).toString());
    }

    @Test
    public void unlinkAfterSixTapsAndLinkAgainFromTheHubOnWifi() {
        onWifi("127.0.0.5");
        signedInHome();
        // Six taps are needed before the confirm dialog appears; unlinking then clears the hub id
        // to "" and relabels the button to link_hub.
        for (int tap = 0; tap < 6; tap++) {
            click(R.id.btn_link_hub_home_amie);
        }
        confirm();

        waitFor(() -> text(R.id.btn_link_hub_home_amie).equals(activity.getString(R.string.link_hub)));
        assertEquals("", AmieLoginManager.getInstance().getAmieAccount().hubId);
        // One tap on the relabelled button links again, using the hub found on Wi-Fi.
        click(R.id.btn_link_hub_home_amie);
        waitFor(() -> "AMIEHUB0001".equals(AmieLoginManager.getInstance().getAmieAccount().hubId));
        waitFor(() -> text(R.id.tv_hub_id_home_amie).equals("Hub ID: AMIEHUB0001"));
    }

    @Test
    public void logOutClearsTheAccountAndShowsSignIn() {
        signedInHome();
        activity.onLogOutClicked(null);
        settle();

        assertTrue(shown() instanceof AmieSignInFragment);
        assertNull(AmieLoginManager.getInstance().getAccessToken());
        assertNull(AmieLoginManager.getInstance().getAmieAccount());
    }

    @Test
    public void aTokenAboutToExpireIsRefreshedAtStart() {
        signedInHome();
        AmieAccessToken old = AmieLoginManager.getInstance().getAccessToken();
        // expiresIn is an absolute time in milliseconds; now plus 24 × 3600 × 1000 = 86,400,000 ms
        // sets expiry one day ahead. The test expects that to count as about to expire.
        old.expiresIn = new Date().getTime() + 24 * 3600 * 1000L;
        AmieLoginManager.getInstance().storeAccessToken(old);
        // Starting the main activity is what triggers the refresh, and the refresh runs in an
        // intent service that runStartedIntentServices executes.
        Robolectric.buildActivity(OpenHABMainActivity.class).setup();

        runStartedIntentServices();
        // The refresh has happened once the stored token string differs from the old one.
        waitFor(() -> !old.accessToken.equals(AmieLoginManager.getInstance().getAccessToken().accessToken));
        assertFalse(AmieLoginManager.getInstance().getAccessToken().isAboutToExpire());
    }
}
