/*
 * Shows the signed-in Amie account and lets the user link, unlink, shut down or restart the home
 * hub, while deciding whether the hub is reached locally or remotely. onAttach saves the context
 * that later calls need. onStart and onStop start and stop the AWS check and hub discovery
 * services, and onResume and onPause register and remove the preference listener, the network
 * receiver and the hub tracker receiver. Network changes and hub discovery callbacks feed
 * setSelectedConnection and onAmieHubAvailable, which store the connection mode, create or start
 * the OpenHAB tracker and lead to connectToAime. Shutdown and restart go through Retrofit to the
 * stored hub address and are allowed only while the connection is local and a matching hub has
 * been found.
 */
package com.calrarex.amie.ui.fragment;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import bolts.Continuation;
import bolts.Task;

import com.calrarex.amie.R;
import com.calrarex.amie.aws.AmiePubSubServiceConnector;
import com.calrarex.amie.interfaces.RetrofitAPI;
import com.calrarex.amie.receiver.NetworkChangeReceiver;
import com.calrarex.amie.sdk.AmieAccount;
import com.calrarex.amie.sdk.AmieLoginManager;
import com.calrarex.amie.service.AmieCheckAwsService;
import com.calrarex.amie.service.AmieHubTracker;
import com.calrarex.amie.service.AutoDetectOpenHabService;
import com.calrarex.amie.store.AmieStorage;
import com.calrarex.amie.ui.activity.LoginActivity;
import com.calrarex.amie.util.AmieUtil;
import com.calrarex.amie.util.AmieUtilities;

import okhttp3.HttpUrl;
import okhttp3.ResponseBody;

import org.json.JSONObject;
import org.openhab.habdroid.core.NetworkConnectivityInfo;
import org.openhab.habdroid.core.OpenHABTracker;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Implements AmieHubTracker and hands itself to amieHubTrackerReceiver; its two callbacks switch
 * the connection between local and remote.
 */
public class AmieHomeFragment extends LoginFragment implements View.OnClickListener, AmieHubTracker {

    private static final String TAG = AmieHomeFragment.class.getSimpleName();

    /**
     * This is a static field shared by all instances. It is rebuilt in onViewCreated, and
     * shutdownHub and restartHub use a copy of it for the hub address stored by then.
     */
    private static Retrofit retrofit;

    private LoginActivity loginActivity;


    private TextView textViewUserName, textViewName, textViewEmail, textViewCity, textViewPhone, textViewHub;
    private Button btnLinkHub;
    private Button btnShutdownHub;
    private Button btnRestartHub;
    /**
     * Taps still needed before the unlink confirmation opens. It drops by one per tap and goes
     * back to 5 when the confirmation opens or when the 6-second window ends.
     */
    private int unlinkCount = 5;
    /**
     * Last tap-count toast. It is cancelled before the next one is shown, so only the newest count
     * is visible.
     */
    private Toast toast = null;
    /**
     * True while the 6-second reset started by the first unlink tap is still pending.
     */
    private boolean alreadyCounterRunning = false;
    private AmieAccount amieAccount;
    /**
     * Set only through getInstance, not from the arguments bundle. Account changes use it to
     * resubscribe or unsubscribe.
     */
    private AmiePubSubServiceConnector serviceConnector;

    /**
     * Returns a fragment with an empty arguments bundle; the connector is kept in a field instead.
     */
    public static AmieHomeFragment getInstance(AmiePubSubServiceConnector serviceConnector) {
        Bundle args = new Bundle();

        AmieHomeFragment fragment = new AmieHomeFragment();
        fragment.setArguments(args);
        fragment.serviceConnector = serviceConnector;

        return fragment;
    }

    public static void show(FragmentManager fm, @IdRes int containerViewId, AmiePubSubServiceConnector connector) {
        fm.beginTransaction()
                .replace(containerViewId, AmieHomeFragment.getInstance(connector))
                .commit();
    }

    // variables for service discovery
    private SharedPreferences mSettings;

    /**
     * Created in setSelectedConnection and restartStateRetainFragment, and started only in
     * onAmieHubAvailable once a matching hub is found. It is stopped in onStop and in
     * setSelectedConnection.
     */
    private OpenHABTracker mOpenHABTracker;

    private String openHABServiceType;

