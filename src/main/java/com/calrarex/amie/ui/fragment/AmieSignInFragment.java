/*
 * Shows a two-field sign-in form and passes the entered credentials to the shared sign-in flow in
 * LoginFragment. onCreateView binds the fields and sets the inherited page view that snackbars
 * attach to. onViewCreated builds a Saripaar validator over the annotated fields and wires the
 * button to it. A tap clears old errors and then validates: success trims both values and calls
 * signIn, while failure puts each rule's message on the matching input layout.
 */
package com.calrarex.amie.ui.fragment;

import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.mobsandgeeks.saripaar.ValidationError;
import com.mobsandgeeks.saripaar.Validator;
import com.mobsandgeeks.saripaar.annotation.NotEmpty;
import com.calrarex.amie.R;

import java.util.List;

public class AmieSignInFragment extends LoginFragment implements Validator.ValidationListener {
    private static final String TAG = AmieSignInFragment.class.getSimpleName();

    /**
     * Both fields only require non-empty text; the validator finds fields through these
     * annotations, so a field without one is not checked.
     */
    @NotEmpty
    private TextInputEditText editTextUserName;
    @NotEmpty
    private TextInputEditText editTextPassword;

    private TextInputLayout textInputLayoutUserName;
    private TextInputLayout textInputLayoutPassword;

    private Button btnSignIn;

    private Validator validator;

    public static void show(FragmentManager fragmentManager, @IdRes int containerResId) {
        Log.d(TAG, "Showing sign in fragment");
        // Replaces whatever the container holds and adds no back stack entry, so Back cannot undo
        // this transaction.
        fragmentManager.beginTransaction().replace(containerResId, getInstance()).commit();
    }

    private static AmieSignInFragment getInstance() {
        return new AmieSignInFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sign_in, container, false);
        page = view.findViewById(R.id.page_fragment_sign_in);
        editTextUserName = (TextInputEditText) view.findViewById(R.id.et_username_login);
        editTextPassword = (TextInputEditText) view.findViewById(R.id.et_password_login);
        btnSignIn = (Button) view.findViewById(R.id.btn_sign_in_login);
        textInputLayoutUserName = (TextInputLayout) view.findViewById(R.id.til_username_login);
        textInputLayoutPassword = (TextInputLayout) view.findViewById(R.id.til_password_login);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The field views the validator checks are assigned in onCreateView, which runs before
        // this method.
        validator = new Validator(this);
        validator.setValidationListener(this);

        btnSignIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Errors from the previous attempt are cleared first so that only failures from
                // this run stay visible.
                removeErrorMessages();
                validator.validate();
            }
        });
    }

    @Override
    public void onValidationSucceeded() {
        // Values are trimmed before sending, so a name typed as "  user1 " is sent as "user1".
        signIn(editTextUserName.getText().toString().trim(), editTextPassword.getText().toString().trim());
    }

    @Override
    public void onFragmentResume() {
        // Errors are cleared both on this callback and on the normal onResume below.
        removeErrorMessages();
    }

    @Override
    public void onResume() {
        super.onResume();
        removeErrorMessages();
    }

    @Override
    public void onValidationFailed(List<ValidationError> errors) {
        for (ValidationError error : errors) {
            // The failed view is mapped to its input layout; a view with no mapping yields null
            // and its error is not shown.
            TextInputLayout layout = getTextInputLayout(error.getView());
            if(layout != null) {
                layout.setError(error.getCollatedErrorMessage(getContext()));
            }
        }
    }

    private void removeErrorMessages() {
        // Disabling the error also hides its text; a later setError call turns it back on.
        textInputLayoutUserName.setErrorEnabled(false);
        textInputLayoutPassword.setErrorEnabled(false);
    }

    private TextInputLayout getTextInputLayout(View view) {
        switch (view.getId()) {
            case R.id.et_username_login:
                return textInputLayoutUserName;
            case R.id.et_password_login:
                return textInputLayoutPassword;
        }
        return null;
    }
}
