/*
 * Collects the current password and a new password typed twice, and checks them with Saripaar's
 * annotation validator. When every rule passes, the trimmed current and new values go to
 * changePassword, inherited from LoginFragment. Pressing the button first clears old errors and
 * then validates. Failures come back as a list, and getTextInputLayout maps each one to the
 * TextInputLayout around its field. Errors are also cleared on resume so stale messages do not
 * reappear.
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
import com.mobsandgeeks.saripaar.annotation.ConfirmPassword;
import com.mobsandgeeks.saripaar.annotation.Length;
import com.mobsandgeeks.saripaar.annotation.NotEmpty;
import com.mobsandgeeks.saripaar.annotation.Password;
import com.calrarex.amie.R;

import java.util.List;

/**
 * controls change password functionality
 */
public class AmieChangePasswordFragment extends LoginFragment implements Validator.ValidationListener {

    private Button btnChangePassword;

    /**
     * New password accepts any characters and must be 6 to 24 characters long, so the
     * five-character "abc12" fails the length rule.
     */
    @Password(messageResId = R.string.e_password, scheme = Password.Scheme.ANY)
    @Length(max = 24, min = 6, messageResId = R.string.e_password_lenght)
    private TextInputEditText editTextPassword;
    @ConfirmPassword
    private TextInputEditText editTextPasswordRetype;
    /**
     * The current password only needs to be present and at most 24 characters.
     */
    @NotEmpty
    @Length(max = 24, messageResId = R.string.e_current_password_lenght)
    private TextInputEditText editTextCurrentPassword;
    private Validator validator;
    private TextInputLayout textInputLayoutPassword;
    private TextInputLayout textInputLayoutPasswordRetype;
    private TextInputLayout textInputLayoutCurrentPassword;

    /**
     * Adds this screen over what is already in the container and records the transaction on the
     * back stack, so Back removes it and shows the previous screen.
     */
    public static void show(FragmentManager fragmentManager, @IdRes int containerId) {
        fragmentManager.beginTransaction()
                .add(containerId, getInstance())
                .addToBackStack(null)
                .commit();
    }

    private static AmieChangePasswordFragment getInstance() {

        AmieChangePasswordFragment amieChangePasswordFragment = new AmieChangePasswordFragment();
        // Supplies an empty argument Bundle; this class reads no values from it.
        amieChangePasswordFragment.setArguments(new Bundle());

        return amieChangePasswordFragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_change_password, container, false);

        editTextCurrentPassword = (TextInputEditText) view.findViewById(R.id.et_current_password_change_password);
        editTextPassword = (TextInputEditText) view.findViewById(R.id.et_password_change_password);
        editTextPasswordRetype = (TextInputEditText) view.findViewById(R.id.et_password_retype_change_password);
        btnChangePassword = (Button) view.findViewById(R.id.btn_change_password);
        // page is a field from LoginFragment, set here to this layout's page view.
        page = view.findViewById(R.id.page_fragment_change_password);

        textInputLayoutPassword = (TextInputLayout) view.findViewById(R.id.til_password_change_password);
        textInputLayoutPasswordRetype = (TextInputLayout) view.findViewById(R.id.til_password_retype_change_password);
        textInputLayoutCurrentPassword = (TextInputLayout) view.findViewById(R.id.til_current_password_change_password);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The Validator inspects this fragment's annotated fields and reports to the listener set
        // on the next line.
        validator = new Validator(this);
        validator.setValidationListener(this);

        btnChangePassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears earlier errors first so only the results of this run are shown.
                removeErrorMessages();

                validator.validate();
            }
        });

    }

    @Override
    public void onValidationSucceeded() {
        // Runs only once every annotated rule passes; both values are trimmed before they are
        // sent.
        changePassword(editTextCurrentPassword.getText().toString().trim()
                , editTextPassword.getText().toString().trim());
    }

    private void removeErrorMessages() {
        // Turning error mode off hides the message; a later setError shows it again.
        textInputLayoutPassword.setErrorEnabled(false);
        textInputLayoutPasswordRetype.setErrorEnabled(false);
        textInputLayoutCurrentPassword.setErrorEnabled(false);
    }

    @Override
    public void onValidationFailed(List<ValidationError> errors) {
        // Shows each error on the layout around the failing field and skips views that have no
        // mapped layout.
        for (ValidationError error : errors) {
            TextInputLayout viewParent = getTextInputLayout(error.getView());
            if (viewParent != null) {
                viewParent.setError(error.getCollatedErrorMessage(getContext()));
            }
        }
    }

    private TextInputLayout getTextInputLayout(final View view) {
        // Matches by view id and returns null for any view outside these three fields.
        switch (view.getId()) {
            case R.id.et_current_password_change_password:
                return textInputLayoutCurrentPassword;
            case R.id.et_password_change_password:
                return textInputLayoutPassword;
            case R.id.et_password_retype_change_password:
                return textInputLayoutPasswordRetype;

            default:
                return null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        removeErrorMessages();
    }

    @Override
    public void onFragmentResume() {
        // A hook from LoginFragment that also clears errors, so the form returns to a clean state.
        removeErrorMessages();
    }
}
