/*
 * Wraps the platform DatePickerDialog in a fragment. getInstance stores the starting date and a
 * listener. onCreateDialog opens the picker at that date with this fragment as its callback, and
 * onDateSet passes the chosen date on.
 */
package com.calrarex.amie.ui.dialog;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;

/**
 * Date picker dialog
 */
public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

    private int year;
    /**
     * Zero-based, as DatePickerDialog expects, so 0 opens on January and 11 on December.
     */
    private int month;
    private int dayOfMonth;

    private OnDateSetListener listener;

    public static DatePickerFragment getInstance(final int year,
                                                 final int month,
                                                 final int dayOfMonth,
                                                 OnDateSetListener listener) {
        DatePickerFragment datePickerFragment = new DatePickerFragment();

        datePickerFragment.year = year;
        datePickerFragment.month = month;
        datePickerFragment.dayOfMonth = dayOfMonth;
        datePickerFragment.listener = listener;

        return datePickerFragment;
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

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The picker reports to this fragment, which then forwards the date to the stored
        // listener.
        return new DatePickerDialog(getActivity(), this, year, month, dayOfMonth);
    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        // Forwards only when a listener was supplied, passing the values through unchanged with
        // the month still zero-based.
        if (listener != null) {
            listener.onDateSet(year, monthOfYear, dayOfMonth);
        }
    }

    public interface OnDateSetListener {
        void onDateSet(int year, int monthOfYear, int dayOfMonth);
    }
}
