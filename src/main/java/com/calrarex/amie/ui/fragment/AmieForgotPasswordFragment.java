/*
 * Asks for an email address and checks it with Saripaar's @Email and @NotEmpty rules when Continue
 * is pressed. On success, the trimmed address goes to sendMail, inherited from LoginFragment.
 * Errors appear on the TextInputLayout around the field and are cleared before each check and
 * whenever the screen resumes.
 */
package com.calrarex.amie.ui.fragment;

import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.mobsandgeeks.saripaar.ValidationError;
import com.mobsandgeeks.saripaar.Validator;
import com.mobsandgeeks.saripaar.annotation.Email;
import com.mobsandgeeks.saripaar.annotation.NotEmpty;
import com.calrarex.amie.R;

import java.util.List;

/**
 * controls forgot password functionality
 */
public class AmieForgotPasswordFragment extends LoginFragment implements Validator.ValidationListener {

    private Button btnContinue;

    /**
     * Both rules apply, so an empty field or text such as "name@" fails and is reported through
     * onValidationFailed.
     */
    @Email
    @NotEmpty
    private TextInputEditText editTextEmail;
    private Validator validator;
    private TextInputLayout textInputLayoutEmail;

    /**
     * Adds this screen over the container's content and puts it on the back stack, so Back returns
     * to the previous screen.
     */
    public static void show(FragmentManager fragmentManager, @IdRes int containerId) {
        fragmentManager.beginTransaction()
                .add(containerId, getInstance())
                .addToBackStack(null)
                .commit();
    }

    /**
     * No arguments are needed; all input comes from the form.
     */
    private static AmieForgotPasswordFragment getInstance() {
        return new AmieForgotPasswordFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_forgot_password_email, container, false);

        page = view.findViewById(R.id.page_fragment_forgot_password_email);
        editTextEmail = (TextInputEditText) view.findViewById(R.id.et_email_forgot_password);
        btnContinue = (Button) view.findViewById(R.id.btn_continue_forgot_password);
        textInputLayoutEmail = (TextInputLayout) view.findViewById(R.id.til_email_forgot_password);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        validator = new Validator(this);
        validator.setValidationListener(this);

        btnContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the old error first so only this run's result is shown.
                removeErrorMessages();
                validator.validate();
            }
        });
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
    public void onValidationSucceeded() {

        // Reached only when both rules pass; surrounding spaces are removed before sending.
        sendMail(editTextEmail.getText().toString().trim());
    }

    private void removeErrorMessages() {
        // Hides the message; setError in onValidationFailed shows it again.
        textInputLayoutEmail.setErrorEnabled(false);
    }

    @Override
    public void onValidationFailed(List<ValidationError> errors) {
        // Sends each failure to the layout found for its view and skips any other view.
        for (ValidationError error : errors) {
            TextInputLayout viewParent = getTextInputLayout(error.getView());

            if (viewParent != null) {
                viewParent.setError(error.getCollatedErrorMessage(getContext()));
            }
        }
    }

    private TextInputLayout getTextInputLayout(final View view) {
        // Only the email field has a layout; any other view yields null.
        switch (view.getId()) {
            case R.id.et_email_forgot_password:
                return textInputLayoutEmail;

            default:
                return null;
        }
    }
}
