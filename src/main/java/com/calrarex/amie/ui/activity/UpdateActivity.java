/*
 * Shows whether the Amie hub has a pending update and lets the user install it, choosing a local
 * HTTP path or a remote publish/subscribe path by the stored connection mode. onResume either
 * renders update details passed in the launching intent or starts a check. In remote mode the
 * check runs through the connector's connect, subscribe and publish chain; in local mode it runs
 * through AmieCheckUpdateService after its receivers are registered. Both paths end in
 * onAmieUpdateAvailable or onAmieUpdateNotAvailable, which fill the details table and close the
 * progress dialog. The hub IP kept by the available-update callback is what the local install
 * request later targets, and onStop tears down the connector, receivers and service.
 */
package com.calrarex.amie.ui.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;
import com.calrarex.amie.R;
import com.calrarex.amie.aws.AmiePubSubServiceConnector;
import com.calrarex.amie.aws.SimpleAmiePubSubServiceConnectorCallback;
import com.calrarex.amie.local.checkHubStatus;
import com.calrarex.amie.sdk.AmieLoginManager;
import com.calrarex.amie.service.AmieCheckUpdateService;
import com.calrarex.amie.service.AmieUpdateTracker;
import com.calrarex.amie.service.amieHubStatusTracker;
import com.calrarex.amie.store.AmieStorage;
import com.calrarex.amie.util.AmieUtil;
import com.calrarex.amie.util.AmieUtilities;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;
import org.openhab.habdroid.ui.OpenHABMainActivity;

/**
 * Activity to show update details and trigger update
 */

