/*
 * Lets a logged-in user edit full name, city and contact number. fillForm preloads the form from
 * the account held by AmieLoginManager, Saripaar checks the annotated fields when the button is
 * pressed, and updateAccount, inherited from LoginFragment, receives the values. The city must
 * come from the place picker: tapping the field's right-hand icon asks LoginActivity to open place
 * auto-complete, and setPlace stores the chosen name in selectedCity. Once validation passes, the
 * typed city is compared with selectedCity, and a hand-edited city is rejected with an error
 * instead of being saved.
 */
package com.calrarex.amie.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;

import com.google.android.gms.location.places.Place;
import com.mobsandgeeks.saripaar.ValidationError;
import com.mobsandgeeks.saripaar.Validator;
import com.mobsandgeeks.saripaar.annotation.NotEmpty;
import com.mobsandgeeks.saripaar.annotation.Optional;
import com.mobsandgeeks.saripaar.annotation.Pattern;
import com.calrarex.amie.R;
import com.calrarex.amie.sdk.AmieAccount;
import com.calrarex.amie.sdk.AmieLoginManager;
import com.calrarex.amie.ui.activity.LoginActivity;

import java.util.List;

/**
 * controls account edit functionality
 */
public class AmieEditFragment extends LoginFragment implements Validator.ValidationListener {

    private Button btnUpdateAccount;

    /**
     * Must start with a letter followed by one or more letters or spaces, so at least two
     * characters: "Ann Lee" passes, while "A" and "Jo3" fail.
     */
    @Pattern(regex = "^[a-zA-Z][a-zA-Z\\ ]+$", messageResId = R.string.e_user_full_name)
    @NotEmpty
    private TextInputEditText editTextFullName;
    @NotEmpty
    private TextInputEditText editTextCity;
    @Optional
    @Pattern(regex = "^$|^\\d{10}$|^\\+91\\d{10}$", messageResId = R.string.e_valid_phone)
    private TextInputEditText editTextContact;
    private Validator validator;
    private TextInputLayout textInputLayoutFullName;
    private TextInputLayout textInputLayoutCity;
    private TextInputLayout textInputLayoutContact;
    /**
     * The city last set from the account or the place picker, and the only city value ever sent to
     * updateAccount.
     */
    private String selectedCity;

    public static void show(FragmentManager fragmentManager, @IdRes int containerId) {
        fragmentManager.beginTransaction()
                .add(containerId, getInstance())
                .addToBackStack(null)
                .commit();
    }

    /**
     * No arguments are set; the form is filled from AmieLoginManager instead.
     */
    private static AmieEditFragment getInstance() {
        return new AmieEditFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_edit_amie, container, false);

        page = view.findViewById(R.id.page_fragment_edit);

        editTextCity = (TextInputEditText) view.findViewById(R.id.et_city_edit);
        editTextContact = (TextInputEditText) view.findViewById(R.id.et_contact_edit);
        editTextFullName = (TextInputEditText) view.findViewById(R.id.et_name_edit);
        btnUpdateAccount = (Button) view.findViewById(R.id.btn_update_account_edit);
        textInputLayoutFullName = (TextInputLayout) view.findViewById(R.id.til_name_edit);
        textInputLayoutCity = (TextInputLayout) view.findViewById(R.id.til_city_edit);
        textInputLayoutContact = (TextInputLayout) view.findViewById(R.id.til_contact_edit);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        removeErrorMessages();
    }

    @Override
    public void onFragmentResume() {
        removeErrorMessages();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        validator = new Validator(this);
        validator.setValidationListener(this);

        btnUpdateAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeErrorMessages();
                validator.validate();
            }
        });

        // A tap on the city field's right-hand drawable opens place search instead of placing the
        // cursor for typing.
        editTextCity.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Index of the right drawable in getCompoundDrawables, which returns left, top,
                // right and bottom in that order.
                final int DRAWABLE_RIGHT = 2;

                // Acts only when the finger lifts, so a press by itself does not open the picker.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // A tap counts as on the icon when its x lies within the icon's width from the
                    // right edge. With a 600 px field and a 48 px icon, any x of 552 or more
                    // counts.
                    if (event.getX() >= (v.getWidth() - ((TextInputEditText) v).getCompoundDrawables()[DRAWABLE_RIGHT].getBounds().width())) {
                        ((LoginActivity) getActivity()).openPlaceAutoComplete();
                        // Consuming the event keeps the text field from also handling the same
                        // tap.
                        return true;
                    }
                }
                // Other touches fall through to normal text editing.
                return false;
            }
        });

        // Runs after the validator and listeners are set, so the form opens showing the stored
        // values.
        fillForm();
    }

    private void fillForm() {
        // Reads the account fields directly, so an account must be present before this screen is
        // shown.
        AmieAccount amieAccount = AmieLoginManager.getInstance().getAmieAccount();

        selectedCity = amieAccount.city;
        editTextCity.setText(selectedCity);
        editTextContact.setText(amieAccount.contactNumber);
        editTextFullName.setText(amieAccount.fullName);
    }

    @Override
    public void onValidationSucceeded() {
        // Rejects a city typed by hand. If selectedCity is "Pune" and the field reads "Pun",
        // onCityError shows an error and nothing is saved. The comparison is untrimmed, so an
        // added trailing space also fails.
        if(!editTextCity.getText().toString().equals(selectedCity)){
            onCityError();
        } else {
            // Name and contact are trimmed; the city is sent as selectedCity from the picker.
            updateAccount(editTextFullName.getText().toString().trim()
                    , selectedCity
                    , editTextContact.getText().toString().trim());
        }
    }

    /**
     * shows an error when the entered city is not the one picked from the auto-complete list
     *
     */
    private void onCityError(){
        // Uses the same lookup as validation errors, which here always returns the city layout.
        TextInputLayout viewParent = getTextInputLayout(editTextCity);

        if (viewParent != null) {
            viewParent.setError(getString(R.string.e_city));
        }
    }

    private void removeErrorMessages() {
        textInputLayoutFullName.setErrorEnabled(false);
        textInputLayoutContact.setErrorEnabled(false);
        textInputLayoutCity.setErrorEnabled(false);
    }

    @Override
    public void onValidationFailed(List<ValidationError> errors) {
        for (ValidationError error : errors) {
            TextInputLayout viewParent = getTextInputLayout(error.getView());
            if (viewParent != null) {
                viewParent.setError(error.getCollatedErrorMessage(getContext()));
            }
        }
    }

    private TextInputLayout getTextInputLayout(final View view) {
        switch (view.getId()) {
            case R.id.et_name_edit:
                return textInputLayoutFullName;
            case R.id.et_city_edit:
                return textInputLayoutCity;
            case R.id.et_contact_edit:
                return textInputLayoutContact;

            default:
                return null;
        }
    }

    /**
     * Receives the place picked from auto-complete. Its name becomes both the stored and the shown
     * city, so the check in onValidationSucceeded passes.
     */
    public void setPlace(Place place) {
        selectedCity = place.getName().toString();
        editTextCity.setText(selectedCity);

        editTextCity.requestFocus();

        // Places the cursor at the end of the new text.
        editTextCity.setSelection(editTextCity.getText().length());
        // Shows the keyboard on the city field after a 100 ms delay instead of at once.
        editTextCity.postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(editTextCity, 0);
            }
        }, 100);
    }
}
