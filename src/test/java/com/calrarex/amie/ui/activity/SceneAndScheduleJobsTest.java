/*
 * Drives the scene and schedule screens with Robolectric against a stub hub, whose state the tests
 * set and read through hub calls on /stub/set and /stub/state. Every scene test starts from
 * scenes(), which waits for the list to show Evening. Most schedule tests start from schedules(),
 * which waits for the daily 07:30 ON line. The form is then opened from an intent the list
 * started, or from an explicit CREATE or EDIT intent, and filled through pickGroup and pickTime
 * before save submits it. reload pauses and resumes the list, then waits for the summary line the
 * list shows after fetching again.
 */
package com.calrarex.amie.ui.activity;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.calrarex.amie.AppTest;
import com.calrarex.amie.R;
import com.calrarex.amie.util.AmieUtilities;
import com.flask.colorpicker.ColorPickerView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SceneAndScheduleJobsTest extends AppTest {

    /**
     * Runs before each test, so every activity built in it reads this hub URL from the default
     * shared preferences.
     */
    @Before
    public void hubFound() {
        // commit writes synchronously, unlike apply, so the URL is stored before the test body
        // builds any activity.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("default_openhab_url", "http://127.0.0.220:8080").commit();
    }

    /**
     * Gives null when no toast has been shown since the last ShadowToast.reset, so equals checks
     * against an expected message fail instead of throwing.
     */
    private static String toast() {
        return ShadowToast.getTextOfLatestToast() == null ? null : ShadowToast.getTextOfLatestToast().toString();
    }

    private ActivityController<SceneActivity> scenes() {
        // setup runs create, start and resume, and visible attaches the window, so clicks and
        // layout behave as on a device.
        ActivityController<SceneActivity> controller = Robolectric.buildActivity(SceneActivity.class).setup().visible();
        // Evening is the scene the tests expect the hub to hold at start, so seeing it means the
        // first load has finished.
        waitFor(() -> texts(controller.get().findViewById(R.id.sceneList)).contains("Evening"));
        return controller;
    }

    private sceneCreateActivity createScene(SceneActivity list, String name) {
        list.findViewById(R.id.submit).performClick();
        // Robolectric records a started activity without launching it, so its intent is taken here
        // and built into a new activity by hand.
        Intent create = shadowOf(list).getNextStartedActivity();
        sceneCreateActivity activity = Robolectric.buildActivity(sceneCreateActivity.class, create).setup().get();
        ((EditText) activity.findViewById(R.id.createdSceneName)).setText(name);
        // The handler is called directly with a null view, so this relies on it not using its view
        // argument.
        activity.onCreateSceneButtonClicked(null);
        return activity;
    }

    @Test
    public void aCreatedSceneShowsInTheList() {
        ActivityController<SceneActivity> controller = scenes();
        sceneCreateActivity create = createScene(controller.get(), "Movie night");
        // The create screen finishes only after a successful create, so the wait is the success
        // check.
        waitFor(create::isFinishing);

        // The controller walks through the steps Android runs when coming back from another
        // screen, so the list reloads through its normal return path and not a fresh create.
        controller.pause().stop().restart().start().resume();
        waitFor(() -> texts(controller.get().findViewById(R.id.sceneList)).contains("Movie night"));
    }

    @Test
    public void aSceneNeedsANameThatIsNotTaken() {
        ActivityController<SceneActivity> controller = scenes();
        sceneCreateActivity create = createScene(controller.get(), "");
        // Asserted at once, without a wait, so an empty name must be rejected synchronously before
        // any request is made.
        assertEquals("Please enter a scene name", toast());

        ((EditText) create.findViewById(R.id.createdSceneName)).setText("Evening");
        create.onCreateSceneButtonClicked(null);
        // The duplicate check is waited for, unlike the empty-name one, and the form must still be
        // open afterwards.
        waitFor(() -> "A scene named Evening already exists".equals(toast()));
        assertFalse(create.isFinishing());
    }

    @Test
    public void aSceneIsDeletedThroughItsMenu() {
        SceneActivity activity = scenes().get();
        activity.onSceneMenuButtonClicked(activity.findViewById(R.id.sceneMenu));
        clickPopupMenuItem(activity.getString(R.string.delete));
        // The delete is confirmed through the framework alert's positive button.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        waitFor(() -> !texts(activity.findViewById(R.id.sceneList)).contains("Evening"));
        // The deletion is checked in the stub's stored state as well as on screen.
        assertFalse(hub("GET", "/stub/state", "").contains("evening.scene"));
    }

    @Test
    public void failedSceneRequestsTellTheUserAndFreeTheScreen() {
        SceneActivity activity = scenes().get();
        // The stub now answers with a sign-in page in place of a hub reply; the delete must show
        // the connection error and must not leave its dialog showing.
        hub("POST", "/stub/set", "{\"proxyPage\": \"Sign in to this network\"}");
        activity.onSceneMenuButtonClicked(activity.findViewById(R.id.sceneMenu));
        clickPopupMenuItem(activity.getString(R.string.delete));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> activity.getString(R.string.connection_error).equals(toast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        ShadowToast.reset();
        // Second case: the URL moves to a different address, and the request made there must give
        // the same connection error toast.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("default_openhab_url", "http://127.0.1.220:8080").commit();
        activity.onSceneMenuButtonClicked(activity.findViewById(R.id.sceneMenu));
        clickPopupMenuItem(activity.getString(R.string.delete));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> activity.getString(R.string.connection_error).equals(toast()));

        // A newly built scene screen, reaching that same address, must then report the hub as
        // offline instead.
        Robolectric.buildActivity(SceneActivity.class).setup().visible();
        waitFor(() -> activity.getString(R.string.hub_offline).equals(toast()));
    }

    private ActivityController<ScheduleListActivity> schedules() {
        ActivityController<ScheduleListActivity> controller =
                Robolectric.buildActivity(ScheduleListActivity.class).setup().visible();
        // The daily 07:30 ON schedule is the one the tests expect the hub to hold at start.
        waitFor(() -> texts(controller.get().findViewById(R.id.scheduleRecyclerView)).contains("ON at 07:30 daily"));
        return controller;
    }

    private static void reload(ActivityController<ScheduleListActivity> controller, String shown) {
        // Pausing and resuming is enough for the list to fetch again; the wait then looks for the
        // summary line the list builds.
        controller.pause().resume();
        waitFor(() -> texts(controller.get().findViewById(R.id.scheduleRecyclerView)).contains(shown));
    }

    private ScheduleCreateEditActivity open(Intent intent) {
        ScheduleCreateEditActivity activity =
                Robolectric.buildActivity(ScheduleCreateEditActivity.class, intent).setup().visible().get();
        settle();
        return activity;
    }

    private static void pickGroup(ScheduleCreateEditActivity activity, String group) {
        Spinner spinner = (Spinner) activity.findViewById(R.id.scheduleCreateSpinner);
        // Fewer than two entries counts as not loaded yet, so matching starts only once the groups
        // are in the adapter.
        waitFor(() -> spinner.getAdapter().getCount() > 1);
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            // Each row is rendered through the adapter and matched by its text; with duplicate
            // names the last match stays selected.
            if (texts(spinner.getAdapter().getView(i, null, spinner)).contains(group)) {
                // As a tap does: the spinner tells its listener once it has laid out the choice.
                spinner.setSelection(i, false);
            }
        }
        // The main part of the form shows only after a group is chosen, so this wait confirms the
        // choice reached the activity.
        waitFor(() -> activity.findViewById(R.id.scheduleCreateLayMain).getVisibility() == View.VISIBLE);
    }

    private static void pickTime(ScheduleCreateEditActivity activity, int hour, int minute) {
        activity.findViewById(R.id.scheduleCreateTextViewSelectTime).performClick();
        settle();
        TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // The time is set on the dialog and then delivered through its positive button as a user
        // would; 21 and 5, for example, show as 21:05 in the list.
        dialog.updateTime(hour, minute);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    private static void save(ScheduleCreateEditActivity activity) {
        activity.findViewById(R.id.scheduleCreateButton).performClick();
        // Only a successful save finishes the form, so waiting for isFinishing is the success
        // check.
        waitFor(activity::isFinishing);
    }

    @Test
    public void aScheduleWithASwitchActionIsCreated() {
        ActivityController<ScheduleListActivity> list = schedules();
        list.get().findViewById(R.id.scheduleCreateButton).performClick();
        // Reusing the intent the create button started tests what the list passes to the form.
        ScheduleCreateEditActivity create = open(shadowOf(list.get()).getNextStartedActivity());
        pickGroup(create, "Living room lights");
        ((Switch) create.findViewById(R.id.scheduleCreateSwitch)).setChecked(true);
        pickTime(create, 21, 5);
        save(create);

        // The checked switch is expected to appear as the ON action in the summary.
        reload(list, "ON at 21:05 daily");
    }

    @Test
    public void aScheduleWithALevelRunsOnceOnItsDate() {
        ActivityController<ScheduleListActivity> list = schedules();
        ScheduleCreateEditActivity create = open(new Intent(app, ScheduleCreateEditActivity.class)
                .putExtra("OpenMode", "CREATE"));
        pickGroup(create, "Bedroom dimmer");
        ((SeekBar) create.findViewById(R.id.scheduleCreateSeekBar)).setProgress(60);
        pickTime(create, 6, 30);
        ((RadioButton) create.findViewById(R.id.scheduleCreateRadioButtonOnce)).setChecked(true);
        create.findViewById(R.id.scheduleCreateTextViewSelectDate).performClick();
        settle();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months are zero-based, so month 0 is January; the list shows the date as
        // year-month-day.
        dialog.updateDate(2027, 0, 15);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        save(create);

        reload(list, "60 at 06:30 on 2027-01-15");
    }

    @Test
    public void aScheduleWithAColourRunsOnTheChosenDays() {
        ActivityController<ScheduleListActivity> list = schedules();
        ScheduleCreateEditActivity create = open(new Intent(app, ScheduleCreateEditActivity.class)
                .putExtra("OpenMode", "CREATE"));
        pickGroup(create, "Colour lamp");
        create.findViewById(R.id.scheduleColorPickerButton).performClick();
        settle();
        Dialog picker = ShadowDialog.getLatestDialog();
        ColorPickerView colors = (ColorPickerView) picker.findViewById(R.id.color_picker_view);
        long now = SystemClock.uptimeMillis();
        // A single ACTION_UP at x 0, y 10 picks a colour without a drag.
        colors.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 10, 0));
        // The picker is dismissed without confirming, yet the colour is expected on save, so the
        // choice must take effect on touch.
        picker.dismiss();
        pickTime(create, 19, 0);
        ((RadioButton) create.findViewById(R.id.scheduleCreateRadioButtonDays)).setChecked(true);
        // performClick toggles each box, so only the two clicked days are expected, listed in
        // comma form in the summary.
        create.findViewById(R.id.scheduleCreateCheckBoxMonday).performClick();
        create.findViewById(R.id.scheduleCreateCheckBoxFriday).performClick();
        save(create);

        reload(list, "hff0000 at 19:00 on MON,FRI");
    }

    @Test
    public void aLevelLeftWhereTheFormPutsItIsSaved() {
        ActivityController<ScheduleListActivity> list = schedules();
        ScheduleCreateEditActivity create = open(new Intent(app, ScheduleCreateEditActivity.class)
                .putExtra("OpenMode", "CREATE"));
        pickGroup(create, "Living room lights");
        ((Switch) create.findViewById(R.id.scheduleCreateSwitch)).setChecked(true);
        // Moving from a switch group to a dimmer group without touching the seek bar must save
        // level 0, not the earlier ON state.
        pickGroup(create, "Bedroom dimmer");
        waitFor(() -> create.findViewById(R.id.scheduleCreateSeekBar).getVisibility() == View.VISIBLE);
        pickTime(create, 6, 30);
        save(create);

        // The expected 0 shows that the ON chosen for the first group is not carried over.
        reload(list, "0 at 06:30 daily");
    }

    @Test
    public void aReplyThatIsNotTheHubsLeavesTheScheduleScreensUsableAndSaysSo() {
        // The device is placed on a network address other than the hub's before any screen starts.
        onWifi("127.0.0.5");
        ActivityController<ScheduleListActivity> list = schedules();
        ScheduleCreateEditActivity create = open(new Intent(app, ScheduleCreateEditActivity.class)
                .putExtra("OpenMode", "CREATE"));
        // A hub check that the list screen started ends while the form is in front.
        AmieUtilities.getInstance().checkIfHubOnline(app);
        waitFor(() -> app.getString(R.string.hub_not_updated).equals(toast()));
        pickGroup(create, "Living room lights");
        pickTime(create, 21, 5);
        // The stub now replies with a multi-line HTML sign-in page; the save must show the
        // not-updated toast, close its dialog and keep the form open.
        hub("POST", "/stub/set", "{\"proxyPage\": \"<html>\\n<body>Sign in to this network</body>\\n</html>\"}");
        ShadowToast.reset();
        create.findViewById(R.id.scheduleCreateButton).performClick();
        waitFor(() -> app.getString(R.string.hub_not_updated).equals(toast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(create.isFinishing());

        ShadowToast.reset();
        // On its next load the list screen must give the same warning.
        list.pause().resume();
        waitFor(() -> app.getString(R.string.hub_not_updated).equals(toast()));
    }

    @Test
    public void aDateOrTimeChoiceOpenWhenTheScreenTurnsIsDropped() {
        ActivityController<ScheduleCreateEditActivity> controller = Robolectric.buildActivity(ScheduleCreateEditActivity.class,
                new Intent(app, ScheduleCreateEditActivity.class).putExtra("OpenMode", "CREATE")).setup().visible();
        pickGroup(controller.get(), "Living room lights");
        controller.get().findViewById(R.id.scheduleCreateTextViewSelectTime).performClick();
        settle();
        // recreate destroys and rebuilds the activity as a screen turn does; a picker open at that
        // moment must not come back.
        controller.recreate();
        settle();
        assertEquals(0, openPickers(controller.get()));

        // The rebuilt form starts over, so the group is picked again before the date choice.
        pickGroup(controller.get(), "Living room lights");
        ((RadioButton) controller.get().findViewById(R.id.scheduleCreateRadioButtonOnce)).setChecked(true);
        controller.get().findViewById(R.id.scheduleCreateTextViewSelectDate).performClick();
        settle();
        controller.recreate();
        settle();
        assertEquals(0, openPickers(controller.get()));
    }

    /**
     * Counts showing dialogs among the child fragments of each top-level fragment, so the pickers
     * are expected to be child DialogFragments of the form.
     */
    private static int openPickers(ScheduleCreateEditActivity activity) {
        int open = 0;
        for (Fragment form : activity.getSupportFragmentManager().getFragments()) {
            for (Fragment picker : form.getChildFragmentManager().getFragments()) {
                // The cast assumes every child fragment is a DialogFragment.
                Dialog dialog = ((DialogFragment) picker).getDialog();
                open += dialog != null && dialog.isShowing() ? 1 : 0;
            }
        }
        return open;
    }

    @Test
    public void savingWithoutATimeShowsTheTimeError() {
        ScheduleCreateEditActivity create = open(new Intent(app, ScheduleCreateEditActivity.class)
                .putExtra("OpenMode", "CREATE"));
        pickGroup(create, "Living room lights");
        ((Switch) create.findViewById(R.id.scheduleCreateSwitch)).setChecked(true);
        create.findViewById(R.id.scheduleCreateButton).performClick();

        // Checked without a wait, so the missing time must be reported inline at once while the
        // form stays open.
        assertEquals(View.VISIBLE, create.findViewById(R.id.scheduleCreateTextViewSelectTimeError).getVisibility());
        assertFalse(create.isFinishing());
    }

    @Test
    public void aScheduleIsEditedThroughItsMenu() {
        ActivityController<ScheduleListActivity> list = schedules();
        // This row button opens a popup menu that holds both edit and delete.
        list.get().findViewById(R.id.imageViewDelete).performClick();
        clickPopupMenuItem(app.getString(R.string.edit));
        ScheduleCreateEditActivity edit = open(shadowOf(list.get()).getNextStartedActivity());
        waitFor(() -> edit.findViewById(R.id.scheduleCreateLayMain).getVisibility() == View.VISIBLE);
        // The stored schedule is ON, so the edit form must load with its switch checked.
        assertTrue(((Switch) edit.findViewById(R.id.scheduleCreateSwitch)).isChecked());
        pickTime(edit, 8, 15);
        save(edit);

        reload(list, "ON at 08:15 daily");
        // The old line must be gone, so an edit replaces the schedule and does not add one.
        assertFalse(texts(list.get().findViewById(R.id.scheduleRecyclerView)).contains("ON at 07:30 daily"));
    }

    @Test
    public void editingOnlyTheTimeKeepsALevelOrColourAction() {
        // Replaces the stub's groups and schedules: g2, a dimmer with range 10 to 50, holds level
        // 33, and g3, a colour lamp, holds h0000ff.
        hub("POST", "/stub/set", "{\"groups\": [{\"ID\": \"g2\", \"Name\": \"Bedroom dimmer\", \"dimmable\": 1,"
                + " \"rangeMin\": 10, \"rangeMax\": 50}, {\"ID\": \"g3\", \"Name\": \"Colour lamp\", \"dimmable\": 3}],"
                + " \"schedules\": [{\"scheduleId\": \"s1\", \"group\": \"g2\", \"time\": \"07:30\", \"repeat\": \"Daily\","
                + " \"date\": null, \"days\": [], \"action\": \"33\"}, {\"scheduleId\": \"s2\", \"group\": \"g3\","
                + " \"time\": \"07:30\", \"repeat\": \"Daily\", \"date\": null, \"days\": [], \"action\": \"h0000ff\"}]}");
        ScheduleCreateEditActivity level = edit("s1");
        // The label must show the stored 33 as is, within the 10 to 50 range.
        assertEquals("33", ((TextView) level.findViewById(R.id.scheduleCreateSeekBarValue)).getText().toString());
        pickTime(level, 8, 15);
        save(level);
        ScheduleCreateEditActivity colour = edit("s2");
        // The stored h0000ff must load as a button background equal to Color.BLUE.
        assertEquals(Color.BLUE, ((ColorDrawable) colour.findViewById(R.id.scheduleColorPickerButton).getBackground()).getColor());
        pickTime(colour, 8, 15);
        save(colour);

        // After only the time changes, both actions must be written back unchanged, with time
        // 08:15.
        assertTrue(hub("GET", "/stub/state", "").contains("\"time\": \"08:15\", \"repeat\": \"Daily\", \"date\": null,"
                + " \"days\": [], \"action\": \"33\"}, {\"scheduleId\": \"s2\", \"group\": \"g3\", \"time\": \"08:15\","
                + " \"repeat\": \"Daily\", \"date\": null, \"days\": [], \"action\": \"h0000ff\"}"));
    }

    private ScheduleCreateEditActivity edit(String scheduleId) {
        ScheduleCreateEditActivity activity = open(new Intent(app, ScheduleCreateEditActivity.class)
                .putExtra("OpenMode", "EDIT").putExtra("ScheduleId", scheduleId));
        // EDIT mode with a ScheduleId loads that schedule; the main layout shows once it has
        // loaded.
        waitFor(() -> activity.findViewById(R.id.scheduleCreateLayMain).getVisibility() == View.VISIBLE);
        return activity;
    }

    @Test
    public void aScheduleIsDeletedThroughItsMenu() {
        ActivityController<ScheduleListActivity> list = schedules();
        list.get().findViewById(R.id.imageViewDelete).performClick();
        // Choosing delete raises a support-library AlertDialog, which ShadowAlertDialog does not
        // track, so it is taken from ShadowDialog instead.
        clickPopupMenuItem(app.getString(R.string.delete));
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        waitFor(() -> !texts(list.get().findViewById(R.id.scheduleRecyclerView)).contains("ON at 07:30 daily"));
        // The stub's schedule list must end up empty after this delete.
        assertTrue(hub("GET", "/stub/state", "").contains("\"schedules\": []"));
    }
}