public class UpdateActivity extends AppCompatActivity implements
        AmieUpdateTracker, amieHubStatusTracker {

    private final String TAG = UpdateActivity.class.getSimpleName();
    private Toolbar toolbar;
    private Button buttonUpdateNow;
    private Button buttonUpdateLater;
    private TableLayout tableLayout;
    private TextView powerFailureWarning;
    private TextView updateStatus;
    private TextView autoUpdateMessage;

    private View pageUpdateActivity;
    /**
     * Set only by onAmieUpdateAvailable and read only by the local install request; it is null
     * when the update arrived over the remote path.
     */
    private String ipAddress;

    /**
     * Each receiver is built with this activity as its tracker, registered only in onResume's
     * local branch and unregistered in onStop.
     */
    private AmieCheckUpdateService.AmieUpdateTrackerReceiver amieUpdateTrackerReceiver = new AmieCheckUpdateService.AmieUpdateTrackerReceiver(this);
    private checkHubStatus.amieHubStatusReceiver hubStatusReceiver = new checkHubStatus.amieHubStatusReceiver(this);

    /**
     * Created once in onCreate and shown while a check runs; the result and hub-status callbacks
     * dismiss it.
     */
    ProgressDialog progressDialog;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update);
        toolbar = (Toolbar)findViewById(R.id.toolbar_update_activity);
        tableLayout = (TableLayout)findViewById(R.id.contentTable);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        buttonUpdateNow = (Button)findViewById(R.id.buttonUpdateNow);
        buttonUpdateLater = (Button)findViewById(R.id.buttonUpdateLater);
        autoUpdateMessage = (TextView)findViewById(R.id.auto_update_message);
        updateStatus = (TextView)findViewById(R.id.update_status);
        powerFailureWarning = (TextView)findViewById(R.id.power_failure_warning);
        pageUpdateActivity = findViewById(R.id.pageUpdateActivity);
        progressDialog = new ProgressDialog(this);
    }

    /**
     * Starts the activity with no extras, so onResume takes the update-check branch.
     */
    public static void open(Context context) {
        Intent intent = new Intent(context, UpdateActivity.class);
        context.startActivity(intent);
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Connecting on every resume pairs with disConnect in onStop.
        amiePubSubServiceConnector.connect(this);
        String updateInfo = "";
        String ip = "";

        // With no extras, getExtras returns null and the getString call throws. The catch leaves
        // updateInfo empty, so a plain launch such as open() falls through to a fresh check.
        try {
            Bundle bundle = getIntent().getExtras();
            updateInfo = bundle.getString("UPDATE_INFO", "");
            ip = bundle.getString("HUB_IP_ADDRESS", "");
        }
        catch (Exception e) {
            ip = "";
        }


        if(!updateInfo.isEmpty()) {
            Log.d(TAG, "Update info available");
            onAmieUpdateAvailable(updateInfo, ip);
        }
        else {

            Log.d(TAG, "Empty Update info");
            // Remote mode asks the hub over MQTT, and the rest of that chain runs in the connector
            // callback at the bottom of the class. Any other mode value takes the local route,
            // where both receivers are registered before the service starts so its results have a
            // listener.
            if(AmieStorage.getInstance(getApplicationContext()).getConnectionMode().equals(CONNECTION_REMOTE)) {
                amiePubSubServiceConnector.mqttConnect();
            }
            else {
                checkHubStatus.registerReceiver(this, hubStatusReceiver);
                AmieCheckUpdateService.registerReceiver(this, amieUpdateTrackerReceiver);
                AmieCheckUpdateService.start(this);
            }

            // Cancelable, so the user can back out of a check that never answers.
            progressDialog.setMessage("Checking for update");
            progressDialog.setCancelable(true);
            progressDialog.show();
        }

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar up arrow acts as Back; other items go to the framework.
        if(id == android.R.id.home) {
            onBackPressed();
        }
        else
            return super.onOptionsItemSelected(item);

        return true;
    }


    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // All teardown shares one try block, so an exception from an earlier step skips the later
        // ones and is only printed.
        try {
            amiePubSubServiceConnector.disConnect(this);
            AmieCheckUpdateService.unregisterReceiver(this, amieUpdateTrackerReceiver);
            checkHubStatus.unregisterReceiver(this, hubStatusReceiver);
            AmieCheckUpdateService.stop(this);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reveals both buttons and the warning text, renders message as the JSON that setUpTable
     * reads, and keeps ipAddress for a later local install.
     */
    @Override
    public void onAmieUpdateAvailable(String message, String ipAddress){
        buttonUpdateNow.setVisibility(View.VISIBLE);
        buttonUpdateLater.setVisibility(View.VISIBLE);
        autoUpdateMessage.setText(getString(R.string.auto_updat_message));
        autoUpdateMessage.setTypeface(AmieUtil.getHeroLightFont(getApplicationContext()));
        updateStatus.setText(getString(R.string.update_available));
        powerFailureWarning.setText(getString(R.string.power_failure_warning));
        powerFailureWarning.setTypeface(AmieUtil.getHeroFont(getApplicationContext()));
        updateStatus.setTypeface(AmieUtil.getHeroFont(getApplicationContext()));
        setUpTable(message);
        if(progressDialog.isShowing())
            progressDialog.dismiss();
        buttonUpdateNow.setVisibility(View.VISIBLE);
        this.ipAddress = ipAddress;
    }

    /**
     * Hides the action buttons and clears the auto-update text, but the table is still built from
     * message, so its Publisher, Version and ReleaseNotes fields are still listed.
     */
    @Override
    public void onAmieUpdateNotAvailable(String message) {
        buttonUpdateNow.setVisibility(View.INVISIBLE);
        buttonUpdateLater.setVisibility(View.INVISIBLE);
        autoUpdateMessage.setText("");
        updateStatus.setText(getString(R.string.no_update));
        updateStatus.setTypeface(AmieUtil.getHeroFont(getApplicationContext()));
        setUpTable(message);
        if(progressDialog.isShowing())
            progressDialog.dismiss();
    }

    /**
     * Builds one row per heading, each with label, colon and value cells, taking values from the
     * parallel key array; the Description row reads ReleaseNotes. For
     * {"Publisher":"P","Version":"2.1","ReleaseNotes":"fixes"} the table shows three rows, the
     * last being Description : fixes. Old rows are removed first so repeated results don't stack.
     * A parse error or missing key throws JSONException, which stops the loop and leaves any rows
     * already added.
     */
    private void setUpTable(String message) {
        Log.d(TAG,"Update message = "+message);
        tableLayout.removeAllViews();

        try {
            JSONObject jsonObject = new JSONObject(message);
            String[] tableRowHeadings = {"Publisher","Version","Description"};
            String[] tableRowHeadingsInJsonObject = {"Publisher", "Version", "ReleaseNotes"};
            for(int i=0;i<tableRowHeadings.length;i++) {
                TableRow tableRow = new TableRow(this);
                tableRow.setLayoutParams(new TableRow.LayoutParams(
                        TableRow.LayoutParams.MATCH_PARENT,
                        TableRow.LayoutParams.WRAP_CONTENT));

                TextView textViewHeading = new TextView(this);
                textViewHeading.setText(tableRowHeadings[i]);
                textViewHeading.setTextColor(getResources().getColor(R.color.white_opaque));
                textViewHeading.setTypeface(AmieUtil.getHeroLightFont(getApplicationContext()));
                textViewHeading.setPadding(5, 5, 5, 5);
                tableRow.addView(textViewHeading);

                TextView textViewColon = new TextView(this);
                textViewColon.setText(":");
                textViewColon.setTextColor(getResources().getColor(R.color.white_opaque));
                textViewColon.setTypeface(AmieUtil.getHeroLightFont(getApplicationContext()));
                textViewColon.setPadding(5, 5, 5, 5);
                tableRow.addView(textViewColon);

                TextView textViewValue = new TextView(this);
                String text = jsonObject.getString(tableRowHeadingsInJsonObject[i]);
                textViewValue.setText(text);
                textViewValue.setTextColor(getResources().getColor(R.color.white_opaque));
                textViewValue.setTypeface(AmieUtil.getHeroLightFont(getApplicationContext()));
                textViewValue.setPadding(5, 5, 5, 5);
                tableRow.addView(textViewValue);
                tableLayout.addView(tableRow, new TableLayout.LayoutParams(
                        TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));
            }

        }
        catch (JSONException e) {
            Log.d(TAG,"Error in json parse");
            e.printStackTrace();
        }
    }



    @Override
    public void onUpdateCheckFailure(int statusCode) {
        // Only probes whether the hub is reachable; this activity receives hub status through its
        // hubOnline and hubOffline tracker methods.
        AmieUtilities.getInstance().checkIfHubOnline(getApplicationContext());
    }

    public void onUpdateNowClick(View view) {
        // Routes by the stored connection mode; a value matching neither constant does nothing.
        String loginMode = AmieStorage.getInstance(this).getConnectionMode();
        if(loginMode.equals(CONNECTION_LOCAL)) {
            updateInLocalMode();
        }
        else if(loginMode.equals(CONNECTION_REMOTE)) {
            updateInRemoteMode();
        }
    }

    public void onUpdateLaterClicked(View view) {
        // Opens the main screen without finishing this activity, so Back returns here.
        startActivity(new Intent(getBaseContext(), OpenHABMainActivity.class));
    }

    private void updateInLocalMode() {
        // The button is disabled to stop repeated install requests. It is re-enabled once the hub
        // answers or the request fails.
        buttonUpdateNow.setEnabled(false);
        AsyncHttpClient asyncHttpClient = new AsyncHttpClient();
        // Zero retries, so one failed attempt goes straight to onFailure.
        asyncHttpClient.setMaxRetriesAndTimeout(0,2 * 1000);
        // Uses the address kept by onAmieUpdateAvailable.
        String url = AmieUtil.addSchema(ipAddress) + "/hubData/installUpdate";
        asyncHttpClient.get(url, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                // A reply shorter than four characters throws StringIndexOutOfBoundsException and
                // gets the same generic message as bad JSON. A four-character prefix followed by
                // {"message":"Updating"} shows Updating.
                try {
                    // Hub response carries a 4-character prefix before the JSON body
                    String message = responseString.substring(4);
                    JSONObject jsonObject = new JSONObject(message);
                    showSnackBar(jsonObject.getString("message"));
                }
                catch (JSONException | StringIndexOutOfBoundsException e) {
                    showSnackBar("Unknown response from Amie hub");
                }
                // Re-enabled after both the parsed and the unknown reply so the user can try
                // again.
                buttonUpdateNow.setEnabled(true);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                showSnackBar(getString(R.string.connection_error));
                buttonUpdateNow.setEnabled(true);
            }
        });

    }

    /**
     * Compared with the mode stored in AmieStorage to pick the local or remote path.
     */
    public static final String CONNECTION_LOCAL = "ConnectionTypeLocal";
    public static final String CONNECTION_REMOTE = "ConnectionTypeRemote";

    private void updateInRemoteMode() {
        // The snackbar appears right after publishing, before the hub confirms anything; a
        // hubNotUpdated callback from the connector opens the local-update dialog.
        amiePubSubServiceConnector.publishInstallUpdate(AmieLoginManager.getInstance().getAmieAccount());

        showSnackBar(getString(R.string.updating_hub));
    }

    private void showSnackBar(String str) {
        Snackbar.make(pageUpdateActivity, str, Snackbar.LENGTH_LONG).show();
    }

    private void showToastMessage(String message) {
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
    }


    @Override
    public void hubOnline() {
        // Reached after a failed update check when the hub proves reachable. The dialog closes and
        // Update Now is hidden, leaving no install action.
        progressDialog.dismiss();
        buttonUpdateNow.setVisibility(View.INVISIBLE);
        showToastMessage(getString(R.string.hub_not_updated));
        Log.d(TAG,"Hub online");
    }

    @Override
    public void hubOffline() {
        // Closes the dialog but leaves the buttons as they were.
        progressDialog.dismiss();
        showToastMessage(getString(R.string.hub_offline));
    }



    private void showUpdateInLocalDialog() {
        Log.d(TAG,"not updated");
        // Non-cancelable, so only Ok dismisses it.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(UpdateActivity.this)
                .setMessage(R.string.can_update_in_local)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).setCancelable(false);

        AlertDialog dialog = alertDialogBuilder.create();

        dialog.show();
    }



    /**
     * Remote-mode chain: mqttConnect leads to onMqttConnect, which subscribes for the logged-in
     * account. onSubscribe then publishes the update check, and the hub's reply lands in
     * updateAvailable or onNoUpdateAvailable. The field is initialised with the instance, before
     * onCreate, and the callbacks refer back to it after assignment.
     */
    private AmiePubSubServiceConnector amiePubSubServiceConnector = new AmiePubSubServiceConnector(new SimpleAmiePubSubServiceConnectorCallback() {
        @Override
        public void onMqttConnect() {
            // The mode is checked again here, so the subscribe-and-check chain runs only in remote
            // mode.
            if(AmieStorage.getInstance(getApplicationContext()).getConnectionMode().equals(CONNECTION_REMOTE)) {
                amiePubSubServiceConnector.subscribe(AmieLoginManager.getInstance().getAmieAccount());
            }
        }


        @Override
        public void onSubscribe() {
            amiePubSubServiceConnector.publishCheckUpdate(AmieLoginManager.getInstance().getAmieAccount());
        }

        @Override
        public void updateAvailable(String info) {
            // No IP exists on this path, so ipAddress becomes null; in remote mode Update Now
            // publishes instead of using it.
            onAmieUpdateAvailable(info, null);
        }

        @Override
        public void onNoUpdateAvailable(String message) {
            onAmieUpdateNotAvailable(message);
        }

        @Override
        public void hubNotUpdated() {
            // The hub reported it could not update remotely, so the user is told to update
            // locally.
            showUpdateInLocalDialog();
        }
    });
}
