/*
 * Shows the hub's schedules grouped by device group. An outer RecyclerView has one row per
 * Schedule, and each row holds a nested RecyclerView of that group's RuleData entries. Every
 * onResume clears the list and refetches it from /schedules. Each rule row's image opens a popup
 * whose edit and delete choices reach the activity through OnScheduleEditDeleteClickable. Edit
 * opens ScheduleCreateEditActivity; delete asks for confirmation, posts to /schedules/remove and
 * reloads on success. Hub status callbacks, received while resumed, show a toast and hide the
 * create button.
 */
package com.calrarex.amie.ui.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.calrarex.amie.R;
import com.calrarex.amie.local.AmieLocalHubCommunicator;
import com.calrarex.amie.local.GetRequest;
import com.calrarex.amie.local.PostRequest;
import com.calrarex.amie.local.checkHubStatus;
import com.calrarex.amie.local.response.ScheduleListResponse;
import com.calrarex.amie.local.response.model.Schedule;
import com.calrarex.amie.service.amieHubStatusTracker;
import com.calrarex.amie.store.AmieStorage;
import com.calrarex.amie.ui.activity.interfaces.OnScheduleEditDeleteClickable;
import com.calrarex.amie.util.AmieUtil;
import com.calrarex.amie.util.AmieUtilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ScheduleListActivity extends AppCompatActivity implements OnScheduleEditDeleteClickable, amieHubStatusTracker {

    /**
     * Holds the group list; loadSchedules empties it and then refills it from the hub response.
     */
    private ScheduleListRecyclerViewAdapter adapater;
    private RecyclerView recyclerView;
    private final String HTML_RESPONSE = ".*\\<[^>]+>.*";
    private Button scheduleCreateButton;
    /**
     * Registered in onResume and unregistered in onPause, so hubOnline and hubOffline run only
     * while this screen is in the foreground.
     */
    private checkHubStatus.amieHubStatusReceiver hubStatusReceiver =
            new checkHubStatus.amieHubStatusReceiver(this);

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_schedule);
        setSupportActionBar(((Toolbar) findViewById(R.id.toolbar)));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        setTitle("Schedules");

        scheduleCreateButton = ((Button) findViewById(R.id.scheduleCreateButton));
        // Only onCreate makes the button visible, so once a hub status callback hides it, it stays
        // hidden until the activity is created again.
        scheduleCreateButton.setEnabled(true);
        scheduleCreateButton.setVisibility(View.VISIBLE);

        recyclerView = (RecyclerView) findViewById(R.id.scheduleRecyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager
                .VERTICAL, false));
        // The activity serves both as the inflater context and as the edit/delete click target,
        // and it is handed down to every nested adapter.
        adapater = new ScheduleListRecyclerViewAdapter(this, this);
        recyclerView.setAdapter(adapater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    public void onAddScheduleClicked() {
        ScheduleCreateEditActivity.openForCreate(ScheduleListActivity.this);
    }

    private void editSchedule(String scheduleId) {
        ScheduleCreateEditActivity.openForEdit(ScheduleListActivity.this, scheduleId);
    }

    /**
     * Sends only scheduleId. Success reloads the whole list. Failure and parse error do nothing,
     * so the list is left unchanged and no message is shown.
     */
    private void deleteSchedule(final String scheduleId) {
        AmieLocalHubCommunicator communicator = new AmieLocalHubCommunicator(AmieStorage.getInstance
                (getApplicationContext()).getAmieHubUrl());

        Map<String, Object> dataMap = new HashMap<>();
        dataMap.put("scheduleId", scheduleId);

        PostRequest postRequest = new PostRequest("/schedules/remove", dataMap,
                ScheduleListResponse.class, ScheduleListResponse.class);
        communicator.post(postRequest, new AmieLocalHubCommunicator.ResponseHandler<ScheduleListResponse,
                ScheduleListResponse>() {

            @Override
            public void onSuccess(ScheduleListResponse response) {
                loadSchedules();
            }

            @Override
            public void onFailure(ScheduleListResponse response) {

            }

            @Override
            public void parseError() {

            }
        });
    }

    /**
     * The adapter is cleared before the request, so the list stays empty until a response arrives.
     * On failure or parse error it stays empty and AmieUtilities is asked to check the hub.
     */
    private void loadSchedules() {

        adapater.removeAll();

        AmieLocalHubCommunicator communicator =
                new AmieLocalHubCommunicator(AmieStorage.getInstance(this).getAmieHubUrl());

        communicator.get(new GetRequest<>("/schedules", ScheduleListResponse.class, ScheduleListResponse.class),
                new AmieLocalHubCommunicator.ResponseHandler<ScheduleListResponse, ScheduleListResponse>() {

                    @Override
                    public void onSuccess(ScheduleListResponse response) {
                        // The adapter keeps the response's list object itself as its backing list.
                        adapater.update(response.scheduleList);
                    }

                    @Override
                    public void onFailure(ScheduleListResponse response) {
                        AmieUtilities.getInstance().checkIfHubOnline(getApplicationContext());
                    }

                    @Override
                    public void parseError() {
                        AmieUtilities.getInstance().checkIfHubOnline(getApplicationContext());
                    }
                });
    }

    @Override
    protected void onResume() {
        super.onResume();
        checkHubStatus.registerReceiver(this, hubStatusReceiver);
        // Reloading here, not only in onCreate, refreshes the list after returning from
        // ScheduleCreateEditActivity or after a delete.
        loadSchedules();
    }

    @Override
    protected void onPause() {
        super.onPause();
        checkHubStatus.unregisterReceiver(this, hubStatusReceiver);
    }

    @Override
    public void onScheduleEditClicked(Schedule.RuleData ruleData) {
        editSchedule(ruleData.scheduleId);
    }

    @Override
    public void onScheduleDeleteClicked(final Schedule.RuleData ruleData) {
        showDeleteConfirmDialog(this, ruleData);
    }

    /**
     * Only the Yes button calls deleteSchedule; both buttons dismiss the dialog first.
     */
    private void showDeleteConfirmDialog(Context context, final Schedule.RuleData ruleData) {
        new AlertDialog.Builder(context).setMessage(getString(R.string.delete_schedule)).setPositiveButton("Yes",

                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        deleteSchedule(ruleData.scheduleId);
                    }
                }).setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        }).create().show();
    }

    public void onAddNewScheduleClicked(View view) {
        onAddScheduleClicked();
    }

    /**
     * Hides the create button so no new schedule can be started after this status arrives.
     */
    @Override
    public void hubOnline() {
        showToastMessage(getString(R.string.hub_not_updated));
        scheduleCreateButton.setVisibility(View.INVISIBLE);
    }

    /**
     * Same handling as hubOnline, except for the toast text.
     */
    @Override
    public void hubOffline() {
        showToastMessage(getString(R.string.hub_offline));
        scheduleCreateButton.setVisibility(View.INVISIBLE);
    }

    private void showToastMessage(String message) {
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Outer adapter with one row per Schedule group; each row's holder carries its own nested rule
     * adapter.
     */
    private static class ScheduleListRecyclerViewAdapter extends RecyclerView.Adapter<ScheduleListViewHolder> {
        private List<Schedule> schedules = new ArrayList<>();
        private final Context context;
        OnScheduleEditDeleteClickable clickable;

        private ScheduleListRecyclerViewAdapter(Context context, OnScheduleEditDeleteClickable clickable) {
            this.context = context;
            this.clickable = clickable;
        }

        /**
         * Stores the given list reference without copying it; a null list would make getItemCount
         * throw.
         */
        private void update(List<Schedule> schedules) {
            this.schedules = schedules;
            notifyDataSetChanged();
        }

        @Override
        public ScheduleListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Each new holder receives the click target so that its nested adapter can report edit
            // and delete choices.
            return new ScheduleListViewHolder(((LayoutInflater) context.getSystemService(Context
                    .LAYOUT_INFLATER_SERVICE)).inflate(R.layout.schedule_list_item, parent, false), context, clickable);
        }

        @Override
        public void onBindViewHolder(ScheduleListViewHolder holder, int position) {
            holder.bind(schedules.get(position));
        }

        @Override
        public int getItemCount() {
            return schedules.size();
        }

        /**
         * Clears the held list in place. After update, this is the list from the previous
         * response, so that list is emptied too.
         */
        void removeAll() {
            schedules.clear();
            notifyDataSetChanged();
        }
    }

    /**
     * One nested adapter is created per holder and kept across rebinds; bind only swaps the group
     * title and the adapter's data.
     */
    private static class ScheduleListViewHolder extends RecyclerView.ViewHolder {
        private final TextView textView;
        private final RecyclerView recyclerView;
        private final ScheduleListItemRecyclerViewAdapter adapter;

        public ScheduleListViewHolder(View itemView, final Context context, OnScheduleEditDeleteClickable onScheduleEditDeleteClickable) {
            super(itemView);
            this.textView = (TextView) itemView.findViewById(R.id.textViewScheduleGroupTitle);
            this.textView.setTypeface(AmieUtil.getHeroFont(itemView.getContext()));
            this.recyclerView = (RecyclerView) itemView.findViewById(R.id.recyclerViewRuleDataList);
            adapter = new ScheduleListItemRecyclerViewAdapter(context, onScheduleEditDeleteClickable);
            recyclerView.setLayoutManager(new LinearLayoutManager(itemView.getContext(), LinearLayoutManager.VERTICAL, false));
            recyclerView.setAdapter(adapter);
        }

        public void bind(Schedule schedule) {
            this.textView.setText(schedule.groupName);
            // Replaces the nested adapter's list with this group's rules, so a recycled row never
            // shows the previous group's rules.
            adapter.update(schedule.ruleData);
        }
    }

    /**
     * Lists the rules of a single group. Its edit and delete clicks go straight to the activity's
     * OnScheduleEditDeleteClickable.
     */
    private static class ScheduleListItemRecyclerViewAdapter extends RecyclerView.Adapter<ScheduleListItemViewHolder> {

        private List<Schedule.RuleData> ruleDataList = new ArrayList<>();
        private final Context context;
        private final OnScheduleEditDeleteClickable clickable;

        private ScheduleListItemRecyclerViewAdapter(Context context, OnScheduleEditDeleteClickable clickable) {
            this.context = context;
            this.clickable = clickable;
        }

        private void update(List<Schedule.RuleData> data) {
            this.ruleDataList = data;
            notifyDataSetChanged();
        }

        @Override
        public ScheduleListItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ScheduleListItemViewHolder(((LayoutInflater) context.getSystemService(Context
                    .LAYOUT_INFLATER_SERVICE)).inflate(R.layout.schedule_list_item_nested_item, parent, false));
        }

        @Override
        public void onBindViewHolder(ScheduleListItemViewHolder holder, int position) {
            // Captured as final so the popup acts on the rule bound at this position.
            final Schedule.RuleData ruleData = ruleDataList.get(position);
            holder.textView.setText(ruleData.scheduleString);
            // Despite its name, this image opens a popup with both edit and delete entries.
            holder.imageViewDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    PopupMenu popup = new PopupMenu(context, view);
                    popup.inflate(R.menu.schedule_menu);

                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        public boolean onMenuItemClick(MenuItem item) {
                            // Menu ids other than edit and delete are ignored.
                            switch (item.getItemId()) {
                                case R.id.edit:
                                    clickable.onScheduleEditClicked(ruleData);
                                    break;
                                case R.id.delete:
                                    clickable.onScheduleDeleteClicked(ruleData);
                                    break;
                            }
                            return false;
                        }
                    });
                    popup.show();
                }
            });
        }


        @Override
        public int getItemCount() {
            return ruleDataList.size();
        }
    }

    /**
     * Caches the rule text view and the menu image, and applies the light font once when the
     * holder is created.
     */
    private static class ScheduleListItemViewHolder extends RecyclerView.ViewHolder {

        private final TextView textView;
        private final ImageView imageViewDelete;

        ScheduleListItemViewHolder(View itemView) {
            super(itemView);
            textView = (TextView) itemView.findViewById(R.id.textViewScheduleInfo);
            imageViewDelete = (ImageView) itemView.findViewById(R.id.imageViewDelete);
            this.textView.setTypeface(AmieUtil.getHeroLightFont(itemView.getContext()));
        }
    }
}