    /**
     * Latest network snapshot, taken again on start, on each network change and when the tracker
     * is rebuilt.
     */
    private NetworkConnectivityInfo mStartedWithNetworkConnectivityInfo;
    private NetworkChangeReceiver mNetworkChangeReceiver;
    private SharedPreferences.OnSharedPreferenceChangeListener preferenceListener;

    /**
     * Holds null, "ConnectionTypeLocal" or "ConnectionTypeRemote"; setSelectedConnection ignores
     * any other value.
     */
    private String selectedConnection = null;
    /**
     * True from a matching onAmieHubAvailable until onAmieHubUnAvailable. Together with a local
     * selection it unlocks shutdown and restart.
     */
    private boolean amieHubConnected = false;
    /**
     * Turned off by checkDiscoveryPermissions when a Wi-Fi permission is missing, and passed to
     * every new OpenHABTracker.
     */
    private boolean mServiceDiscoveryEnabled = true;
    /**
     * Fallback hub address that getHubBaseUrl uses when no usable host is stored.
     */
    private final static String HUB_BASE_URL = "http://192.168.2.220";
    /**
     * Set in onAttach. The services, receivers, storage and most toasts use it rather than
     * getContext().
     */
    private Context context;

    /**
     * Registered in onResume and removed in onPause; it is given this fragment as its
     * AmieHubTracker.
     */
    private AutoDetectOpenHabService.AmieHubTrackerReceiver amieHubTrackerReceiver =
            new AutoDetectOpenHabService.AmieHubTrackerReceiver(this);

    /**
     * Started and stopped in onStart and onStop. onAmieHubAvailable calls its service two seconds
     * after a matching hub is found.
     */
    private AmieCheckAwsService.AmieCheckAwsServiceConnection checkAwsServiceConnection =
            new AmieCheckAwsService.AmieCheckAwsServiceConnection();

