/*
 * Base class for the app's Robolectric tests. Before each test it resets static state that would
 * otherwise carry over, registers binders for three bound services, and resets the test hub over
 * HTTP. Helpers let tests set up the hub and the account API over plain HTTP, sign in, fake a
 * Wi-Fi connection, and run the main looper until a condition holds. They also collect shown
 * texts, tap popup menu items, and run started intent services. waitFor and settle are the only
 * way posted work and network replies reach the UI here, so assertions on the screen go through
 * them.
 */
package com.calrarex.amie;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.calrarex.amie.aws.AmiePubSubService;
import com.calrarex.amie.sdk.AmieAccessToken;
import com.calrarex.amie.sdk.AmieAccount;
import com.calrarex.amie.sdk.AmieLoginManager;
import com.calrarex.amie.sdk.response.AmieSignInResponse;
import com.calrarex.amie.service.AmieCheckAwsService;
import com.calrarex.amie.service.AutoDetectOpenHabService;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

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
        // The login manager is a process-wide singleton, and the hub lookup and the AWS check keep
        // their in-progress flags in statics; each test is a new process here.
        ReflectionHelpers.setStaticField(AmieLoginManager.class, "mAmieLoginManager", null);
        // Resets the hub lookup's flag to true and the AWS check's flag to false before each test,
        // so neither starts a test looking busy.
        ReflectionHelpers.setStaticField(AutoDetectOpenHabService.class, "isReady", new AtomicBoolean(true));
        ReflectionHelpers.setStaticField(AmieCheckAwsService.class, "isRunning", new AtomicBoolean(false));
        bindServices(app);
        // Puts the test hub back in its default state, so each test starts from the same items and
        // sitemap.
        hub("POST", "/stub/reset", "");
    }

    /** The hub stand-in's HTTP API (tools/test starts it), for setting up and reading its state. */
    public static String hub(String method, String path, String body) {
        return http(method, "http://127.0.0.220" + path, body);
    }

    /** Creates an account through the account API stand-in, as another phone would. */
    protected static void accountExists(String username, String password, String email, String hubId) {
        // Form-encoded body in which only the email is URL-encoded, so username, password and hub
        // id must already be safe in a form.
        http("POST", "https://api.smarthub.example/api/user", "username=" + username + "&password=" + password
                + "&full_name=Alice+Smith&email=" + encode(email) + "&city=Pune&phone_number=&referral_code="
                + "&Hub_id=" + hubId);
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    private static String http(String method, String url, String body) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(method);
            if (method.equals("POST")) {
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes("UTF-8"));
                }
            }
            // Status codes of 400 and above are read from the error stream, so the caller gets the
            // error body instead of an exception.
            InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // read returns -1 at end of stream, which ends the loop.
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            return bytes.toString("UTF-8");
        } catch (IOException e) {
            // Turns any I/O failure into a test failure that names the URL.
            throw new AssertionError("Stand-in not reachable (run the tests with tools/test): " + url, e);
        }
    }

    /** Runs the main looper until the condition holds, as replies arrive from the stand-ins. */
    public static void waitFor(BooleanSupplier condition) {
        // A 15-second deadline measured in real time, since replies come from other threads and
        // servers.
        long end = System.currentTimeMillis() + 15000;
        // Settles before the first check and after each failed one, so posted callbacks run before
        // the condition is read again.
        for (settle(); !condition.getAsBoolean(); settle()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting");
            }
            try {
                // Real sleep lets background network threads make progress between looper runs.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Lets the main looper run for a moment: what is queued, and the next frame's layout. */
    public static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /** Every text that the view tree shows. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // Depth-first and in child order, so texts come out in the order the views are laid out.
        // TextView subclasses such as buttons are included.
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    /** Taps the item with this title in the popup menu that is showing. */
    public static void clickPopupMenuItem(String title) {
        // Every attached root view. They are walked from the last, so the most recently added
        // window, such as an open popup, is searched first.
        List<View> windows = ReflectionHelpers.getField(WindowManagerGlobal.getInstance(), "mViews");
        for (int w = windows.size() - 1; w >= 0; w--) {
            ListView list = findListView(windows.get(w));
            // Windows without a list view are skipped.
            for (int i = 0; list != null && i < list.getAdapter().getCount(); i++) {
                if (title.equals(((MenuItem) list.getAdapter().getItem(i)).getTitle().toString())) {
                    // Fires the item click with no row view, then settles so the click's effects
                    // run.
                    list.performItemClick(null, i, 0);
                    settle();
                    return;
                }
            }
        }
        throw new AssertionError("No menu item " + title);
    }

    private static ListView findListView(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView list = findListView(((ViewGroup) view).getChildAt(i));
            if (list != null) {
                return list;
            }
        }
        return null;
    }

    /** Runs the intent services that the app started, as Android would. */
    protected void runStartedIntentServices() {
        // Takes every queued start request; anything that is not an IntentService is dropped
        // unrun.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            Class<?> serviceClass = ReflectionHelpers.loadClass(app.getClassLoader(), intent.getComponent().getClassName());
            if (IntentService.class.isAssignableFrom(serviceClass)) {
                // Creates a fresh service for each intent and delivers it as one start command
                // with id 1.
                Robolectric.buildService(serviceClass.asSubclass(Service.class), intent).create().startCommand(0, 1);
            }
        }
    }

    /** The phone joins a Wi-Fi network with this address; its hub is the same with 220 last. */
    protected void onWifi(String address) {
        ConnectivityManager connectivityManager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Makes the active network a connected Wi-Fi network, as NetworkConnectivityInfo and
        // similar checks read it.
        shadowOf(connectivityManager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        WifiManager wifiManager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        try {
            // WifiInfo has no public setter for the address, so a hidden method is called by
            // reflection.
            ReflectionHelpers.callInstanceMethod(wifiInfo, "setInetAddress",
                    ReflectionHelpers.ClassParameter.from(InetAddress.class, InetAddress.getByName(address)));
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        shadowOf(wifiManager).setConnectionInfo(wifiInfo);
    }

    @SuppressWarnings("unchecked")
    public static void bindServices(Application app) {
        // Android calls onServiceDisconnected only when the service's process dies, not on unbind.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        // One binder per service class is registered for an intent naming that class, so
        // bindService with such an intent connects to this instance.
        for (Class<? extends Service> serviceClass : new Class[]{AmiePubSubService.class,
                AutoDetectOpenHabService.class, AmieCheckAwsService.class}) {
            Intent intent = new Intent(app, serviceClass);
            // Only create is run; the binder comes straight from onBind.
            Service service = Robolectric.buildService(serviceClass, intent).create().get();
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                    new ComponentName(app, serviceClass), service.onBind(intent));
        }
    }

    /** Signs in through the account API stand-in and stores the account, as the sign-in screen does. */
    protected static void signInForReal(String username, String password) {
        // Runs the real sign-in; on success it loads the account, and the wait below ends once
        // that account is stored.
        AmieLoginManager.getInstance().signIn(username, password, new AmieLoginManager.AmieSignInCallback() {
            public void onSuccess() {
                AmieLoginManager.getInstance().fetchAccount(null);
            }

            public void onFailure(AmieSignInResponse response) {
                // A failed sign-in fails the test with the API's error description.
                throw new AssertionError(response.errorDescription);
            }
        });
        waitFor(() -> AmieLoginManager.getInstance().getAmieAccount() != null);
    }

    /** Stores what a finished sign-in leaves behind: a token valid for a week and the account. */
    protected AmieAccount signedIn(String hubId) {
        AmieAccessToken token = new AmieAccessToken();
        token.accessToken = "token-1";
        token.refreshToken = "refresh-1";
        // An absolute expiry time in epoch milliseconds: now plus 7 × 24 × 3600 × 1000 =
        // 604,800,000 ms. The final 1000L makes the product long.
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
        // Null when the activity started nothing; the intent is consumed either way.
        return next == null ? null : ReflectionHelpers.loadClass(activity.getClassLoader(),
                next.getComponent().getClassName());
    }
}
