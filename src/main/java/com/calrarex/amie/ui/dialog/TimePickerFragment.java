package com.calrarex.amie.ui.dialog;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.format.DateFormat;
import android.widget.TimePicker;

/**
 * Time picking dialog
 */
public class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {

    private int hourOfDay;
    private int minute;

    private OnTimeSetListener listener;

    /**
     * hourOfDay is 0 to 23. The picker shows a 12- or 24-hour clock per the device setting but
     * always returns 0 to 23.
     */
    public static TimePickerFragment getInstance(final int hourOfDay,
                                                 final int minute,
                                                 OnTimeSetListener listener) {
        TimePickerFragment timePickerFragment = new TimePickerFragment();

        timePickerFragment.hourOfDay = hourOfDay;
        timePickerFragment.minute = minute;
        timePickerFragment.listener = listener;

        return timePickerFragment;
    }

    /**
     * Recreated by the system (rotation, process restore) without what getInstance gave it, this
     * copy is dropped; the screen that opened it opens it again when needed.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (listener == null) {
            setShowsDialog(false);
            dismissAllowingStateLoss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Create a new instance of TimePickerDialog and return it
        return new TimePickerDialog(getActivity(), this, hourOfDay, minute,
                DateFormat.is24HourFormat(getActivity()));
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        // Without a listener the picked time is ignored.
        if (listener != null) {
            listener.onTimeSet(hourOfDay, minute);
        }
    }

    public interface OnTimeSetListener {
        void onTimeSet(int hour, int minute);
    }
}
