/*
 * Hosts the form for creating or editing one hub schedule and sends the result to the hub URL held
 * in AmieStorage. openForCreate and openForEdit put a MODE name, and for edits a schedule id, into
 * the launching Intent. onCreate reads them back and adds either the create or the edit fragment.
 * saveSchedule and editSchedule turn a ScheduleModel into a key/value map, post it to
 * /editSchedule/save behind a non-cancelable progress dialog, and finish the activity on success.
 * Hub status callbacks arrive only between onResume and onPause; they hide the dialog and show a
 * toast.
 */
package com.calrarex.amie.ui.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.widget.Toast;

import com.amazonaws.util.StringUtils;
import com.google.api.client.util.Joiner;
import com.calrarex.amie.R;
import com.calrarex.amie.local.AmieLocalHubCommunicator;
import com.calrarex.amie.local.PostRequest;
import com.calrarex.amie.local.checkHubStatus;
import com.calrarex.amie.local.response.ScheduleEditResponse;
import com.calrarex.amie.local.response.ScheduleListResponse;
import com.calrarex.amie.model.ScheduleModel;
import com.calrarex.amie.service.amieHubStatusTracker;
import com.calrarex.amie.store.AmieStorage;
import com.calrarex.amie.util.AmieUtilities;
import com.calrarex.amie.ui.fragment.ScheduleCreateFragment;

import java.util.HashMap;
import java.util.Map;

public class ScheduleCreateEditActivity extends AppCompatActivity implements amieHubStatusTracker {

    private static final String TAG = ScheduleCreateEditActivity.class.getSimpleName();
    /**
     * Intent extra key. openForCreate and openForEdit store MODE.name() under it, and onCreate
     * parses it back with MODE.valueOf.
     */
    private static final String OPEN_MODE = "OpenMode";
    /**
     * Passes hub status to this activity's hubOnline and hubOffline. It is registered in onResume
     * and unregistered in onPause, so status is delivered only while the activity is in the
     * foreground.
     */
    private checkHubStatus.amieHubStatusReceiver hubStatusReceiver =
            new checkHubStatus.amieHubStatusReceiver(this);
    private static final String SCHEDULE_ID = "ScheduleId";
    /**
     * Starts as CREATE and is overwritten in onCreate from the Intent extra.
     */
    private MODE selectedMode = MODE.CREATE;
    /**
     * Set only when the activity was opened through openForEdit; editSchedule sends it as
     * scheduleId.
     */
    private String selectedScheduleId;

    /**
     * Created lazily on the first showProgressDialog call and reused for every later request.
     */
    private ProgressDialog progressDialog;

    private enum MODE {
        CREATE,
        EDIT
    }

