/*
 * Base class for the login screens, holding the account actions they share: sign up, sign in,
 * password reset mail, profile and password updates, and linking or unlinking a hub id. Each
 * action starts an asynchronous call through AmieLoginManager or AmieRequest and shows one
 * reusable progress dialog. The callbacks hide the dialog, parse the JSON body into a response
 * type and report its message or error. Messages appear as snackbars on the page view that
 * subclasses assign, and accounts returned by the server are written back with storeAmieAccount.
 * After success, navigation goes through LoginActivity methods or the activity's back action.
 */
package com.calrarex.amie.ui.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.amazonaws.util.StringUtils;
import com.google.gson.Gson;
import com.calrarex.amie.R;
import com.calrarex.amie.sdk.AmieAccount;
import com.calrarex.amie.sdk.AmieApiResponse;
import com.calrarex.amie.sdk.AmieCallback;
import com.calrarex.amie.sdk.AmieLoginManager;
import com.calrarex.amie.sdk.AmieRequest;
import com.calrarex.amie.sdk.response.AmieChangePasswordResponse;
import com.calrarex.amie.sdk.response.AmieForgotPasswordResponse;
import com.calrarex.amie.sdk.response.AmieLinkHubIdResponse;
import com.calrarex.amie.sdk.response.AmieSignInResponse;
import com.calrarex.amie.sdk.response.AmieSignUpResponse;
import com.calrarex.amie.sdk.response.AmieUnLinkHubIdResponse;
import com.calrarex.amie.sdk.response.AmieUpdateProfileResponse;
import com.calrarex.amie.ui.activity.LoginActivity;

import java.util.HashMap;
import java.util.Map;

public abstract class LoginFragment extends Fragment implements Resumable {
    private static final String TAG = LoginFragment.class.getSimpleName();

    /**
     * Created on first use and then reused, so every action shares one dialog.
     */
    private ProgressDialog progressDialog;
    /**
     * Last snackbar shown, kept so that a new message can dismiss the old one first.
     */
    private Snackbar snackbar;
    /**
     * Assigned by subclasses in onCreateView to the view that snackbars attach to; null until
     * then.
     */
    protected View page;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    protected void showProgressDialog(String message) {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(getActivity());
        }

