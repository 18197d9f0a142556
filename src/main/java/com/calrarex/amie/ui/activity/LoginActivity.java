/*
 * Login screen that swaps sign-in, sign-up, home and account fragments in one container and ties
 * itself to hub discovery. While started, it binds AutoDetectOpenHabService, listens for network
 * changes and keeps the pub/sub connector connected; onStop undoes all three. On each network
 * change to Wi-Fi it asks the bound service to locate the hub, and results come back through a
 * broadcast receiver registered only while the activity is resumed. The back button and toolbar up
 * arrow share one exit path that leaves to the main activity once a logged-in account has a hub
 * ID.
 */
package com.calrarex.amie.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import bolts.Continuation;
import bolts.Task;

import com.amazonaws.util.StringUtils;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlaceAutocomplete;
import com.calrarex.amie.R;
import com.calrarex.amie.aws.AmiePubSubServiceConnector;
import com.calrarex.amie.receiver.NetworkChangeReceiver;
import com.calrarex.amie.sdk.AmieAccount;
import com.calrarex.amie.sdk.AmieLoginManager;
import com.calrarex.amie.service.AmieHubTracker;
import com.calrarex.amie.service.AutoDetectOpenHabService;
import com.calrarex.amie.ui.fragment.AmieChangePasswordFragment;
import com.calrarex.amie.ui.fragment.AmieEditFragment;
import com.calrarex.amie.ui.fragment.AmieForgotPasswordFragment;
import com.calrarex.amie.ui.fragment.AmieHomeFragment;
import com.calrarex.amie.ui.fragment.AmieSignInFragment;
import com.calrarex.amie.ui.fragment.AmieSignUpFragment;
import com.calrarex.amie.ui.fragment.Resumable;
import com.calrarex.amie.util.AmieUtilities;

import org.openhab.habdroid.core.NetworkConnectivityInfo;
import org.openhab.habdroid.ui.OpenHABMainActivity;

/**
 * Receives hub lookup results as an AmieHubTracker, through amieHubTrackerReceiver.
 */
public class LoginActivity extends AppCompatActivity implements AmieHubTracker {
    private final static String TAG = LoginActivity.class.getSimpleName();
    private NetworkChangeReceiver mNetworkChangeReceiver;
    /**
     * Matched in onActivityResult to pick out results from the place picker.
     */
    public static final int PLACE_AUTOCOMPLETE_REQUEST_CODE = 8362;

    private View page;
    FragmentManager.OnBackStackChangedListener backStackChangedListener;

    /**
     * Wraps this activity so broadcast results reach onAmieHubAvailable or onAmieHubUnAvailable;
     * registered in onResume and unregistered in onPause.
     */
    private AutoDetectOpenHabService.AmieHubTrackerReceiver amieHubTrackerReceiver =
        new AutoDetectOpenHabService.AmieHubTrackerReceiver(this);
    /**
     * One connection object is used for binding in onStart, unbinding in onStop and triggering
     * lookups in onNetworkChange, so its bound flag reflects this activity's binding.
     */
    private AutoDetectOpenHabService.AutoDetectOpenHabServiceConnection serviceConnection =
            new AutoDetectOpenHabService.AutoDetectOpenHabServiceConnection();

    /**
     * Connected in onStart, disconnected in onStop, and handed to the home fragment so that
     * fragment uses the same connection.
     */
    private AmiePubSubServiceConnector pubSubServiceConnector = new AmiePubSubServiceConnector(null);

    /**
     * Send user to the login activity
     * @param context
     *          Caller's context
     *
     */
    static public void start(Context context) {
        // Go to login page
        Log.d(TAG, "Starting login activity");
        context.startActivity(new Intent(context, LoginActivity.class));
    }

