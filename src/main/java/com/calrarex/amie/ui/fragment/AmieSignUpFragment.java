/*
 * Collects and validates registration details, then passes them, with a hub id supplied at
 * creation, to the shared signUp call in LoginFragment. The hub id travels in the fragment
 * arguments and is read back in onCreate. The city is picked through a place picker: tapping the
 * drawable at the right edge of the city field asks LoginActivity to open it, and setPlace
 * receives the chosen place. Validation runs in two stages: Saripaar checks the annotated fields,
 * then onValidationSucceeded requires the city text to match the picked place exactly. Errors are
 * shown on each field's TextInputLayout and cleared before every attempt and on resume.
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
import com.mobsandgeeks.saripaar.annotation.ConfirmPassword;
import com.mobsandgeeks.saripaar.annotation.Email;
import com.mobsandgeeks.saripaar.annotation.Length;
import com.mobsandgeeks.saripaar.annotation.NotEmpty;
import com.mobsandgeeks.saripaar.annotation.Optional;
import com.mobsandgeeks.saripaar.annotation.Password;
import com.mobsandgeeks.saripaar.annotation.Pattern;
import com.calrarex.amie.R;
import com.calrarex.amie.ui.activity.LoginActivity;

import java.util.List;

public class AmieSignUpFragment extends LoginFragment implements Validator.ValidationListener {
    private static final String KEY_HUB_ID = "KEY_HUB_ID";

    /**
     * Letters and digits only, 4 to 24 characters: "ab_12" fails the pattern and "abc" fails the
     * length.
     */
    @Length(min = 4, max = 24, messageResId = R.string.e_username_length)
    @Pattern(regex = "^[a-zA-Z0-9]+$", messageResId = R.string.e_username)
    @NotEmpty
    private TextInputEditText editTextUserName;

    /**
     * 6 to 24 characters of any kind; scheme ANY sets no required mix of character classes.
     */
    @Length(min = 6, max = 24, messageResId = R.string.e_password_lenght)
    @Password(scheme = Password.Scheme.ANY, messageResId = R.string.e_password)
    private TextInputEditText editTextPassword;

    /**
     * Fails unless its text equals the text of the Password-annotated field above.
     */
    @ConfirmPassword
    private TextInputEditText editTextPasswordRetype;

    /**
     * Must start with a letter and contain at least two characters, all letters or spaces: "Ab Cd"
     * passes, "A" and " Ab" fail.
     */
    @Pattern(regex = "^[a-zA-Z][a-zA-Z\\ ]+$", messageResId = R.string.e_user_full_name)
    @NotEmpty
    private TextInputEditText editTextFullName;

    /**
     * Checks both that the field is non-empty and that it is in email format.
     */
    @Email
    @NotEmpty
    private TextInputEditText editTextEmail;

    /**
     * Only checked for non-empty text here; onValidationSucceeded later checks that the text came
     * from the place picker.
     */
    @NotEmpty
    private TextInputEditText editTextCity;

    /**
     * Optional makes the other rules skip an empty field; otherwise up to 16 letters or digits are
     * allowed.
     */
    @Optional
    @Pattern(regex = "^$|^[a-zA-Z0-9]+$", messageResId = R.string.e_referral_code)
    @Length(max = 16, messageResId = R.string.e_referral_code_lenght)
    private TextInputEditText editTextReferralCode;

    /**
     * Accepts an empty field, exactly ten digits, or the literal "+91" followed by ten digits;
     * "12345 67890" fails because of the space.
     */
    @Optional
    @Pattern(regex = "^$|^\\d{10}$|^\\+91\\d{10}$", messageResId = R.string.e_valid_phone)
    private TextInputEditText editTextContact;

    private Button btnCreateAccount;

    private TextInputLayout textInputLayoutUserName;
    private TextInputLayout textInputLayoutPassword;
    private TextInputLayout textInputLayoutPasswordRetype;
    private TextInputLayout textInputLayoutFullName;
    private TextInputLayout textInputLayoutEmail;
    private TextInputLayout textInputLayoutCity;
    private TextInputLayout textInputLayoutContact;
    private TextInputLayout textInputLayoutReferralCode;

    private Validator validator;

    /**
     * Copied from the fragment arguments in onCreate and passed unchanged to signUp.
     */
    private String mHubId;
    /**
     * Name of the last place received by setPlace; it stays null until a place is picked.
     */
    private String selectedCity;

    public static void show(FragmentManager fragmentManager, String hubId, @IdRes int containerResId) {
        // Added on top of the current content and put on the back stack, so Back removes this form
        // and shows what was beneath it.
        fragmentManager.beginTransaction().add(containerResId, getInstance(hubId)).addToBackStack(null).commit();
    }

    private static AmieSignUpFragment getInstance(String hubId) {
        AmieSignUpFragment instance = new AmieSignUpFragment();
        // The hub id goes into the arguments Bundle, which the framework keeps when it recreates
        // the fragment.
        Bundle bundle = new Bundle();
        bundle.putString(KEY_HUB_ID, hubId);
        instance.setArguments(bundle);
        return instance;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reads back the value that getInstance stored.
        mHubId = getArguments().getString(KEY_HUB_ID);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sign_up, container, false);
        editTextUserName = (TextInputEditText) view.findViewById(R.id.et_username_sign_up);
        // page is the inherited view that LoginFragment anchors snackbars on; while it is null
        // those messages are dropped.
        page = view.findViewById(R.id.page_fragment_sign_up);
        editTextPassword = (TextInputEditText) view.findViewById(R.id.et_password_sign_up);
        editTextPasswordRetype = (TextInputEditText) view.findViewById(R.id.et_password_retype_sign_up);
        editTextCity = (TextInputEditText) view.findViewById(R.id.et_city_sign_up);
        editTextContact = (TextInputEditText) view.findViewById(R.id.et_contact_sign_up);
        editTextFullName = (TextInputEditText) view.findViewById(R.id.et_name_sign_up);
        editTextEmail = (TextInputEditText) view.findViewById(R.id.et_email_sign_up);
        editTextReferralCode = (TextInputEditText) view.findViewById(R.id.et_referral_code_sign_up);
        btnCreateAccount = (Button) view.findViewById(R.id.btn_create_account_sign_up);

        textInputLayoutUserName = (TextInputLayout) view.findViewById(R.id.til_username_sign_up);
        textInputLayoutPassword = (TextInputLayout) view.findViewById(R.id.til_password_sign_up);
        textInputLayoutPasswordRetype = (TextInputLayout) view.findViewById(R.id.til_password_retype_sign_up);
        textInputLayoutFullName = (TextInputLayout) view.findViewById(R.id.til_name_sign_up);
        textInputLayoutEmail = (TextInputLayout) view.findViewById(R.id.til_email_sign_up);
        textInputLayoutCity = (TextInputLayout) view.findViewById(R.id.til_city_sign_up);
        textInputLayoutContact = (TextInputLayout) view.findViewById(R.id.til_contact_sign_up);
        textInputLayoutReferralCode = (TextInputLayout) view.findViewById(R.id.til_referral_code_sign_up);


        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        validator = new Validator(this);
        validator.setValidationListener(this);

        btnCreateAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                removeErrorMessages();
                validator.validate();
            }
        });

        editTextCity.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only the finger-up event is tested, so a tap is acted on when the finger is
                // lifted.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // getCompoundDrawables() returns left, top, right and bottom, so index 2 is
                    // the right-hand drawable.
                    final int DRAWABLE_RIGHT = 2;

                    // A touch counts when its x lies within the drawable's width of the right
                    // edge: on a 600 px field with a 48 px icon, x of 552 or more opens the
                    // picker.
                    if (event.getX() >= (v.getWidth() - ((TextInputEditText) v).getCompoundDrawables()[DRAWABLE_RIGHT].getBounds().width())) {
                        ((LoginActivity) getActivity()).openPlaceAutoComplete();
                        // Returning true consumes the release so the field does not also treat it
                        // as a normal tap; other touches return false and edit as usual.
                        return true;
                    }
                }
                return false;
            }
        });
    }

    @Override
    public void onFragmentResume() {
        removeErrorMessages();
    }

    @Override
    public void onResume() {
        super.onResume();
        removeErrorMessages();
    }

    @Override
    public void onValidationSucceeded() {
        // The city text must equal the picked name exactly, untrimmed and case-sensitive: picking
        // "Pune" and then typing "Pune " fails, and any text fails while no place has been picked,
        // since selectedCity is then null.
        if (!editTextCity.getText().toString().equals(selectedCity)) {
            onCityError();
        } else {
            // The picked name is sent for the city rather than the field text; the other values
            // are trimmed, and empty optional fields are sent as empty strings.
            signUp(editTextUserName.getText().toString().trim(), editTextPassword.getText().toString().trim(),
                    mHubId, editTextFullName.getText().toString().trim(), editTextEmail.getText().toString().trim(),
                    selectedCity, editTextContact.getText().toString().trim(), editTextReferralCode.getText().toString().trim());
        }

    }

    private void onCityError() {
        // Uses the same field-to-layout lookup as validator errors, so the city error appears
        // under the city field.
        TextInputLayout layout = getTextInputLayout(editTextCity);
        if (layout != null) {
            layout.setError(getString(R.string.e_city));
        }
    }

    private void removeErrorMessages() {
        // Clears all eight layouts; a later setError call enables its layout's error again.
        textInputLayoutUserName.setErrorEnabled(false);
        textInputLayoutPassword.setErrorEnabled(false);
        textInputLayoutPasswordRetype.setErrorEnabled(false);
        textInputLayoutReferralCode.setErrorEnabled(false);
        textInputLayoutFullName.setErrorEnabled(false);
        textInputLayoutEmail.setErrorEnabled(false);
        textInputLayoutContact.setErrorEnabled(false);
        textInputLayoutCity.setErrorEnabled(false);
    }

    @Override
    public void onValidationFailed(List<ValidationError> errors) {
        for (ValidationError error : errors) {
            // getView() is the field that broke a rule, and getCollatedErrorMessage joins the
            // messages of every rule it broke.
            TextInputLayout layout = getTextInputLayout(error.getView());
            if (layout != null) {
                layout.setError(error.getCollatedErrorMessage(getContext()));
            }
        }
    }

    private TextInputLayout getTextInputLayout(View view) {
        switch (view.getId()) {
            case R.id.et_username_sign_up:
                return textInputLayoutUserName;
            case R.id.et_password_sign_up:
                return textInputLayoutPassword;
            case R.id.et_contact_sign_up:
                return textInputLayoutContact;
            case R.id.et_name_sign_up:
                return textInputLayoutFullName;
            case R.id.et_referral_code_sign_up:
                return textInputLayoutReferralCode;
            case R.id.et_city_sign_up:
                return textInputLayoutCity;
            case R.id.et_email_sign_up:
                return textInputLayoutEmail;
            case R.id.et_password_retype_sign_up:
                return textInputLayoutPasswordRetype;
        }
        // Returns null for any view not listed above, and callers then skip the error.
        return null;
    }

    public void setPlace(Place place) {
        // Stored before setText so that the field text and selectedCity match, which
        // onValidationSucceeded requires.
        selectedCity = place.getName().toString();
        editTextCity.setText(selectedCity);
        editTextCity.requestFocus();
        // Moves the cursor after the last character of the new text.
        editTextCity.setSelection(editTextCity.getText().length());
        // The keyboard request is posted to run 100 ms later on the view's queue, not right after
        // requestFocus.
        editTextCity.postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.showSoftInput(editTextCity, 0);
            }
        }, 100);
    }
}
