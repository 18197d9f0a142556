package com.calrarex.amie;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;

import com.calrarex.amie.aws.AmiePubSubService;
import com.calrarex.amie.sdk.AmieAccessToken;
import com.calrarex.amie.sdk.AmieAccount;
import com.calrarex.amie.sdk.AmieLoginManager;
import com.calrarex.amie.service.AmieCheckAwsService;
import com.calrarex.amie.service.AutoDetectOpenHabService;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Date;

import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the app's tests: one fresh app per test, with the bound services that Android would
 * create on bindService.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected Application app;

    @Before
    public void startApp() {
        app = RuntimeEnvironment.getApplication();
        // The login manager is a process-wide singleton; each test is a new process here.
        ReflectionHelpers.setStaticField(AmieLoginManager.class, "mAmieLoginManager", null);
        bindServices(app);
    }

    @SuppressWarnings("unchecked")
    public static void bindServices(Application app) {
        for (Class<? extends Service> serviceClass : new Class[]{AmiePubSubService.class,
                AutoDetectOpenHabService.class, AmieCheckAwsService.class}) {
            Intent intent = new Intent(app, serviceClass);
            Service service = Robolectric.buildService(serviceClass, intent).create().get();
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                    new ComponentName(app, serviceClass), service.onBind(intent));
        }
    }

    /** Stores what a finished sign-in leaves behind: a token valid for a week and the account. */
    protected AmieAccount signedIn(String hubId) {
        AmieAccessToken token = new AmieAccessToken();
        token.accessToken = "token-1";
        token.refreshToken = "refresh-1";
        token.expiresIn = new Date().getTime() + 7 * 24 * 3600 * 1000L;
        AmieLoginManager.getInstance().storeAccessToken(token);
        AmieAccount account = new AmieAccount();
        account.username = "alice";
        account.fullName = "Alice Smith";
        account.hubId = hubId;
        AmieLoginManager.getInstance().storeAmieAccount(account);
        return account;
    }

    protected static Class<?> nextStartedActivity(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next == null ? null : ReflectionHelpers.loadClass(activity.getClassLoader(),
                next.getComponent().getClassName());
    }
}