    /**
     * Started and stopped in onStart and onStop. connectToAime checks the boolean from its
     * callService, and onNetworkChange calls it on Wi-Fi.
     */
    private AutoDetectOpenHabService.AutoDetectOpenHabServiceConnection serviceConnection =
            new AutoDetectOpenHabService.AutoDetectOpenHabServiceConnection() {

                @Override
                public void onServiceConnected(ComponentName className, IBinder service) {
                    super.onServiceConnected(className, service);
                }
            };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Service type handed to every OpenHABTracker this fragment creates.
        openHABServiceType = getString(R.string.openhab_service_type);
    }

    @Override
    public void onFragmentResume() {

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home_amie, container, false);
        // page is the view that the retry snackbar attaches to.
        page = view.findViewById(R.id.page_amie_home);

        TextView textViewHeading = (TextView) view.findViewById(R.id.tv_heading_home_amie);

        textViewUserName = (TextView) view.findViewById(R.id.tv_username_home_amie);
        textViewName = (TextView) view.findViewById(R.id.tv_name_home_amie);
        textViewEmail = (TextView) view.findViewById(R.id.tv_email_home_amie);
        textViewCity = (TextView) view.findViewById(R.id.tv_city_home_amie);
        textViewPhone = (TextView) view.findViewById(R.id.tv_phone_home_amie);
        textViewHub = (TextView) view.findViewById(R.id.tv_hub_id_home_amie);
        btnLinkHub = (Button) view.findViewById(R.id.btn_link_hub_home_amie);
        btnShutdownHub = (Button) view.findViewById(R.id.btn_shutdown_hub_home_amie);
        btnRestartHub = (Button) view.findViewById(R.id.btn_restart_hub_home_amie);
        // Runs before onViewCreated can lead to a tracker being built, so mServiceDiscoveryEnabled
        // is already settled by then. It relies on the context saved in onAttach.
        checkDiscoveryPermissions();

        textViewHeading.setTypeface(getHeroFont());
        textViewUserName.setTypeface(getHeroFont());
        textViewName.setTypeface(getHeroFont());
        textViewEmail.setTypeface(getHeroFont());
        textViewCity.setTypeface(getHeroFont());
        textViewPhone.setTypeface(getHeroFont());
        textViewHub.setTypeface(getHeroFont());

        // The link button's listener set here is replaced by the tap-counting listener in
        // onViewCreated.
        btnLinkHub.setOnClickListener(this);
        btnShutdownHub.setOnClickListener(this);
        btnRestartHub.setOnClickListener(this);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Read here so that the preference listener registered in onResume has its
        // SharedPreferences, because onStart always runs before onResume.
        mSettings = PreferenceManager.getDefaultSharedPreferences(getContext());
        AmieCheckAwsService.start(context, checkAwsServiceConnection);
        AutoDetectOpenHabService.start(context,serviceConnection);
        mStartedWithNetworkConnectivityInfo = NetworkConnectivityInfo.currentNetworkConnectivityInfo(context);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Null until setSelectedConnection first runs, so it is checked before being stopped.
        if (mOpenHABTracker != null) {
            mOpenHABTracker.stop();
        }
        AmieCheckAwsService.stop(context, checkAwsServiceConnection);
        AutoDetectOpenHabService.stop(context,serviceConnection);
    }

    private Typeface getHeroFont() {
        // Builds a new Typeface from the asset on each call, so onCreateView loads it seven times.
        return Typeface.createFromAsset(getContext().getAssets(), "Hero.otf");
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        amieAccount = AmieLoginManager.getInstance().getAmieAccount();
        retrofit = new Retrofit.Builder()
                .baseUrl(getHubBaseUrl())
                .addConverterFactory(GsonConverterFactory.create())
                .build();


        if (amieAccount != null) {
            // When the account has a hub id this also starts connectToAime.
            fillAmieAccountInfo(amieAccount);
        }

        // Unlinking requires several taps in a short time window before the confirmation is shown
        btnLinkHub.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The label set by fillAmieAccountInfo picks the mode: the link_hub text means no
                // hub id is stored, and any other label means unlinking.
                Button button = (Button) view;
                if (button.getText().equals(getString(R.string.link_hub))) {
                    searchForHubInLocal();
                } else {

                    // Example: tap 1 starts the 6-second window and shows 5, taps 2 to 5 show 4
                    // down to 1, and tap 6 finds the count at 0 and opens the confirmation. If the
                    // window ends first, the count returns to 5 and the next tap starts again.
                    if (!alreadyCounterRunning) {
                        resetUnlinkHubCounter();
                    }

                    if (unlinkCount > 0) {
                        if (toast != null) {
                            toast.cancel();
                        }
                        toast = Toast.makeText(loginActivity, "You're " + unlinkCount + " more steps away to unlink hub", Toast.LENGTH_SHORT);
                        toast.show();
                        --unlinkCount;
                    } else {
                        // Reset so the next unlink starts from 5; alreadyCounterRunning stays set
                        // until the pending reset runs.
                        unlinkCount = 5;
                        unlinkHubIdConfirmation();
                    }
                }
            }
        });
    }


    private void resetUnlinkHubCounter() {
        alreadyCounterRunning = true;

        // A Handler built this way uses the calling thread's looper, here the main thread, so the
        // reset runs on that thread.
        Handler handler = new Handler();

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                alreadyCounterRunning = false;
                unlinkCount = 5;
            }
        }, 6000);
    }

    private void fillAmieAccountInfo(@NonNull AmieAccount amieAccount) {
        textViewUserName.setText(getString(R.string.username_amie_home, amieAccount.username));
        textViewName.setText(getString(R.string.name_amie_home, amieAccount.fullName));
        textViewEmail.setText(getString(R.string.email_amie_home, amieAccount.email));
        textViewCity.setText(getString(R.string.city_amie_home, amieAccount.city));
        textViewPhone.setText(getString(R.string.phone_amie_home, amieAccount.contactNumber));
        textViewHub.setText(getString(R.string.hub_amie_home, amieAccount.hubId));

        // A null or empty hub id means unlinked: only the link action is offered and the hub
        // controls are hidden.
        if (TextUtils.isEmpty(amieAccount.hubId)) {
            btnLinkHub.setText(R.string.link_hub);

            btnShutdownHub.setVisibility(View.GONE);
            btnRestartHub.setVisibility(View.GONE);
        } else {
            btnLinkHub.setText(R.string.unlink_hub);

            btnShutdownHub.setVisibility(View.VISIBLE);
            btnRestartHub.setVisibility(View.VISIBLE);
            // Only a linked account starts the connection logic.
            connectToAime();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must be a LoginActivity; the cast throws for any other activity.
        loginActivity = (LoginActivity) getActivity();
        this.context = context;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    private void showSnackBar() {
        // LENGTH_INDEFINITE keeps the message up until Retry is tapped.
        final Snackbar snackbar = Snackbar.make(page, R.string.e_unable_to_find_hub_id, Snackbar.LENGTH_INDEFINITE);
        snackbar.setAction(R.string.re_try, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchForHubInLocal();
                // The search starts again before the bar is dismissed, and a further failure shows
                // a new snackbar.
                if (snackbar.isShown()) snackbar.dismiss();
            }
        });
        snackbar.show();
    }

    public void searchForHubInLocal() {
        // The path is appended to the local hub address that AmieUtilities returns.
        String url = AmieUtilities.getInstance().getAmieHubLocalIp(getContext()) + "/hubData/getHubId";
        AmieUtilities.getInstance().AsyncHttpGetRequest(url).continueWithTask(new Continuation<String, Task<String>>() {
            @Override
            public Task<String> then(Task<String> task) throws Exception {
                // The JSON must contain a "hubid" string. On a parse failure the hub id stays
                // unchanged and the user is told, as when no hub answers.
                if (task.isCompleted()) {
                    if (task.getError() != null) {
                        showSnackBar();
                    } else {
                        String result = task.getResult();
                        // the JSON payload starts after the first 4 characters of the response
                        result = result.substring(4);
                        Log.d(TAG, result);
                        try {
                            JSONObject jsonObject = new JSONObject(result);
                            String hubId = jsonObject.getString("hubid");
                            // updateHubId is inherited and receives the id parsed from the hub's
                            // reply.
                            updateHubId(hubId);
                        } catch (Exception e) {
                            e.printStackTrace();
                            showSnackBar();
                        }
                    }
                } else if (task.isFaulted() || task.isCancelled()) {
                    showSnackBar();
                }
                return null;
            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_link_hub_home_amie:
                if (btnLinkHub.getText().equals(getString(R.string.link_hub))) {
                    searchForHubInLocal();
                } else {
                    unlinkHubIdConfirmation();
                }
                break;

            case R.id.btn_shutdown_hub_home_amie:
                // Both hub controls need a local connection to a found hub; otherwise
                // isFeatureAvailable shows a toast and nothing is sent.
                if (isFeatureAvailable()) {
                    shutdownHubConfirmation();
                }
                break;

            case R.id.btn_restart_hub_home_amie:
                if (isFeatureAvailable()) {
                    restartHubConfirmation();
                }
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new listener is created on each resume, and onPause removes that same object, because
        // removal matches by instance.
        preferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

                // A missing value counts as remote; only the local mode passes true to
                // changeToolbarLogoColor.
                if (key.equals("ConnectionMode")) {
                    String mode = sharedPreferences.getString(key, "ConnectionTypeRemote");
                    if (mode.equals("ConnectionTypeLocal")) {
                        loginActivity.changeToolbarLogoColor(true);
                    } else {
                        loginActivity.changeToolbarLogoColor(false);
                    }
                } else if (key.equals(getString(R.string.pref_amie_account))) {
                    amieAccount = AmieLoginManager.getInstance().getAmieAccount();
                    if (amieAccount != null) {
                        fillAmieAccountInfo(amieAccount);
                    }
                    // A linked account clears the credentials and subscribes again; an unlinked or
                    // absent account unsubscribes.
                    if (amieAccount != null && !TextUtils.isEmpty(amieAccount.hubId)) {
                        serviceConnector.clearCredentials();
                        serviceConnector.subscribe(amieAccount);
                    } else {
                        serviceConnector.unSubscribe();
                    }
                }
            }
        };
        mSettings.registerOnSharedPreferenceChangeListener(preferenceListener);

        mNetworkChangeReceiver = new NetworkChangeReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onNetworkChange();
            }
        };
        // Each registration here is undone in onPause, in the reverse order.
        mNetworkChangeReceiver.register(context);
        AutoDetectOpenHabService.registerReceiver(context, amieHubTrackerReceiver);

    }

    private boolean isFeatureAvailable() {
        // Example: a local selection with amieHubConnected still false shows the unavailable toast
        // and returns false.
        if (this.selectedConnection != null && this.selectedConnection.equals("ConnectionTypeLocal") && amieHubConnected) {
            return true;
        } else {
            Toast.makeText(context, R.string.e_feature_unavailable, Toast.LENGTH_SHORT).show();
            return false;
        }
    }


    @Override
    public void onPause() {
        super.onPause();
        AutoDetectOpenHabService.unregisterReceiver(context, amieHubTrackerReceiver);
        mNetworkChangeReceiver.unRegister(context);
        mSettings.unregisterOnSharedPreferenceChangeListener(preferenceListener);
    }

    /**
     * The host of the stored hub address that every other hub call uses; the fixed address only
     * when none is stored or it has no usable host.
     */
    private String getHubBaseUrl() {
        // Only the host is kept, so any port, path or query in the stored address is dropped.
        String host = Uri.parse(AmieStorage.getInstance(context).getAmieHubUrl()).getHost();
        // HttpUrl.parse returns null for anything that is not a valid http or https URL, and that
        // also falls back to the fixed address.
        HttpUrl url = host == null ? null : HttpUrl.parse(AmieUtil.addSchema(host));
        return url == null ? HUB_BASE_URL : url.toString();
    }

    private void shutdownHub() {
        // Builds a client for the address stored now, reusing the converter of the static instance
        // built in onViewCreated.
        RetrofitAPI retrofitAPI = retrofit.newBuilder().baseUrl(getHubBaseUrl()).build().create(RetrofitAPI.class);

        Call<ResponseBody> call = retrofitAPI.callShutdownHub();

        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {
                // Only HTTP 200 counts as success; a 204 or 500, for example, shows the failure
                // toast.
                if (response.code() == 200) {
                    Toast.makeText(loginActivity, R.string.hub_shutdown_message, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(context, R.string.hub_request_failed_message, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {
                // Network errors and timeouts end up here.
                Toast.makeText(context, R.string.hub_request_failed_message, Toast.LENGTH_SHORT).show();
            }
        });
    }


    private void restartHub() {

        // Resolves the address the same way as shutdownHub, at the time of each call.
        RetrofitAPI retrofitAPI = retrofit.newBuilder().baseUrl(getHubBaseUrl()).build().create(RetrofitAPI.class);

        Call<ResponseBody> call = retrofitAPI.callRestartHub();

        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {
                if (response.code() == 200) {
                    Toast.makeText(context, R.string.hub_restart_message, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(context, R.string.hub_request_failed_message, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {
                Toast.makeText(context, R.string.hub_request_failed_message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Takes a fresh reading of the network. Wi-Fi defers the choice to the discovery service, and
     * mobile forces remote.
     */
    public void onNetworkChange() {
        Log.d("OnNetworkChange", "called");
        mStartedWithNetworkConnectivityInfo = NetworkConnectivityInfo.currentNetworkConnectivityInfo(context);
        // -1 means no network
        if (mStartedWithNetworkConnectivityInfo.getNetworkType() == -1) {
            // setSelectedConnection reads the network again. If it is still neither Wi-Fi nor
            // mobile, it returns without changing the stored mode. Other network types that reach
            // this method leave the selection unchanged.
            setSelectedConnection(null);
        } else if (mStartedWithNetworkConnectivityInfo.getNetworkType() == ConnectivityManager.TYPE_WIFI) {
            this.serviceConnection.callService();
        } else if (mStartedWithNetworkConnectivityInfo.getNetworkType() == ConnectivityManager.TYPE_MOBILE) {
            setSelectedConnection("ConnectionTypeRemote");
        }
    }

    public void setSelectedConnection(String selectedConnection) {
        // Unknown mode strings are dropped silently, and nothing is stored or rebuilt.
        if (selectedConnection != null &&
                !selectedConnection.equals("ConnectionTypeLocal") &&
                !selectedConnection.equals("ConnectionTypeRemote"))
            return;
        NetworkConnectivityInfo info = NetworkConnectivityInfo.currentNetworkConnectivityInfo(context);
        // Null derives the mode from the current network: Wi-Fi gives local and mobile gives
        // remote, while any other type leaves everything unchanged.
        if (selectedConnection == null) {
            if (info.getNetworkType() == ConnectivityManager.TYPE_WIFI) {
                this.selectedConnection = "ConnectionTypeLocal";
            } else if (info.getNetworkType() == ConnectivityManager.TYPE_MOBILE) {
                this.selectedConnection = "ConnectionTypeRemote";
            } else {
                return;
            }
        } else {
            this.selectedConnection = selectedConnection;
        }
        AmieStorage.getInstance(context).storeConnectionMode(this.selectedConnection);
        // The tracker started for a found hub is replaced, so it is stopped first.
        if (mOpenHABTracker != null) {
            mOpenHABTracker.stop();
        }
        mOpenHABTracker = new OpenHABTracker(context, openHABServiceType, mServiceDiscoveryEnabled);
        // Leads back into connectToAime with a non-null selection, so the null case there recurses
        // at most once.
        restartStateRetainFragment();
    }

    protected void shutdownHubConfirmation() {
        // Not cancelable from outside the dialog, so only No or Yes closes it; Yes sends the
        // shutdown request.
        new AlertDialog.Builder(getActivity())
                .setMessage(R.string.hub_shutdown_alert_message)
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        shutdownHub();
                    }
                }).setCancelable(false).create().show();
    }

    protected void restartHubConfirmation() {
        // Same dialog pattern as shutdownHubConfirmation, leading to restartHub.
        new AlertDialog.Builder(getActivity())
                .setMessage(R.string.hub_restart_alert_message)
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        restartHub();
                    }
                }).setCancelable(false).create().show();
    }

    @Override
    public void onAmieHubAvailable(String message, String hubID) {
        Log.d(TAG, "Amie hub available");
        // A hub can be treated as local only if there is a signed-in account and a stored hub id.
        AmieAccount amieAccount = AmieLoginManager.getInstance().getAmieAccount();
        String hubId = AmieStorage.getInstance(context).getAmieHubId();
        if (amieAccount == null || hubId == null) {
            setSelectedConnection("ConnectionTypeRemote");
        } else if (hubID.equals(amieAccount.hubId)) {

            // Set directly rather than through setSelectedConnection, so the existing tracker is
            // started instead of being stopped and replaced.
            this.selectedConnection = "ConnectionTypeLocal";
            AmieStorage.getInstance(context).storeConnectionMode(this.selectedConnection);
            loginActivity.changeToolbarLogoColor(true);
            amieHubConnected = true;
            if (mOpenHABTracker != null) {
                mOpenHABTracker.start();
            }
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    checkAwsServiceConnection.callService();
                }
            }, 2000);
        } else {
            // A hub whose id differs from the account's hub id is treated as absent.
            setSelectedConnection("ConnectionTypeRemote");

        }
    }

    @Override
    public void onAmieHubUnAvailable(String hubID) {
        // Clearing the flag disables shutdown and restart even before the switch to remote.
        amieHubConnected = false;
        setSelectedConnection("ConnectionTypeRemote");
    }


    public void checkDiscoveryPermissions() {
        PackageManager packageManager = context.getPackageManager();
        // Each missing permission shows its own dialog, so two missing permissions give two
        // dialogs. Discovery then stays off for the fragment's life, because nothing here sets it
        // back to true.
        if (packageManager.checkPermission(Manifest.permission.CHANGE_WIFI_MULTICAST_STATE, context.getPackageName()) != PackageManager.PERMISSION_GRANTED) {
            showAlertDialog(getString(R.string.erorr_no_wifi_mcast_permission));
            mServiceDiscoveryEnabled = false;
        }
        if (packageManager.checkPermission(Manifest.permission.ACCESS_WIFI_STATE, context.getPackageName()) != PackageManager.PERMISSION_GRANTED) {
            showAlertDialog(getString(R.string.erorr_no_wifi_state_permission));
            mServiceDiscoveryEnabled = false;
        }
    }

    private void showAlertDialog(String message) {
        // No dialog is shown once the activity is closing; getActivity() must be non-null here.
        if (getActivity().isFinishing()) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        builder.create().show();
    }

    private void restartStateRetainFragment() {
        // Refreshes the tracker and the network snapshot before trying to connect.
        mOpenHABTracker = new OpenHABTracker(context, openHABServiceType, mServiceDiscoveryEnabled);
        mStartedWithNetworkConnectivityInfo = NetworkConnectivityInfo.currentNetworkConnectivityInfo(context);
        connectToAime();
    }

    private void connectToAime() {
        // Only a local selection on Wi-Fi leads to a service call; a remote selection or any other
        // network ends here.
        NetworkConnectivityInfo info = NetworkConnectivityInfo.currentNetworkConnectivityInfo(context);
        // With no selection yet, setSelectedConnection derives one and calls back here once it is
        // set.
        if (selectedConnection == null) {
            setSelectedConnection(selectedConnection);
        } else if (selectedConnection.equals("ConnectionTypeLocal")
                && info.getNetworkType() == ConnectivityManager.TYPE_WIFI) {
            // retry until the discovery service is bound, while the fragment is attached
            if (!serviceConnection.callService()) {
                // Example: if the service binds 5 s after start, the first call and the retry at 3
                // s fail, and the retry at 6 s succeeds with no further retry.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Log.d(TAG, "Calling connect to amie");
                        if (isAdded()) connectToAime();
                    }
                },3000);
            }
        }
    }
}
