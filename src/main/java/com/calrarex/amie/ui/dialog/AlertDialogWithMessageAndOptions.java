/*
 * Shows a dialog with a message above a single-choice list of radio rows and reports the choice to
 * a listener. getInstance stores the message, options and listener straight into fields, and
 * onCreateDialog builds the view from them. A row tap updates two values: the adapter's checked
 * position, which draws the radio buttons, and the fragment's own selectedItem, which OK reports.
 * The negative button reports that nothing was chosen. Both positions start at 0, so pressing OK
 * without tapping reports the first option.
 */
package com.calrarex.amie.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.calrarex.amie.R;

/**
 * Dialog showing message and multiple options for which only one could be selected
 */
public class AlertDialogWithMessageAndOptions extends DialogFragment {

    /**
     * Option labels, one row each; indexes reported to the listener refer to this order.
     */
    private String[] strings;

    private String message;

    private AlertDialogWithMessageAndOptions.OnItemSelectedListener onItemSelectedListener;

    /**
     * Index reported by OK; the item click handler keeps it in step with ListAdapter.selectedItem.
     */
    private int selectedItem = 0;

    public static AlertDialogWithMessageAndOptions getInstance(String message,
                                                               String[] strings,
                                                               OnItemSelectedListener onItemSelectedListener) {
        AlertDialogWithMessageAndOptions alertDialogWithMessageAndOptions = new AlertDialogWithMessageAndOptions();

        alertDialogWithMessageAndOptions.message = message;
        alertDialogWithMessageAndOptions.strings = strings;
        alertDialogWithMessageAndOptions.onItemSelectedListener = onItemSelectedListener;
        // Makes the fragment non-cancelable, so a back press or an outside touch cannot close it
        // without a button choice.
        alertDialogWithMessageAndOptions.setCancelable(false);

        return alertDialogWithMessageAndOptions;
    }

    /**
     * Recreated by the system (rotation, process restore) without what getInstance gave it, this
     * copy is dropped; the screen that opened it opens it again when needed.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (onItemSelectedListener == null) {
            setShowsDialog(false);
            dismissAllowingStateLoss();
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Inflated with no parent because AlertDialog.Builder attaches it through setView.
        View dialoglayout = inflater.inflate(R.layout.dialog_with_options_list, null);

        final ListAdapter radioAdapter = new ListAdapter(getContext(), R.layout.dialog_list_item, strings);
        final ListView listView = (ListView) dialoglayout.findViewById(R.id.listViewDialog);
        final TextView textView = (TextView) dialoglayout.findViewById(R.id.textViewDialog);

        textView.setText(message);
        alertDialog.setView(dialoglayout);
        listView.setAdapter(radioAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // Copies the tapped position into the adapter and redraws the list so only that row is
            // checked, then records it for OK. Tapping the third row sets both values to 2.
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                ((ListAdapter) adapterView.getAdapter()).selectedItem = position;
                ((ListAdapter) adapterView.getAdapter()).notifyDataSetChanged();
                selectedItem = position;
            }
        });

        alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The position is reported before dismissing, as an index into strings.
                onItemSelectedListener.onItemSelected(selectedItem);
                dialog.dismiss();
            }
        });

        alertDialog.setNegativeButton("Close App", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The "Close App" button reports no choice instead of an index; what happens next
                // is left to the listener.
                onItemSelectedListener.onNothingSelected();
                dialog.dismiss();
            }
        });
        // The built dialog is also non-cancelable, matching the fragment setting made in
        // getInstance.
        alertDialog.setCancelable(false);

        return alertDialog.create();
    }

    public interface OnItemSelectedListener {
        void onItemSelected(int selectedItem);

        void onNothingSelected();
    }

    /**
     * Caches the row's radio button so recycled rows skip findViewById.
     */
    private static class ViewHolder {

        RadioButton radioButton;
    }

    private static class ListAdapter extends ArrayAdapter<String> {

        /**
         * Row whose radio is drawn checked; it starts at 0, so the first option shows as chosen
         * when the dialog opens.
         */
        int selectedItem = 0;

        ListAdapter(@NonNull Context context, @LayoutRes int resource, @NonNull String[] objects) {
            super(context, resource, objects);
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            View view = convertView;
            ViewHolder holder;
            // Inflates and tags a new row only when the list has no recycled row to reuse.
            if (view == null) {
                LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = layoutInflater.inflate(R.layout.dialog_list_item, parent, false);
                holder = new ViewHolder();
                holder.radioButton = (RadioButton) view.findViewById(R.id.dialogRadioButton);
                view.setTag(holder);
            }
            holder = (ViewHolder) view.getTag();

            // Sets the checked state both ways because a recycled row keeps the state it last
            // showed. Without the else branch, a row checked earlier could appear checked at a new
            // position.
            if (selectedItem == position) {
                holder.radioButton.setChecked(true);
            } else {
                holder.radioButton.setChecked(false);
            }

            // The radio button carries the label text; getItem returns strings[position].
            holder.radioButton.setText(getItem(position));

            return view;
        }
    }
}