    /**
     * Send user to the login activity and expect a result
     * @param activity
     *          Caller's activity
     *
     * @param requestCode
     */
    static public void startForResult(Activity activity, int requestCode) {
        // Go to login page
        activity.startActivityForResult(new Intent(activity, LoginActivity.class), requestCode);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // Any broadcast this receiver gets is routed to onNetworkChange; the intent itself is not
        // inspected.
        mNetworkChangeReceiver = new NetworkChangeReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                LoginActivity.this.onNetworkChange();
            }
        };

        // After every push or pop, the fragment now in the container is told it is showing again;
        // every fragment placed in that container must implement Resumable or the cast throws.
        backStackChangedListener = new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                FragmentManager fm = getSupportFragmentManager();
                if (fm != null) {
                    ((Resumable) fm.findFragmentById(R.id.container_login)).onFragmentResume();
                }
            }
        };

        getSupportFragmentManager().addOnBackStackChangedListener (backStackChangedListener);

        page = findViewById(R.id.container_login);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_login);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        // The first fragment is chosen from the login state.
        openHomeFragment();
    }

    public void showNoHubIdSnackBar() {
        // The bar stays until dismissed; its action only dismisses it and sends no new request.
        final Snackbar snackbar = Snackbar.make(page, R.string.e_unable_to_find_hub_id, Snackbar.LENGTH_INDEFINITE);
        snackbar.setAction(R.string.re_try, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (snackbar.isShown()) {
                    snackbar.dismiss();
                }
            }
        });
        snackbar.show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // The up arrow goes through onBackPressed so both share the same exit rules.
        if (menuItem.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onBackPressed() {
        // Only at the root of the back stack, with a logged-in account that has a non-blank hub
        // ID, does back leave this screen; all other cases fall through to the default back
        // handling.
        if (AmieLoginManager.getInstance().isLoggedIn() && getSupportFragmentManager().getBackStackEntryCount() == 0) {
            AmieAccount account = AmieLoginManager.getInstance().getAmieAccount();
            if (account != null && !StringUtils.isBlank(account.hubId)) {
                finish();
                // Not started for a result: open the main activity
                if (getCallingActivity() == null) {
                    Intent intent = new Intent(this, OpenHABMainActivity.class);
                    // Marks the main activity's start as coming from this screen.
                    intent.putExtra("mainActivityIntent","startingMainActivityFromLoginActivity");
                    startActivity(intent);
                }
                return;
            }
        }
        super.onBackPressed();
    }


    @Override
    protected void onStart() {
        // The service binding is asynchronous, so callService returns false and no lookup runs
        // until onServiceConnected has fired.
        super.onStart();
        mNetworkChangeReceiver.register(this);
        // Undone in onStop, with the network receiver.
        AutoDetectOpenHabService.start(this, serviceConnection);
        pubSubServiceConnector.connect(this);
    }

    @Override
    protected void onResume() {
        // Results broadcast while paused are missed, since the receiver is only registered while
        // resumed.
        super.onResume();
        // Register receiver
        AutoDetectOpenHabService.registerReceiver(this, amieHubTrackerReceiver);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Undoes the receiver registered in onResume.
        AutoDetectOpenHabService.unregisterReceiver(this, amieHubTrackerReceiver);
    }

    public void onSignUpClicked(View view) {
        // Queries the hub at its local IP for its ID, then either shows a retry bar on any request
        // error or opens sign-up with the ID parsed from the response.
        String url = AmieUtilities.getInstance().getAmieHubLocalIp(getApplicationContext()) + "/hubData/getHubId";
        AmieUtilities.getInstance().AsyncHttpGetRequest(url).continueWithTask(new Continuation<String, Task<String>>() {
            @Override
            public Task<String> then(Task<String> task) throws Exception {
                if (task.getError() != null) {
                    showNoHubIdSnackBar();
                } else {
                    String result = AmieUtilities.getInstance().getHubIdFromResponse(task.getResult());
                    openSignUpFragment(result);
                }
                // No follow-up task is chained, so null is returned.
                return null;
            }
        });
    }

    public void openSignUpFragment(String hubId) {
        AmieSignUpFragment.show(getSupportFragmentManager(), hubId, R.id.container_login);
    }

    public void openSignInFragment() {
        AmieSignInFragment.show(getSupportFragmentManager(), R.id.container_login);
    }

    public void openHomeFragment(){
        Log.d(TAG, "with openHomeFragment");
        AmieAccount account = AmieLoginManager.getInstance().getAmieAccount();
        // Home needs a logged-in account with a username; otherwise the login manager is logged
        // out before the sign-in fragment is shown.
        if (AmieLoginManager.getInstance().isLoggedIn() && account != null && account.username != null) {
            AmieHomeFragment.show(getSupportFragmentManager(), R.id.container_login, pubSubServiceConnector);
        } else {
            Log.d(TAG, "Not logged in. Open sign in fragment");
            AmieLoginManager.getInstance().logOut();
            openSignInFragment();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Undoes onStart; stop only unbinds when the connection reports it is bound, so a stop
        // before binding completes does nothing.
        AutoDetectOpenHabService.stop(this, serviceConnection);
        mNetworkChangeReceiver.unRegister(this);
        pubSubServiceConnector.disConnect(this);
    }

    public void onLogOutClicked(View view) {
        // Besides logging out, the pub/sub connector's connected flag is reset and its credentials
        // cleared before returning to sign-in.
        AmieLoginManager.getInstance().logOut();
        pubSubServiceConnector.mqttConnected = false;
        pubSubServiceConnector.clearCredentials();
        openSignInFragment();
    }

    private void sendPlaceToSignUpFragment(Place place) {
        // A picked place is only delivered to the sign-up or edit fragment; if any other fragment
        // is showing, it is dropped.
        Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.container_login);
        if (currentFragment instanceof  AmieSignUpFragment) {
            ((AmieSignUpFragment) currentFragment).setPlace(place);
        }
        else if (currentFragment instanceof  AmieEditFragment) {
            ((AmieEditFragment) currentFragment).setPlace(place);
        }
    }

    public void openPlaceAutoComplete() {
        try {
            Intent intent =
                    new PlaceAutocomplete.IntentBuilder(2)
                            .build(this);
            // The result arrives in onActivityResult under PLACE_AUTOCOMPLETE_REQUEST_CODE.
            startActivityForResult(intent, PLACE_AUTOCOMPLETE_REQUEST_CODE);
        } catch (GooglePlayServicesRepairableException e) {
            // Indicates that Google Play Services is either not installed or not up to date.
        } catch (GooglePlayServicesNotAvailableException e) {
            // Indicates that Google Play Services is not available and the problem is not easily
            // resolvable.
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for other request codes, and place results that are not RESULT_OK such as a
        // cancel, are ignored.
        if (requestCode == PLACE_AUTOCOMPLETE_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                Place place = PlaceAutocomplete.getPlace(this, data);
                sendPlaceToSignUpFragment(place);
            }
        }
    }


        public void openPrivacyPolicy(View view) {
            // The page is opened by whichever app handles ACTION_VIEW for the URI.
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse("https://vendor.example/privacy.html"));
            startActivity(i);
        }

    /**
     * Click handlers from the layout; each shows its fragment in the shared login container.
     */
    public void onForgotPasswordClick(View view) {
        AmieForgotPasswordFragment.show(getSupportFragmentManager(), R.id.container_login);
    }

    public void onChangePasswordClick(View view) {
        AmieChangePasswordFragment.show(getSupportFragmentManager(), R.id.container_login);
    }

    public void onEditDetailsClick(View view) {
        AmieEditFragment.show(getSupportFragmentManager(), R.id.container_login);
    }

    public void onNetworkChange() {
        // Only Wi-Fi triggers a hub lookup; the service's shared ready flag makes it ignore a call
        // made while a previous request is still pending.
        int networkType = NetworkConnectivityInfo.currentNetworkConnectivityInfo(this).getNetworkType();
        if (networkType == ConnectivityManager.TYPE_WIFI) {
            closeWiFiError();
            serviceConnection.callService();
        } else {
            showWiFiError();
        }
    }

    private boolean isSignInPageDisplayed() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container_login);
        return fragment instanceof AmieSignInFragment;
    }

    private void showWiFiError() {
        isSignInPageDisplayed();
    }

    private void closeWiFiError() {
    }

    /**
     * Both tracker callbacks only log; the message, hub ID and error are not used here.
     */
    @Override
    public void onAmieHubAvailable(String message, String hubId) {
        Log.d(TAG, "onAmieHubAvailable");
    }

    @Override
    public void onAmieHubUnAvailable(String errorDescription) {
        Log.d(TAG, "onAmieHubUnAvailable");
    }

    /**
     *
     * @param showBorder
     *              should be true if local ip is used for communication
     */
    public void changeToolbarLogoColor(boolean showBorder) {
        // True shows the bordered home logo for local-IP communication; false shows the remote
        // network icon.
        ImageView imageView = (ImageView) findViewById(R.id.tb_logo);
        if (showBorder) {
            imageView.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_logo_home_border));
        } else {
            imageView.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_remote_network));
        }
    }

}
