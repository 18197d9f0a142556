package com.calrarex.amie.aws;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;

import com.amazonaws.auth.AWSAbstractCognitoDeveloperIdentityProvider;
import com.amazonaws.regions.Regions;
import com.calrarex.amie.R;
import com.calrarex.amie.sdk.AmieApiResponse;
import com.calrarex.amie.sdk.AmieCallback;
import com.calrarex.amie.sdk.AmieLoginManager;
import com.calrarex.amie.sdk.AmieRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cognito developer-authenticated identity provider. The identity id and OpenID token come from
 * the app's own server, not from Cognito directly.
 */
public class AmieAuthenticationProvider extends AWSAbstractCognitoDeveloperIdentityProvider {

    private static final String TAG = AmieAuthenticationProvider.class.getSimpleName();
    private Context context;

    public AmieAuthenticationProvider(String accountId, String identityPoolId, Regions region, Context context) {
        super(accountId, identityPoolId, region);
        this.context = context;
    }

    @Override
    public String refresh() {
        // Cleared first so that a failed or unparsable server reply makes refresh() return null
        // rather than a stale token.
        setToken(null);
        Log.d(TAG, "Requesting Open ID token");

        // Ask the server for the AWS Cognito identity id and token.
        // If the request fails, store the returned status code
        // so that we can take appropriate action
        AmieRequest.post("getAwsToken.php", AmieLoginManager.getInstance().getAccessToken(),
                new AmieCallback() {
                    @Override
                    public void onSuccess(AmieApiResponse response) {
                        try {
                            JSONObject jsonObject = response.getBody().getJSONObject("data");
                            Log.d(TAG, "Got open ID token from aws");
                            // Only this call sets a new identity id and token, and the id is cached
                            // for getIdentityId. On a JSONException both stay as before and the
                            // token remains null.
                            cachedIdentityId = jsonObject.getString("IdentityId");
                            update(cachedIdentityId, jsonObject.getString("Token"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(AmieApiResponse response) {
                        Log.d(TAG, "onFailure of AmieCallback");
                        // The HTTP status of the failure is kept under the remote_connection_error
                        // key so other screens can react to it.
                        PreferenceManager.getDefaultSharedPreferences(context).edit()
                                .putInt(context.getString(R.string.remote_connection_error),
                                        response.getStatusCode()).apply();
                    }
                }).requestSync();

        // This read relies on requestSync having already run the callback. Otherwise it returns
        // the null set above.
        return getToken();
    }

    @Override
    public String getIdentityId() {
        // Load the identityId from the cache
        identityId = cachedIdentityId;

        if (identityId == null) {
            return null;
        } else {
            return identityId;
        }
    }

    @Override
    public String getProviderName() {
        // Must match the developer provider name configured on the Cognito identity pool, or
        // logins are rejected.
        return "login.calrarex.amie";
    }

    private String cachedIdentityId;
}
