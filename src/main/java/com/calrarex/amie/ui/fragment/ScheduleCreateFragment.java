/*
 * Builds and edits one schedule entry for a hub-controlled device group or scene. It collects the
 * target, an action, a time and a repeat rule into a single ScheduleModel, which the host activity
 * saves or updates. In create mode it fetches the group and scene list from the hub into the
 * spinner. Picking an entry posts a refresh request, and the reply decides which action control
 * appears and resets the form. In edit mode it fetches one schedule, copies its stored values into
 * the model, then sets the controls and locks the spinner. Control listeners write straight into
 * the shared model, so setting a control from code also rewrites model fields.
 */
package com.calrarex.amie.ui.fragment;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.flask.colorpicker.ColorPickerView;
import com.flask.colorpicker.OnColorChangedListener;
import com.calrarex.amie.R;
import com.calrarex.amie.local.AmieLocalHubCommunicator;
import com.calrarex.amie.local.GetRequest;
import com.calrarex.amie.local.PostRequest;
import com.calrarex.amie.local.response.ScheduleEditResponse;
import com.calrarex.amie.local.response.model.ScheduleGroup;
import com.calrarex.amie.local.response.model.ScheduleScene;
import com.calrarex.amie.model.ScheduleModel;
import com.calrarex.amie.store.AmieStorage;
import com.calrarex.amie.ui.activity.ScheduleCreateEditActivity;
import com.calrarex.amie.ui.dialog.DatePickerFragment;
import com.calrarex.amie.ui.dialog.TimePickerFragment;
import com.calrarex.amie.util.AmieUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ScheduleCreateFragment extends Fragment {

    private static final String TAG = "ScheduleCreateFragment";
    /**
     * Argument key; the factory stores it only when a schedule id is given, so its absence means
     * create mode.
     */
    private static final String OPENED_FOR_EDIT = "IsOpenedForEdit";
    private static final String SCHEDULE_ID = "ScheduleId";

    /**
     * Day codes written into the model, indexed the same way as selectedDays: 0 is Monday through
     * 6 is Sunday.
     */
    private final String[] days = {"MON", "TUE", "WED", "THU", "FRI", "SAT", "SUN"};
    /**
     * Last hub reply for the chosen group or schedule; the seek bar listener reads rangeMin and
     * rangeMax from it.
     */
    private ScheduleEditResponse scheduleEditResponse;

    /**
     * The one model every listener writes into and the button hands to the activity.
     */
    private ScheduleModel scheduleModel = new ScheduleModel();
    private ScheduleCreateEditActivity activity;
    private Spinner spinnerGroups;
    private Switch switchButton;
    private View layoutSelectDays;
    private View layoutMain;
    private SeekBar seekBar;
    private ImageButton colorPicker;

    private RadioButton radioButtonDaily;
    private RadioButton radioButtonOnce;
    private RadioButton radioButtonSelectDays;

    private TextView textViewSelectTime;
    private TextView textViewSelectDate;
    private TextView textViewSelectTimeError;
    private TextView textViewSelectDateError;
    private TextView textViewSeekBarValue;

    private CheckBox checkBoxMonday;
    private CheckBox checkBoxTuesday;
    private CheckBox checkBoxWednesday;
    private CheckBox checkBoxThursday;
    private CheckBox checkBoxFriday;
    private CheckBox checkBoxSaturday;
    private CheckBox checkBoxSunday;

    private Button button;
    /**
     * Checked state per weekday, index 0 Monday to 6 Sunday; setSelectedDays replaces the array
     * and the checkbox listener updates single slots.
     */
    private boolean[] selectedDays = new boolean[7];

    private GroupSpinnerAdapter groupSpinnerAdapter;

    /**
     * Last chosen time, used to open the time picker; both stay 0 until a time is set, so the
     * picker first opens at midnight.
     */
    private int scheduleTimeHourOfDay;
    private int scheduleTimeMinute;

    /**
     * Last chosen date, seeded with today in onCreate; the month is zero-based as Calendar uses
     * it, so 0 is January.
     */
    private int scheduleDateYear;
    private int scheduleDateMonth;
    private int scheduleDateDayOfMonth;

    private boolean isOpenedForEdit;
    private String openedScheduleId;

    private enum ScheduleType {
        DAILY,
        ONCE,
        SELECTED_DAYS,
    }

    /**
     * Static, so one value is shared by every instance of this fragment and survives recreating
     * it; 0 means no colour has been picked.
     */
    private static int selectedColor = 0;

    /**
     * A null id leaves OPENED_FOR_EDIT unset, so onViewCreated reads the default false and opens
     * in create mode.
     */
    public static ScheduleCreateFragment getInstanceForEdit(final String scheduleId) {
        ScheduleCreateFragment fragment = new ScheduleCreateFragment();
        Bundle bundle = new Bundle();
        if (scheduleId != null) {
            bundle.putBoolean(OPENED_FOR_EDIT, true);
        }
        bundle.putString(SCHEDULE_ID, scheduleId);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Create-mode factory; it still sets an arguments bundle, so getArguments in onViewCreated is
     * non-null.
     */
    public static ScheduleCreateFragment getInstanceForEdit() {
        return getInstanceForEdit(null);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // Seeds the date fields with today so the first date picker opens on the current day.
        super.onCreate(savedInstanceState);

        Calendar cal = Calendar.getInstance();
        scheduleDateYear = cal.get(Calendar.YEAR);
        scheduleDateMonth = cal.get(Calendar.MONTH);
        scheduleDateDayOfMonth = cal.get(Calendar.DAY_OF_MONTH);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_schedule_create, container, false);
    }

    @Override
    public void onViewCreated(final View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Both factories set a bundle, so these reads do not see null arguments when the fragment
        // comes from them.
        isOpenedForEdit = getArguments().getBoolean(OPENED_FOR_EDIT, false);
        openedScheduleId = getArguments().getString(SCHEDULE_ID);

        TextView labelGroup = (TextView) view.findViewById(R.id.scheduleCreateLabelGroup);
        TextView labelSelectAction = (TextView) view.findViewById(R.id.scheduleCreateLabelSelectAction);
        TextView labelSelectTime = (TextView) view.findViewById(R.id.scheduleCreateLabelSelectTime);

        spinnerGroups = (Spinner) view.findViewById(R.id.scheduleCreateSpinner);
        switchButton = (Switch) view.findViewById(R.id.scheduleCreateSwitch);
        seekBar = (SeekBar) view.findViewById(R.id.scheduleCreateSeekBar);
        colorPicker = (ImageButton) view.findViewById(R.id.scheduleColorPickerButton);
        radioButtonDaily = (RadioButton) view.findViewById(R.id.scheduleCreateRadioButtonDaily);
        radioButtonOnce = (RadioButton) view.findViewById(R.id.scheduleCreateRadioButtonOnce);
        radioButtonSelectDays = (RadioButton) view.findViewById(R.id.scheduleCreateRadioButtonDays);

        textViewSelectDate = (TextView) view.findViewById(R.id.scheduleCreateTextViewSelectDate);
        layoutSelectDays = view.findViewById(R.id.scheduleCreateLaySelectDays);
        layoutMain = view.findViewById(R.id.scheduleCreateLayMain);
        textViewSelectTime = (TextView) view.findViewById(R.id.scheduleCreateTextViewSelectTime);
        textViewSelectTimeError = (TextView) view.findViewById(R.id.scheduleCreateTextViewSelectTimeError);
        textViewSelectDateError = (TextView) view.findViewById(R.id.scheduleCreateTextViewSelectDateError);
        textViewSeekBarValue = (TextView) view.findViewById(R.id.scheduleCreateSeekBarValue);

        checkBoxMonday = (CheckBox) view.findViewById(R.id.scheduleCreateCheckBoxMonday);
        checkBoxTuesday = (CheckBox) view.findViewById(R.id.scheduleCreateCheckBoxTuesday);
        checkBoxWednesday = (CheckBox) view.findViewById(R.id.scheduleCreateCheckBoxWednesday);
        checkBoxThursday = (CheckBox) view.findViewById(R.id.scheduleCreateCheckBoxThursday);
        checkBoxFriday = (CheckBox) view.findViewById(R.id.scheduleCreateCheckBoxFriday);
        checkBoxSaturday = (CheckBox) view.findViewById(R.id.scheduleCreateCheckBoxSaturday);
        checkBoxSunday = (CheckBox) view.findViewById(R.id.scheduleCreateCheckBoxSunday);

        button = (Button) view.findViewById(R.id.scheduleCreateButton);

        // Two typefaces: the regular one for labels and choices, the light one for the time and
        // date values.
        final Typeface heroFont = AmieUtil.getHeroFont(getContext());
        final Typeface heroLightFont = AmieUtil.getHeroLightFont(getContext());

        labelGroup.setTypeface(heroFont);
        labelSelectAction.setTypeface(heroFont);
        labelSelectTime.setTypeface(heroFont);
        checkBoxSaturday.setTypeface(heroFont);
        checkBoxSunday.setTypeface(heroFont);
        checkBoxFriday.setTypeface(heroFont);
        checkBoxThursday.setTypeface(heroFont);
        checkBoxWednesday.setTypeface(heroFont);
        checkBoxTuesday.setTypeface(heroFont);
        checkBoxMonday.setTypeface(heroFont);
        textViewSeekBarValue.setTypeface(heroFont);

        textViewSelectTime.setTypeface(heroLightFont);
        textViewSelectDate.setTypeface(heroLightFont);
        radioButtonSelectDays.setTypeface(heroFont);
        radioButtonOnce.setTypeface(heroFont);
        radioButtonDaily.setTypeface(heroFont);

        // Listeners
        CompoundButton.OnCheckedChangeListener checkBoxOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                // Maps the clicked checkbox to its weekday index; any other id maps to 7 and
                // leaves the array untouched.
                final int id = buttonView.getId();
                int position;
                if (id == R.id.scheduleCreateCheckBoxMonday) position = 0;
                else if (id == R.id.scheduleCreateCheckBoxTuesday) position = 1;
                else if (id == R.id.scheduleCreateCheckBoxWednesday) position = 2;
                else if (id == R.id.scheduleCreateCheckBoxThursday) position = 3;
                else if (id == R.id.scheduleCreateCheckBoxFriday) position = 4;
                else if (id == R.id.scheduleCreateCheckBoxSaturday) position = 5;
                else if (id == R.id.scheduleCreateCheckBoxSunday) position = 6;
                else position = 7;
                if (position < 7) selectedDays[position] = isChecked;

                // Rebuilds the whole day list from the array on every change, so the model always
                // lists days in Monday-to-Sunday order, whatever order they were clicked in.
                scheduleModel.days.clear();
                for (int i = 0; i < 7; i++) {
                    if (selectedDays[i]) {
                        scheduleModel.days.add(days[i]);
                    }
                }
            }
        };
        CompoundButton.OnCheckedChangeListener radioButtonOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                // Only the newly checked button acts, and unchecking events are ignored. Each case
                // switches the visible rows, stores the repeat text and hides a stale date error.
                // validate and updateUIForSchedule compare against these same repeat strings.
                switch (buttonView.getId()) {
                    case R.id.scheduleCreateRadioButtonOnce:
                        if (isChecked) {
                            setSelectedScheduleType(ScheduleType.ONCE);
                            scheduleModel.repeat = "Once";
                            textViewSelectDateError.setVisibility(View.GONE);
                        }
                        break;
                    case R.id.scheduleCreateRadioButtonDaily:
                        if (isChecked) {
                            setSelectedScheduleType(ScheduleType.DAILY);
                            scheduleModel.repeat = "Daily";
                            textViewSelectDateError.setVisibility(View.GONE);
                        }
                        break;
                    case R.id.scheduleCreateRadioButtonDays:
                        if (isChecked) {
                            setSelectedScheduleType(ScheduleType.SELECTED_DAYS);
                            scheduleModel.repeat = "On Following Days";
                            textViewSelectDateError.setVisibility(View.GONE);
                        }
                        break;
                }
            }
        };
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                switch (v.getId()) {
                    case R.id.scheduleCreateTextViewSelectDate:
                        openDatePicker();
                        break;
                    case R.id.scheduleCreateTextViewSelectTime:
                        openTimePicker();
                        break;
                }
            }
        };

        // In edit mode no selection listener is attached. Otherwise the selection set by
        // updateUIForSchedule would fire it, posting a refresh whose reply would reset the loaded
        // action and repeat.
        if (!isOpenedForEdit) {
            spinnerGroups.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
                    Log.d(TAG, "onItemSelected");
                    // After update, position 0 is always the Devices header and a Scenes header
                    // follows the groups. Header rows fall to the default case.
                    GroupSpinnerAdapter.GroupSpinnerHolder selectedItem =
                            ((GroupSpinnerAdapter) parent.getAdapter()).getItem(position);
                    switch (selectedItem.getHoldType()) {
                        case GROUP:
                            // The refresh request is asynchronous, so groupId is set here at once
                            // and later replaced by the reply's selectedGroup in updateUI.
                            loadSelectedGroupDetails(((ScheduleGroup) selectedItem.getHoldValue()).id);
                            scheduleModel.groupId = ((ScheduleGroup) selectedItem.getHoldValue()).id;
                            break;
                        case SCENE:
                            loadSelectedGroupDetails(((ScheduleScene) selectedItem.getHoldValue()).id);
                            scheduleModel.groupId = ((ScheduleScene) selectedItem.getHoldValue()).id;
                            break;
                        default:
                            // A header row hides the form and button, so nothing can be saved for
                            // a title entry.
                            reset();
                            break;
                    }
                }

                @Override
                public void onNothingSelected(final AdapterView<?> parent) {
                }
            });
        }

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                // Maps the 0-100 progress linearly onto the reply's range: with rangeMin 10 and
                // rangeMax 90, progress 50 gives 10 + 80 * 50 / 100 = 50.
                scheduleModel.action = String.valueOf(scheduleEditResponse.rangeMin + (scheduleEditResponse.rangeMax - scheduleEditResponse.rangeMin) * progress / 100);
                textViewSeekBarValue.setText(String.format("%s", scheduleModel.action));
            }

            @Override
            public void onStartTrackingTouch(final SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(final SeekBar seekBar) {
            }
        });

        switchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                // The switch is the action control for devices that are neither dimmable nor
                // colour, so its state is the whole action.
                scheduleModel.action = isChecked ? "ON" : "OFF";
            }
        });

        colorPicker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                showColorPicker();
            }
        });

        // The adapter holds the application context and uses it only to inflate rows and load
        // fonts.
        groupSpinnerAdapter = new GroupSpinnerAdapter(getContext().getApplicationContext());
        spinnerGroups.setAdapter(groupSpinnerAdapter);

        checkBoxMonday.setOnCheckedChangeListener(checkBoxOnCheckedChangeListener);
        checkBoxTuesday.setOnCheckedChangeListener(checkBoxOnCheckedChangeListener);
        checkBoxWednesday.setOnCheckedChangeListener(checkBoxOnCheckedChangeListener);
        checkBoxThursday.setOnCheckedChangeListener(checkBoxOnCheckedChangeListener);
        checkBoxFriday.setOnCheckedChangeListener(checkBoxOnCheckedChangeListener);
        checkBoxSaturday.setOnCheckedChangeListener(checkBoxOnCheckedChangeListener);
        checkBoxSunday.setOnCheckedChangeListener(checkBoxOnCheckedChangeListener);

        textViewSelectDate.setOnClickListener(onClickListener);
        textViewSelectTime.setOnClickListener(onClickListener);

        radioButtonOnce.setOnCheckedChangeListener(radioButtonOnCheckedChangeListener);
        radioButtonDaily.setOnCheckedChangeListener(radioButtonOnCheckedChangeListener);
        radioButtonSelectDays.setOnCheckedChangeListener(radioButtonOnCheckedChangeListener);

        // Hides the form and button until a hub reply fills them, in both modes.
        reset();
        // now complete view initialisation based on whether is opened for edit or save
        if (isOpenedForEdit) {
            loadSelectedScheduleDetails(openedScheduleId);
            button.setText("Update");
        } else {
            loadGroupsAndScenes();
            button.setText("Save");
        }
        // Validation marks each missing field with its error label; the same model then goes to
        // editSchedule or saveSchedule depending on the mode.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (!validate(scheduleModel)) {
                    return;
                }
                if (isOpenedForEdit) {
                    activity.editSchedule(scheduleModel);
                } else {
                    activity.saveSchedule(scheduleModel);
                }
            }
        });
    }

    /**
     * Checks every rule instead of stopping at the first, so the time and date errors can both
     * show at once. The date is required only when repeat is Once, compared ignoring case.
     */
    private boolean validate(final ScheduleModel scheduleModel) {
        boolean valid = true;
        // The placeholder text counts as no time chosen, as does null.
        if (scheduleModel.time == null || scheduleModel.time.equals("Select Time")) {
            valid = false;
            textViewSelectTimeError.setVisibility(View.VISIBLE);
        }
        if (scheduleModel.repeat.equalsIgnoreCase("Once") && (scheduleModel.date == null || scheduleModel.date.equals("Select Date"))) {
            valid = false;
            textViewSelectDateError.setVisibility(View.VISIBLE);
        }
        return valid;
    }

    /**
     * Rebuilds the weekday array from day codes and then checks the boxes; codes other than the
     * seven listed are ignored. For example, MON and FRI set indexes 0 and 4.
     */
    private void setSelectedDays(final List<String> days) {
        selectedDays = new boolean[]{false, false, false, false, false, false, false};
        for (String day : days) {
            int position;
            if (day.equals("MON")) position = 0;
            else if (day.equals("TUE")) position = 1;
            else if (day.equals("WED")) position = 2;
            else if (day.equals("THU")) position = 3;
            else if (day.equals("FRI")) position = 4;
            else if (day.equals("SAT")) position = 5;
            else if (day.equals("SUN")) position = 6;
            else position = -1;
            if (position > -1) {
                selectedDays[position] = true;
            }
        }
        // Picks the checkbox for each index. setChecked runs the checkbox listener only when the
        // state changes, and that listener then rebuilds the model's day list.
        for (int i = 0, length = selectedDays.length; i < length; i++) {
            (i == 0 ? checkBoxMonday : i == 1 ? checkBoxTuesday : i == 2 ? checkBoxWednesday :
                    i == 3 ? checkBoxThursday : i == 4 ? checkBoxFriday : i == 5 ? checkBoxSaturday : checkBoxSunday)
                    .setChecked(selectedDays[i]);
        }
    }

    /**
     * Hides the main form and the button; updateUI and updateUIForSchedule make them visible
     * again.
     */
    private void reset() {
        layoutMain.setVisibility(View.GONE);
        button.setVisibility(View.GONE);
    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        // The activity field stays null when the host is another type, and the button handler
        // relies on it being set.
        if (context instanceof ScheduleCreateEditActivity) {
            activity = (ScheduleCreateEditActivity) context;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Create mode: a GET to /editSchedule supplies the groups and scenes for the spinner.
     * onFailure and parseError do nothing, so the spinner then stays empty and the form hidden.
     */
    private void loadGroupsAndScenes() {
        AmieLocalHubCommunicator communicator = new AmieLocalHubCommunicator(AmieStorage.getInstance(getContext()).getAmieHubUrl());
        communicator.get(new GetRequest<>(
                        "/editSchedule",
                        ScheduleEditResponse.class, ScheduleEditResponse.class),
                new AmieLocalHubCommunicator.ResponseHandler<ScheduleEditResponse, ScheduleEditResponse>() {
                    @Override
                    public void onSuccess(final ScheduleEditResponse body) {
                        groupSpinnerAdapter.update(body.groups, body.scenes);
                    }

                    @Override
                    public void onFailure(final ScheduleEditResponse errorBody) {

                    }

                    @Override
                    public void parseError() {

                    }
                });
    }

    /**
     * Posts the chosen id under the key Group to /editSchedule/refresh; a successful reply drives
     * updateUI, and failures leave the form as it was.
     */
    private void loadSelectedGroupDetails(final String groupId) {
        AmieLocalHubCommunicator communicator = new AmieLocalHubCommunicator(AmieStorage.getInstance(getContext()).getAmieHubUrl());
        Map<String, String> dataMap = new HashMap<>();
        dataMap.put("Group", groupId);
        communicator.post(new PostRequest<>(
                        "/editSchedule/refresh",
                        dataMap,
                        ScheduleEditResponse.class, ScheduleEditResponse.class),
                new AmieLocalHubCommunicator.ResponseHandler<ScheduleEditResponse, ScheduleEditResponse>() {
                    @Override
                    public void onSuccess(final ScheduleEditResponse body) {
                        updateUI(body);
                    }

                    @Override
                    public void onFailure(final ScheduleEditResponse errorBody) {

                    }

                    @Override
                    public void parseError() {

                    }
                });
    }

    /**
     * Edit mode: the schedule id goes into the query string of a GET to /editSchedule, and a
     * successful reply fills every control through updateUIForSchedule.
     */
    private void loadSelectedScheduleDetails(final String scheduleId) {
        AmieLocalHubCommunicator communicator = new AmieLocalHubCommunicator(AmieStorage.getInstance(getContext()).getAmieHubUrl());
        communicator.get(new GetRequest<>(
                        "/editSchedule?schedule=" + scheduleId,
                        ScheduleEditResponse.class, ScheduleEditResponse.class),
                new AmieLocalHubCommunicator.ResponseHandler<ScheduleEditResponse, ScheduleEditResponse>() {
                    @Override
                    public void onSuccess(final ScheduleEditResponse body) {
                        updateUIForSchedule(body);
                    }

                    @Override
                    public void onFailure(final ScheduleEditResponse errorBody) {

                    }

                    @Override
                    public void parseError() {

                    }
                });
    }

    /**
     * Stores the reply, then picks one action control from dimmable: 1 or 2 shows the seek bar, 3
     * the colour button, and anything else, including null, the on/off switch. It then shows the
     * form, defaults the repeat to Daily and preselects the reply's days.
     */
    private void updateUI(final ScheduleEditResponse response) {
        scheduleEditResponse = response;
        scheduleModel.groupId = response.selectedGroup;
        if (response.dimmable != null && (response.dimmable == 1 || response.dimmable == 2)) {
            seekBar.setVisibility(View.VISIBLE);
            textViewSeekBarValue.setVisibility(View.VISIBLE);
            switchButton.setVisibility(View.INVISIBLE);
            colorPicker.setVisibility(View.INVISIBLE);
            // Progress 0 corresponds to rangeMin, so the label is set to rangeMin to match.
            seekBar.setProgress(0);
            textViewSeekBarValue.setText(String.format("%s", response.rangeMin));
        } else if (response.dimmable != null && response.dimmable == 3) {
            colorPicker.setVisibility(View.VISIBLE);
            seekBar.setVisibility(View.INVISIBLE);
            textViewSeekBarValue.setVisibility(View.INVISIBLE);
            switchButton.setVisibility(View.INVISIBLE);
        } else {
            seekBar.setVisibility(View.INVISIBLE);
            textViewSeekBarValue.setVisibility(View.INVISIBLE);
            colorPicker.setVisibility(View.INVISIBLE);
            switchButton.setVisibility(View.VISIBLE);
        }
        layoutMain.setVisibility(View.VISIBLE);
        button.setVisibility(View.VISIBLE);
        // Checking Daily runs the radio listener, which writes repeat Daily and hides the date and
        // day rows, when the button was not already checked.
        radioButtonDaily.setChecked(true);
        switchButton.setChecked(false);
        // The action matches the reset control even where no listener fired, or the switch's
        // listener just wrote "OFF": the range minimum, "OFF", or no colour picked yet.
        if (seekBar.getVisibility() == View.VISIBLE) {
            scheduleModel.action = String.valueOf(response.rangeMin);
        } else if (switchButton.getVisibility() == View.VISIBLE) {
            scheduleModel.action = "OFF";
        } else {
            scheduleModel.action = null;
        }
        // Preselects whatever days the reply lists; the checkbox listener copies them into the
        // model as each box changes.
        setSelectedDays(response.selectedDays);
    }

    /**
     * Copies the stored schedule into the model first, then sets the controls, whose listeners may
     * rewrite model fields, for example the radio listener's repeat text. The spinner is filled,
     * moved to the stored group and disabled so the target cannot change during an edit.
     */
    private void updateUIForSchedule(final ScheduleEditResponse response) {
        scheduleEditResponse = response;
        updateScheduleModel();
        if (response.dimmable != null && (response.dimmable == 1 || response.dimmable == 2)) {
            if (response.actionValue != null) {
                // Inverse of the seek bar mapping, rounded up: actionValue 37 with range 10 to 90
                // gives ceil(27 * 100 / 80) = ceil(33.75) = 34.
                seekBar.setProgress((int) Math.ceil((response.actionValue - response.rangeMin) * 100f / (response.rangeMax - response.rangeMin)));
                // The bar has 101 steps, so a wider range keeps the stored level, not the bar's.
                scheduleModel.action = response.actionValue.toString();
            } else
                seekBar.setProgress(0);
            textViewSeekBarValue.setText(String.format("%s", response.actionValue));
            seekBar.setVisibility(View.VISIBLE);
            textViewSeekBarValue.setVisibility(View.VISIBLE);
            switchButton.setVisibility(View.INVISIBLE);
            colorPicker.setVisibility(View.INVISIBLE);
        } else if (response.dimmable != null && response.dimmable == 3) {
            if (response.actionString != null) {
                // The hub value gets a leading # so Color.parseColor accepts it; this local name
                // hides the static selectedColor field, which this branch leaves unchanged.
                int selectedColor = convertHexToInt("#" + response.actionString);
                colorPicker.setBackgroundColor(selectedColor);
            }
            seekBar.setVisibility(View.INVISIBLE);
            switchButton.setVisibility(View.INVISIBLE);
            colorPicker.setVisibility(View.VISIBLE);
        } else {
            // A stored action of on, in any case, checks the switch; its listener then writes ON
            // or OFF into the model when the state changes.
            switchButton.setChecked(response.actionString.equalsIgnoreCase("on"));
            seekBar.setVisibility(View.INVISIBLE);
            textViewSeekBarValue.setVisibility(View.INVISIBLE);
            switchButton.setVisibility(View.VISIBLE);
            colorPicker.setVisibility(View.INVISIBLE);
        }
        groupSpinnerAdapter.update(response.groups, response.scenes);
        // getPosition counts header rows, so its result is the adapter position the spinner
        // expects.
        spinnerGroups.setSelection(groupSpinnerAdapter.getPosition(response.selectedGroup));
        spinnerGroups.setEnabled(false);
        // Once restores the stored date; any other text besides Daily is treated as selected days
        // and restores the checkboxes.
        if (response.scheduleRepeat.equalsIgnoreCase("Once")) {
            radioButtonOnce.setChecked(true);
            setScheduledDate(response.scheduleDate);
        } else if (response.scheduleRepeat.equalsIgnoreCase("Daily")) {
            radioButtonDaily.setChecked(true);
        } else {
            radioButtonSelectDays.setChecked(true);
            setSelectedDays(response.selectedDays);
        }
        // Called directly because the radio listener acts only on a state change; this keeps the
        // date and day rows right even when the matching radio was already checked.
        setSelectedScheduleType(response.scheduleRepeat.equalsIgnoreCase("Once") ? ScheduleType.ONCE : response.scheduleRepeat.equalsIgnoreCase("Daily") ? ScheduleType.DAILY : ScheduleType.SELECTED_DAYS);
        // The stored HH:mm time is parsed back into hour and minute, which also updates the label
        // and the model's time.
        setScheduledTime(response.scheduleTime);
        layoutMain.setVisibility(View.VISIBLE);
        button.setVisibility(View.VISIBLE);
    }

    /**
     * A numeric actionValue takes priority over actionString as the model's action.
     */
    private void updateScheduleModel() {
        scheduleModel.groupId = scheduleEditResponse.selectedGroup;
        if (scheduleEditResponse.actionValue != null)
            scheduleModel.action = scheduleEditResponse.actionValue.toString();
        else
            scheduleModel.action = scheduleEditResponse.actionString;
        scheduleModel.time = scheduleEditResponse.scheduleTime;
        scheduleModel.date = scheduleEditResponse.scheduleDate;
        scheduleModel.repeat = scheduleEditResponse.scheduleRepeat;
        // This assigns the reply's list itself, so the checkbox listener's clear and refill also
        // change response.selectedDays.
        scheduleModel.days = scheduleEditResponse.selectedDays;
    }

    /**
     * Opens the picker at the last chosen time; the chosen value comes back through
     * setScheduledTime.
     */
    private void openTimePicker() {
        TimePickerFragment timePickerFragment = TimePickerFragment.getInstance(scheduleTimeHourOfDay, scheduleTimeMinute, new TimePickerFragment.OnTimeSetListener() {
            @Override
            public void onTimeSet(final int hourOfDay, final int minute) {
                setScheduledTime(hourOfDay, minute);
            }
        });
        // The child fragment manager ties the dialog to this fragment instead of the activity.
        timePickerFragment.show(getChildFragmentManager(), "timePicker");
    }

    /**
     * Opens the picker at the last chosen date, which is today until one is set.
     */
    private void openDatePicker() {
        DatePickerFragment datePickerFragment = DatePickerFragment.getInstance(scheduleDateYear, scheduleDateMonth, scheduleDateDayOfMonth, new DatePickerFragment.OnDateSetListener() {
            @Override
            public void onDateSet(final int year, final int month, final int dayOfMonth) {
                setScheduledDate(year, month, dayOfMonth);
            }
        });
        datePickerFragment.show(getChildFragmentManager(), "datePicker");
    }

    /**
     * Sets the Time to schedule the actions for
     *
     * @param hourOfDayIn24 hour of day, 0-23
     * @param minute        minute of hour
     */
    public void setScheduledTime(final int hourOfDayIn24, final int minute) {
        // Stores the time first because onScheduleTimeChanged formats these fields for both the
        // label and the model.
        this.scheduleTimeHourOfDay = hourOfDayIn24;
        this.scheduleTimeMinute = minute;
        onScheduleTimeChanged();
    }

    public void setScheduledTime(final String time) {
        // Parses an HH:mm string; unparseable text falls back to the current time inside
        // getTimeFromString.
        Calendar timeFromString = getTimeFromString(time);
        setScheduledTime(timeFromString.get(Calendar.HOUR_OF_DAY), timeFromString.get(Calendar.MINUTE));
        onScheduleTimeChanged();
    }

    private void onScheduleTimeChanged() {
        // Any new time clears the missing-time error that validate may have shown.
        textViewSelectTimeError.setVisibility(View.GONE);
        // The label uses 12-hour text and the model uses 24-hour text, for example 19:05 shows as
        // 7:05 PM and is stored as 19:05.
        textViewSelectTime.setText(formatTimeString(scheduleTimeHourOfDay, scheduleTimeMinute));
        scheduleModel.time = formatTimeString24hrs(scheduleTimeHourOfDay, scheduleTimeMinute);
    }

    private String formatTimeString(final int hourOfDayIn24, final int minute) {
        // Only the hour and minute are set on today's calendar, and the pattern prints only those
        // fields, so the day does not matter.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hourOfDayIn24);
        calendar.set(Calendar.MINUTE, minute);

        SimpleDateFormat dateFormat = new SimpleDateFormat("h:mm aa", Locale.ENGLISH);
        return dateFormat.format(calendar.getTime());
    }

    private Calendar getTimeFromString(final String timeString) {
        Date date;
        try {
            // The parsed Date falls on the epoch day, but callers read only HOUR_OF_DAY and
            // MINUTE; both the parser and the Calendar use the default time zone, so the hour
            // comes back unchanged.
            date = (new SimpleDateFormat("HH:mm", Locale.ENGLISH)).parse(timeString);
        } catch (ParseException e) {
            // On a parse failure the current time is used, so the form shows now instead of
            // failing.
            date = new Date();
            e.printStackTrace();
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar;
    }

    private Calendar getDateFromString(final String dateString) {
        Date date;
        try {
            // Same yyyy-MM-dd pattern that formatDateString writes, so stored dates parse back to
            // the same year, month and day.
            date = (new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH)).parse(dateString);
        } catch (ParseException e) {
            // On a parse failure today's date is used.
            date = new Date();
            e.printStackTrace();
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar;
    }

    private String formatTimeString24hrs(final int hourOfDayIn24, final int minute) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hourOfDayIn24);
        calendar.set(Calendar.MINUTE, minute);
        // HH:mm matches the pattern getTimeFromString parses, so a saved time reads back
        // unchanged.
        SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm", Locale.ENGLISH);
        return dateFormat.format(calendar.getTime());
    }

    private void setScheduledDate(final String dateString) {
        Calendar dateFromString = getDateFromString(dateString);
        // Calendar.MONTH is zero-based, matching what setScheduledDate and the date picker use.
        setScheduledDate(dateFromString.get(Calendar.YEAR), dateFromString.get(Calendar.MONTH), dateFromString.get(Calendar.DAY_OF_MONTH));
    }

    public void setScheduledDate(final int year, final int month, final int dayOfMonth) {
        this.scheduleDateYear = year;
        this.scheduleDateMonth = month;
        this.scheduleDateDayOfMonth = dayOfMonth;
        onScheduleDateChanged();
    }

    private void onScheduleDateChanged() {
        // Any new date clears the missing-date error that validate may have shown.
        textViewSelectDateError.setVisibility(View.GONE);
        textViewSelectDate.setText(formatDateString(scheduleDateYear, scheduleDateMonth, scheduleDateDayOfMonth));
        scheduleModel.date = formatDateString(scheduleDateYear, scheduleDateMonth, scheduleDateDayOfMonth);
    }

    private String formatDateString(final int year, final int month, final int dayOfMonth) {
        // The month is zero-based here and printed by MM as one-based, so month 0 is written as
        // 01.
        GregorianCalendar calendar = new GregorianCalendar(year, month, dayOfMonth);

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        return dateFormat.format(calendar.getTime());
    }

    /**
     * Only switches which rows are visible; the repeat value in the model is written by the radio
     * listener or updateScheduleModel.
     */
    public void setSelectedScheduleType(final ScheduleType scheduleType) {
        onScheduleTypeChanged(scheduleType);
    }

    private void onScheduleTypeChanged(final ScheduleType scheduleType) {
        switch (scheduleType) {
            // Daily needs neither a date nor days; SELECTED_DAYS shows the weekday boxes; ONCE
            // shows the date row.
            case DAILY:
                textViewSelectDate.setVisibility(View.GONE);
                layoutSelectDays.setVisibility(View.GONE);
                break;
            case SELECTED_DAYS:
                textViewSelectDate.setVisibility(View.GONE);
                layoutSelectDays.setVisibility(View.VISIBLE);
                break;
            case ONCE:
                textViewSelectDate.setVisibility(View.VISIBLE);
                layoutSelectDays.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Spinner adapter over a flat list that mixes header rows with group and scene rows, so
     * positions include headers.
     */
    private static class GroupSpinnerAdapter extends BaseAdapter {
        private final Context context;
        private List<GroupSpinnerHolder> groupSpinnerHolders;

        GroupSpinnerAdapter(final Context context) {
            groupSpinnerHolders = new ArrayList<>();
            this.context = context;
        }

        /**
         * Rebuilds the list as a Devices header, the groups, a Scenes header, then the scenes.
         * With two groups and one scene that gives five rows, and positions 0 and 3 are headers.
         */
        public void update(final List<ScheduleGroup> groups, final List<ScheduleScene> scenes) {
            groupSpinnerHolders.clear();
            groupSpinnerHolders.add(new GroupSpinnerHolder(GroupSpinnerHolder.HoldType.TITLE, "Devices"));
            for (final ScheduleGroup group : groups) {
                groupSpinnerHolders.add(new GroupSpinnerHolder<>(group, ScheduleGroup.class));
            }
            groupSpinnerHolders.add(new GroupSpinnerHolder(GroupSpinnerHolder.HoldType.TITLE, "Scenes"));
            for (final ScheduleScene scene : scenes) {
                groupSpinnerHolders.add(new GroupSpinnerHolder<>(scene, ScheduleScene.class));
            }
            notifyDataSetChanged();
        }

        /**
         * Scans in list order and counts header rows too, so the index is an adapter position. In
         * the five-row example the scene's id returns 4. An id that matches nothing returns -1.
         */
        int getPosition(final String groupId) {
            int i = 0;
            for (final GroupSpinnerHolder groupSpinnerHolder : groupSpinnerHolders) {
                switch (groupSpinnerHolder.getHoldType()) {
                    case GROUP:
                        if (groupId.equals(((ScheduleGroup) groupSpinnerHolder.getHoldValue()).id)) {
                            return i;
                        }
                        break;
                    case SCENE:
                        if (groupId.equals(((ScheduleScene) groupSpinnerHolder.getHoldValue()).id)) {
                            return i;
                        }
                        break;
                }
                i++;
            }
            return -1;
        }

        @Override
        public View getDropDownView(final int position, final View convertView, final ViewGroup parent) {
            // Inflates a fresh view each time, without reusing convertView, because headers and
            // items use different layouts.
            GroupSpinnerHolder groupSpinnerHolder = groupSpinnerHolders.get(position);
            View view;
            LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (groupSpinnerHolder.getHoldType() == GroupSpinnerHolder.HoldType.TITLE) {
                view = layoutInflater.inflate(R.layout.schedule_spinner_dropdown_item_heading, parent, false);
            } else {
                view = layoutInflater.inflate(R.layout.schedule_spinner_dropdown_item, parent, false);
            }
            TextView textView = (TextView) view.findViewById(R.id.textView);
            switch (groupSpinnerHolder.getHoldType()) {
                case GROUP:
                case SCENE:
                    textView.setTypeface(AmieUtil.getHeroLightFont(context));
                    // Item text comes from the held object's toString.
                    textView.setText(groupSpinnerHolder.getHoldValue().toString());
                    break;
                case TITLE:
                    textView.setText(groupSpinnerHolder.title);
                    // Header rows are shown in the regular font while items use the light font, so
                    // headers stand out in the list.
                    textView.setClickable(false);
                    textView.setTypeface(AmieUtil.getHeroFont(context));
                    break;
            }
            return view;
        }

        @Override
        public int getCount() {
            return groupSpinnerHolders.size();
        }

        @Override
        public GroupSpinnerHolder getItem(final int position) {
            return groupSpinnerHolders.get(position);
        }

        @Override
        public long getItemId(final int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            // Spinner has no section headers, so titles are shown as normal items here.
            GroupSpinnerHolder groupSpinnerHolder = groupSpinnerHolders.get(position);

            LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // One layout serves every row type here, so a recycled view can be reused as is.
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.schedule_spinner_dropdown_item, parent, false);
            }
            final TextView textView = (TextView) convertView.findViewById(R.id.textView);
            textView.setTypeface(AmieUtil.getHeroLightFont(context));
            switch (groupSpinnerHolder.getHoldType()) {
                case GROUP:
                case SCENE:
                    textView.setText(groupSpinnerHolder.getHoldValue().toString());
                    break;
                case TITLE:
                    textView.setText(groupSpinnerHolder.title);
                    break;
            }
            return convertView;
        }

        /**
         * Wraps one spinner row: either a header with a title, or a group or scene value tagged
         * with its kind.
         */
        private static class GroupSpinnerHolder<T> {
            private T holdValue;
            private HoldType holdType;
            private String title;

            /**
             * Header constructor; holdValue stays null, so only TITLE rows should use it.
             */
            GroupSpinnerHolder(final HoldType holdType, final String title) {
                this.holdType = holdType;
                this.title = title;
            }

            /**
             * Chooses the row kind by comparing canonical class names. Any class other than
             * ScheduleGroup or ScheduleScene throws an Error, so a wrong type fails when the list
             * is built.
             */
            GroupSpinnerHolder(final T holdValue, final Class<T> tClass) {
                if (tClass.getCanonicalName().equals(ScheduleGroup.class.getCanonicalName())) {
                    this.holdType = HoldType.GROUP;
                } else if (tClass.getCanonicalName().equals(ScheduleScene.class.getCanonicalName())) {
                    this.holdType = HoldType.SCENE;
                } else {
                    throw new Error("Class must be either " + ScheduleGroup.class.getCanonicalName() + " or " + ScheduleScene.class.getCanonicalName());
                }
                this.holdValue = holdValue;
            }

            T getHoldValue() {
                return holdValue;
            }

            HoldType getHoldType() {
                return holdType;
            }

            enum HoldType {
                GROUP,
                SCENE,
                TITLE,
            }
        }
    }

    /**
     * Builds a new dialog each time it is opened. Every colour change updates the static field,
     * the button background and the model's action at once.
     */
    private void showColorPicker() {
        final Dialog dialog = new Dialog(getContext());
        dialog.setContentView(R.layout.color_picker_flower);
        ColorPickerView colorPickerView = (ColorPickerView) dialog.findViewById(R.id.color_picker_view);
        colorPickerView.addOnColorChangedListener(new OnColorChangedListener() {
            @Override
            public void onColorChanged(final int color) {
                selectedColor = color;
                colorPicker.setBackgroundColor(color);
                scheduleModel.action = convertIntToHex(color);
            }
        });

        // Zero means no earlier pick, so the picker keeps its own starting colour.
        if (selectedColor != 0) {
            colorPickerView.setInitialColor(selectedColor, false);
        }

        if (!dialog.isShowing()) {
            dialog.show();
        }
    }

    /**
     * Drops the first two hex digits, the alpha byte of an opaque colour, and prefixes h. For
     * example, 0xFF3366CC prints as ff3366cc and becomes h3366cc.
     */
    public String convertIntToHex(int intValue) {
        Log.d(TAG, "Schedule selected Color = " + intValue);
        String hexValue = "h" + Integer.toHexString(intValue).substring(2);
        Log.d(TAG, "Schedule selected Color = " + hexValue);
        return hexValue;
    }

    /**
     * Expects a #-prefixed hex string, as updateUIForSchedule builds. For example, #3366cc becomes
     * 0xFF3366CC. Any parse exception is logged and 0 is returned.
     */
    private int convertHexToInt(String hexValue) {
        int intValue = 0;
        Log.d(TAG, "Converting Hex to Int " + hexValue);
        try {
            intValue = Color.parseColor(hexValue);
            Log.d(TAG, "Converted value" + intValue);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return intValue;
    }
}
