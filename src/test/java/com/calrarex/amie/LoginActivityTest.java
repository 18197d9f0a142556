/*
 * Checks that the sign-in screen opens with its username and password fields and a sign-in button
 * showing the expected label. The account is signed out, since the base class resets the login
 * manager.
 */
package com.calrarex.amie;

import android.content.ComponentName;
import android.support.design.widget.TextInputEditText;
import android.widget.Button;

import com.calrarex.amie.ui.activity.LoginActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

public class LoginActivityTest extends AppTest {

    @Test
    public void signedOutLoginActivityShowsTheSignInForm() throws Exception {
        // getActivityInfo throws when the activity is not declared in the manifest, which fails
        // the test before the screen is built.
        app.getPackageManager().getActivityInfo(new ComponentName(app, LoginActivity.class), 0);
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();

        assertNotNull((TextInputEditText) activity.findViewById(R.id.et_username_login));
        assertNotNull((TextInputEditText) activity.findViewById(R.id.et_password_login));
        Button signIn = (Button) activity.findViewById(R.id.btn_sign_in_login);
        assertEquals(activity.getString(R.string.sign_in), signIn.getText().toString());
    }
}