        // When the dialog is already showing, only its text changes: signIn's message is replaced
        // by fetchUserInfo's in the same dialog.
        progressDialog.setMessage(message);
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    protected void hideProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    protected void signUp(String userName, String password, String hubId, String fullName, String email,
                          String cityName, String contact, String referralCode) {

        // The request is issued first and the progress dialog shown after it; both callbacks hide
        // the dialog.
        AmieLoginManager.getInstance().signUp(userName, password, hubId, fullName, email, cityName, contact, referralCode, new AmieCallback() {
            @Override
            public void onSuccess(AmieApiResponse response) {
                hideProgressDialog();
                // The body is parsed with Gson into AmieSignUpResponse, and its message is shown
                // in a dialog with a single OK button.
                AmieSignUpResponse signUpResponse = new Gson().fromJson(response.getBody().toString(), AmieSignUpResponse.class);
                showDialog(signUpResponse.message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Only the OK button is set, and pressing it switches to the sign-in
                        // screen.
                        if (i == DialogInterface.BUTTON_POSITIVE) {
                            ((LoginActivity) getActivity()).openSignInFragment();
                        }
                    }
                });
            }

            @Override
            public void onFailure(AmieApiResponse response) {
                // Error bodies are parsed into the same type, and only its errorDescription is
                // shown.
                AmieSignUpResponse signUpResponse = new Gson().fromJson(response.getBody().toString(), AmieSignUpResponse.class);
                showToast(signUpResponse.errorDescription);
                hideProgressDialog();
            }
        });
        showProgressDialog("Signing up ...");
    }

    protected void sendMail(String email) {
        AmieLoginManager.getInstance().sendEmailForgotPassword(email, new AmieCallback() {
            @Override
            public void onSuccess(AmieApiResponse response) {
                hideProgressDialog();
                // Parsed with the response type's own fromJson; the message is shown and the user
                // stays on this screen.
                AmieForgotPasswordResponse forgotPasswordResponse = AmieForgotPasswordResponse.fromJson(response.getBody().toString());
                showToast(forgotPasswordResponse.message);
            }

            @Override
            public void onFailure(AmieApiResponse response) {
                AmieForgotPasswordResponse forgotPasswordResponse = AmieForgotPasswordResponse.fromJson(response.getBody().toString());
                showToast(forgotPasswordResponse.errorDescription);
                hideProgressDialog();
            }
        });
        showProgressDialog("Sending email ...");
    }

    protected void updateAccount(String fullName, String email, String contact) {
        AmieLoginManager.getInstance().updateAccount(fullName, email, contact, new AmieCallback() {
            @Override
            public void onSuccess(AmieApiResponse response) {
                hideProgressDialog();
                AmieUpdateProfileResponse updateProfileResponse = AmieUpdateProfileResponse.fromJson(response.getBody().toString());
                // The account returned by the server replaces the stored one before the screen is
                // left.
                AmieLoginManager.getInstance().storeAmieAccount(updateProfileResponse.amieAccount);
                // The user may have left the screen while the request ran.
                if (getActivity() != null) getActivity().onBackPressed();
            }

            @Override
            public void onFailure(AmieApiResponse response) {
                AmieUpdateProfileResponse updateProfileResponse = AmieUpdateProfileResponse.fromJson(response.getBody().toString());
                showToast(updateProfileResponse.errorDescription);
                hideProgressDialog();
            }
        });
        showProgressDialog("Updating ...");
    }

    /**
     * Returns false only for a blank hub id, after showing a snackbar and sending no request; true
     * means the request was sent, not that linking succeeded.
     */
    protected boolean updateHubId(String hubId) {
        Log.d(TAG, "Update hub id " + hubId);
        if (StringUtils.isBlank(hubId)) {
            showToast("Amie Hub Id value is blank");
            return false;
        }
        showProgressDialog("Updating Hub ID...");

        // Posts to the link endpoint with the current access token; the hub id goes in the
        // "hub_id" parameter, set before requestAsync starts the call.
        AmieRequest amieRequest = AmieRequest.post("LinkHubid.php", AmieLoginManager.getInstance().getAccessToken(), new AmieCallback() {
            @Override
            public void onSuccess(AmieApiResponse response) {
                hideProgressDialog();
                AmieLinkHubIdResponse linkHubIdResponse = AmieLinkHubIdResponse.fromJson(response.getBody().toString());
                // On success the account carried in the response is stored.
                AmieLoginManager.getInstance().storeAmieAccount(linkHubIdResponse.amieAccount);
            }

            @Override
            public void onFailure(AmieApiResponse response) {
                hideProgressDialog();
                AmieLinkHubIdResponse linkHubIdResponse = AmieLinkHubIdResponse.fromJson(response.getBody().toString());
                // Link errors use an indefinite snackbar that stays until its close action is
                // tapped.
                showToast(linkHubIdResponse.errorDescription, true);
                hideProgressDialog();
            }
        });

        Map<String, String> parameters = new HashMap<>();
        parameters.put("hub_id", hubId);
        amieRequest.setParameters(parameters);
        amieRequest.requestAsync();

        return true;
    }

    protected void unlinkHubIdConfirmation() {
        // The dialog is not cancelable, so Back or a tap outside cannot close it; the user must
        // pick No, which dismisses it, or Yes, which runs unlinkHubId.
        new AlertDialog.Builder(getActivity())
                .setMessage(R.string.unlink_confirmation)
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                })
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        unlinkHubId();
                    }
                })
                .setCancelable(false)
                .create()
                .show();
    }

    protected void unlinkHubId() {
        showProgressDialog("UnLinking Hub ID...");

        // Follows the same pattern as updateHubId but sends no parameters, and the progress dialog
        // is shown before the request.
        AmieRequest amieRequest = AmieRequest.post("UnlinkHubid.php",
                AmieLoginManager.getInstance().getAccessToken(), new AmieCallback() {
            @Override
            public void onSuccess(AmieApiResponse response) {
                hideProgressDialog();
                AmieUnLinkHubIdResponse unLinkHubIdResponse = AmieUnLinkHubIdResponse.fromJson(response.getBody().toString());
                AmieLoginManager.getInstance().storeAmieAccount(unLinkHubIdResponse.amieAccount);
            }

            @Override
            public void onFailure(AmieApiResponse response) {
                hideProgressDialog();
                AmieUnLinkHubIdResponse unLinkHubIdResponse = AmieUnLinkHubIdResponse.fromJson(response.getBody().toString());
                showToast(unLinkHubIdResponse.errorDescription);
            }
        });
        amieRequest.requestAsync();
    }

    protected void changePassword(String oldPassword, String newPassword) {
        AmieLoginManager.getInstance().sendChangePassword(oldPassword, newPassword, new AmieCallback() {
            @Override
            public void onSuccess(AmieApiResponse response) {
                hideProgressDialog();
                // The user may have left the screen while the request ran: nothing to show then.
                if (getActivity() == null) return;
                AmieChangePasswordResponse changePasswordResponse = AmieChangePasswordResponse.fromJson(response.getBody().toString());
                showToast(changePasswordResponse.message);
                // Leaves the screen once the success message has been shown.
                getActivity().onBackPressed();
            }

            @Override
            public void onFailure(AmieApiResponse response) {
                hideProgressDialog();
                AmieChangePasswordResponse changePasswordResponse = AmieChangePasswordResponse.fromJson(response.getBody().toString());
                showToast(changePasswordResponse.errorDescription);
            }
        });
        showProgressDialog("Updating password ...");
    }

    /**
     * Success does not hide the progress dialog: fetchUserInfo takes it over and hides it when the
     * account fetch ends.
     */
    protected void signIn(String userName, String password) {
        AmieLoginManager.getInstance().signIn(userName, password, new AmieLoginManager.AmieSignInCallback() {
            @Override
            public void onSuccess() {
                fetchUserInfo();
            }

            @Override
            public void onFailure(AmieSignInResponse signInResponse) {
                showToast(signInResponse.errorDescription);
                hideProgressDialog();
            }
        });
        showProgressDialog("Signing in .... ");
    }

    public void fetchUserInfo() {
        // When logged in, the account is loaded and the home screen opens only if that load
        // succeeds; otherwise the home screen opens at once.
        if (AmieLoginManager.getInstance().isLoggedIn()) {
            showProgressDialog("Loading user info .... ");
            AmieLoginManager.getInstance().fetchAccount(new AmieLoginManager.AmieAccountFetchCallback() {
                @Override
                public void onSuccess(AmieAccount data) {
                    hideProgressDialog();
                    ((LoginActivity)getActivity()).openHomeFragment();
                }

                @Override
                public void onFailure() {
                    hideProgressDialog();
                    // Reports this failure with a Toast rather than a snackbar.
                    Toast.makeText(getActivity(), R.string.e_unable_signin, Toast.LENGTH_LONG).show();
                }
            });

        } else {
            hideProgressDialog();
            ((LoginActivity) getActivity()).openHomeFragment();
        }
    }

    protected void showToast(String message, boolean indefinite) {
        // Messages are dropped while page is null, such as before onCreateView has run.
        if (page == null) {
            return;
        }
        // Keeps at most one snackbar from this fragment on screen.
        if (snackbar != null) {
            snackbar.dismiss();
        }
        // An indefinite bar stays until dismissed; otherwise LENGTH_LONG lets it disappear by
        // itself.
        snackbar = Snackbar.make(page, message, indefinite ? Snackbar.LENGTH_INDEFINITE : Snackbar.LENGTH_LONG);

        if (indefinite) {
            snackbar.setAction("close", new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    snackbar.dismiss();
                }
            });
        }

        // The snackbar's own text view is recolored to white.
        TextView textView = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
        textView.setTextColor(Color.WHITE);
        snackbar.show();
    }

    protected void showToast(String message) {
        // Short form for a message that disappears by itself.
        showToast(message, false);
    }

    protected void showDialog(String message, DialogInterface.OnClickListener onClickListener) {
        // Single-button dialog using AlertDialogTheme; the listener runs when OK is tapped.
        new AlertDialog.Builder(getContext(), R.style.AlertDialogTheme)
                .setMessage(message)
                .setPositiveButton("OK", onClickListener)
                .create()
                .show();
    }

}