    /**
     * Always sends Group, time, repeat and action. date is added only when repeat equals "Once"
     * and days only for "On Following Days", both ignoring case; any other repeat value sends
     * neither. For example, days ["Mon","Wed"] is sent as "Mon,Wed". repeat must not be null,
     * because equalsIgnoreCase is called on it.
     */
    public void saveSchedule(ScheduleModel scheduleModel) {
        AmieLocalHubCommunicator communicator = new AmieLocalHubCommunicator(AmieStorage.getInstance
                (getApplicationContext()).getAmieHubUrl());

        Map<String, Object> dataMap = new HashMap<>();
        dataMap.put("Group", scheduleModel.groupId);
        dataMap.put("time", scheduleModel.time);
        dataMap.put("repeat", scheduleModel.repeat);
        if(scheduleModel.repeat.equalsIgnoreCase("Once"))
            dataMap.put("date", scheduleModel.date);
        else if(scheduleModel.repeat.equalsIgnoreCase("On Following Days"))
            dataMap.put("days", Joiner.on(',').join(scheduleModel.days));
        dataMap.put("action", scheduleModel.action);

        // A success body is parsed as ScheduleListResponse and a failure body as
        // ScheduleEditResponse, which supplies errorMsg. This request differs from editSchedule's
        // only in lacking scheduleId.
        PostRequest postRequest = new PostRequest("/editSchedule/save", dataMap,
                ScheduleListResponse.class, ScheduleEditResponse.class);
        // The dialog cannot be cancelled, so every callback path must lead to it being hidden,
        // either directly or through the hub status callbacks.
        showProgressDialog("Adding Schedule..");
        communicator.post(postRequest, new AmieLocalHubCommunicator.ResponseHandler<ScheduleListResponse,
                ScheduleEditResponse>() {

            @Override
            public void onSuccess(ScheduleListResponse response) {
                hideProgressDialog();
                // Closing returns to the previous screen; ScheduleListActivity reloads its list in
                // onResume, so the saved schedule appears there.
                finish();
            }

            @Override
            public void onFailure(ScheduleEditResponse response) {
                hideProgressDialog();
                // The dialog is already hidden, so the user stays on the form to correct it after
                // reading the hub's errorMsg.
                Toast.makeText(ScheduleCreateEditActivity.this, response.errorMsg, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void parseError() {
                // hubOnline or hubOffline hides the dialog and tells the user.
                AmieUtilities.getInstance().checkIfHubOnline(getApplicationContext());
            }
        });
    }

    /**
     * Builds the same map as saveSchedule, with the same date/days rule and the same non-null
     * repeat requirement, plus scheduleId taken from selectedScheduleId.
     */
    public void editSchedule(ScheduleModel scheduleModel) {
        AmieLocalHubCommunicator communicator = new AmieLocalHubCommunicator(AmieStorage.getInstance
                (getApplicationContext()).getAmieHubUrl());

        Map<String, Object> dataMap = new HashMap<>();
        dataMap.put("scheduleId", selectedScheduleId);
        dataMap.put("Group", scheduleModel.groupId);
        dataMap.put("time", scheduleModel.time);
        dataMap.put("repeat", scheduleModel.repeat);
        if(scheduleModel.repeat.equalsIgnoreCase("Once"))
            dataMap.put("date", scheduleModel.date);
        else if(scheduleModel.repeat.equalsIgnoreCase("On Following Days"))
            dataMap.put("days", Joiner.on(',').join(scheduleModel.days));
        dataMap.put("action", scheduleModel.action);

        showProgressDialog("Editing Schedule..");

        PostRequest postRequest = new PostRequest("/editSchedule/save", dataMap,
                ScheduleListResponse.class, ScheduleEditResponse.class);

        communicator.post(postRequest, new AmieLocalHubCommunicator.ResponseHandler<ScheduleListResponse,
                ScheduleEditResponse>() {

            @Override
            public void onSuccess(ScheduleListResponse response) {
                hideProgressDialog();
                finish();
            }

            @Override
            public void onFailure(ScheduleEditResponse response) {
                hideProgressDialog();
                Toast.makeText(ScheduleCreateEditActivity.this, response.errorMsg, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void parseError() {
                // hubOnline or hubOffline hides the dialog and tells the user.
                AmieUtilities.getInstance().checkIfHubOnline(getApplicationContext());
            }
        });
    }

    /**
     * Reuses one dialog and changes only its message. Because hideProgressDialog dismisses only a
     * showing dialog, extra hide calls from several callback paths are harmless.
     */
    private void showProgressDialog(final String message) {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(ScheduleCreateEditActivity.this);
            progressDialog.setCancelable(false);
        }
        progressDialog.setMessage(message);
        progressDialog.show();
    }

    private void hideProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Hides any pending request dialog, then shows the hub_not_updated text and logs.
     */
    @Override
    public void hubOnline() {
        hideProgressDialog();
        showToastMessage(getString(R.string.hub_not_updated));
        Log.d(TAG, "Hub online");
    }

    @Override
    public void hubOffline() {
        hideProgressDialog();
        showToastMessage(getString(R.string.hub_offline));
    }

    /**
     * The Intent's component is built from the application context, but the activity is started
     * from the caller's context.
     */
    public static void openForCreate(Context context) {
        Intent intent = new Intent(context.getApplicationContext(), ScheduleCreateEditActivity
                .class);
        intent.putExtra(OPEN_MODE, MODE.CREATE.name());
        context.startActivity(intent);
    }

    /**
     * Adds the schedule id that onCreate needs to choose the edit fragment.
     */
    public static void openForEdit(Context context, String scheduleId) {
        Intent intent = new Intent(context.getApplicationContext(), ScheduleCreateEditActivity
                .class);
        intent.putExtra(OPEN_MODE, MODE.EDIT.name());
        intent.putExtra(SCHEDULE_ID, scheduleId);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_schedule_ced);
        setSupportActionBar(((Toolbar) findViewById(R.id.toolbar)));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        if (getIntent() != null) {
            // valueOf needs the extra to hold a MODE name, so launches must go through
            // openForCreate or openForEdit.
            selectedMode = MODE.valueOf(getIntent().getStringExtra(OPEN_MODE));
            selectedScheduleId = getIntent().getStringExtra(SCHEDULE_ID);
        }

        // Any case other than EDIT with a non-blank id gets the create fragment. For example, EDIT
        // with an id of "" falls back to the no-argument getInstanceForEdit() under the
        // "Schedule-Create" tag.
        if (selectedMode == null || selectedMode != MODE.EDIT || StringUtils.isBlank(selectedScheduleId))
            getSupportFragmentManager().beginTransaction().add(R.id.scheduleCEDContainer, ScheduleCreateFragment
                    .getInstanceForEdit(), "Schedule-Create").commit();
        else
            getSupportFragmentManager().beginTransaction().add(R.id.scheduleCEDContainer, ScheduleCreateFragment
                    .getInstanceForEdit(selectedScheduleId), "Schedule-Edit").commit();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with the unregister in onPause.
        checkHubStatus.registerReceiver(this, hubStatusReceiver);
    }

    @Override
    protected void onPause() {
        super.onPause();
        checkHubStatus.unregisterReceiver(this, hubStatusReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar Up arrow behaves like the back button.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void showToastMessage(String message) {
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
    }
}
