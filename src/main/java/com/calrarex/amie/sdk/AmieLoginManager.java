/*
 * Keeps a single manager that signs users in and out of the Amie service, stores the resulting
 * access token and account as JSON strings in the default shared preferences, and sends account
 * requests over HTTP. startContext must run before the first getInstance, which builds the
 * instance from that context's application context. signIn posts to the token endpoint and stores
 * the token with an absolute expiry. isLoggedIn, fetchAccount, updateAccount, sendChangePassword
 * and updateToken then read that token back from preferences rather than from memory. Results
 * arrive asynchronously through the callback interfaces, and logOut deletes the stored preference
 * keys group by group.
 */
package com.calrarex.amie.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.calrarex.amie.R;
import com.calrarex.amie.sdk.response.AmieMeResponse;
import com.calrarex.amie.sdk.response.AmieSignInResponse;

import cz.msebera.android.httpclient.Header;

import java.util.Date;

import javax.annotation.Nullable;

/**
 * Used for connecting to Amie and handling the events
 */
public class AmieLoginManager {

    /**
     * AmieRequest also builds its URLs from this base, and each path is appended with no separator
     * added, so paths are passed without a leading slash.
     */
    public static final String API_BASE_URL = "https://api.smarthub.example/";
    private static final String TAG = "AmieLoginManager";
    /**
     * Singleton, created lazily by getInstance and not reset anywhere in this class.
     */
    private static AmieLoginManager mAmieLoginManager;
    /**
     * Set by startContext and dereferenced by the first getInstance call, so it must be set before
     * then or that call throws a NullPointerException.
     */
    private static Context mContext;
    /**
     * Application context of the instance, used to read string resources and the default shared
     * preferences.
     */
    private final Context context;
    private static final String EMAIL = "email";
    private static final String NEW_PASSWORD = "newpassword";
    private static final String CURRENT_PASSWORD = "currentpassword";
    private static final String PASSWORD = "password";
    private static final String USERNAME = "username";
    private static final String FULL_NAME = "full_name";
    private static final String CITY = "city";
    private static final String CONTACT_NUMBER = "phone_number";
    private static final String ACCESS_TOKEN = "access_token";
    private static final String HUB_ID = "Hub_id";
    private static final String REFERRAL_CODE = "referral_code";
    private static final String GRANT_TYPE = "grant_type";
    private static final String REFRESH_TOKEN = "refresh_token";



    private AmieLoginManager(Context applicationContext) {
        this.context = applicationContext;
    }

    public static void startContext(Context context) {
        AmieLoginManager.mContext = context;

    }

    /**
     * Later startContext calls don't affect an instance already built, because mContext is read
     * only when the instance is first created.
     */
    public static AmieLoginManager getInstance() {
        if (mAmieLoginManager == null) {
            mAmieLoginManager = new AmieLoginManager(mContext.getApplicationContext());
        }
        return mAmieLoginManager;
    }

    /**
     * For example, getApiUrl("token.php") yields API_BASE_URL followed directly by token.php.
     */
    public String getApiUrl(String apiPath) {
        return API_BASE_URL + apiPath;
    }

    /**
     * Password-grant token request: the username and password go as form fields, and the client id
     * and secret from string resources go as a Basic auth header. On success the token is stored
     * before the callback runs, so the callback can already rely on isLoggedIn, getAccessToken or
     * fetchAccount.
     */
    public void signIn(String username, String password, final AmieSignInCallback amieSignInCallback) {

        RequestParams params = new RequestParams();
        params.add("grant_type", "password");
        params.add(USERNAME, username);
        params.add(PASSWORD, password);

        AsyncHttpClient client = new AsyncHttpClient();
        client.setBasicAuth(context.getString(R.string.amie_client_id), context.getString(R.string.amie_client_secret));

        client.post(getApiUrl("token.php"), params, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Log.d(TAG, "Response string"+responseString+" status code "+statusCode);
                // A failed request hands the server's status and body, parsed as a sign-in
                // response, to the caller.
                amieSignInCallback.onFailure(AmieSignInResponse.fromJson(AmieApiResponse.buildAmieResponse(statusCode,headers,responseString ).toString()));
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {

                AmieAccessToken accessToken = AmieAccessToken.fromJSON(AmieApiResponse.buildAmieResponse(statusCode,headers,responseString).toString());
                // A 2xx reply without an access token counts as failure and is reported with the
                // generic response from buildAmie500Response rather than the server's body.
                if (accessToken.accessToken != null) {
                    // expiresIn arrives in seconds and is stored as an absolute time in milliseconds
                    accessToken.expiresIn = new Date().getTime() + ((accessToken.expiresIn) * 1000);
                    storeAccessToken(accessToken);
                    amieSignInCallback.onSuccess();
                } else {
                    amieSignInCallback.onFailure(AmieSignInResponse.fromJson(AmieApiResponse.buildAmie500Response().toString()));
                }
            }
        });
    }

    /**
     * Registers a user by posting each argument as a form field to api/user, with no token and no
     * Basic auth; on failure the built response also carries the throwable.
     */
    public void signUp( String username, String password, String hubId, String fullName, String email, String city, String phoneNumber, String referralCode, final AmieCallback amieCallback) {
        RequestParams params = new RequestParams();

        params.add(USERNAME, username);
        params.add(PASSWORD, password);
        params.add(HUB_ID, hubId);

        params.add(FULL_NAME, fullName);
        params.add(EMAIL, email);
        params.add(CITY, city);
        params.add(CONTACT_NUMBER, phoneNumber);
        params.add(REFERRAL_CODE, referralCode);

        AsyncHttpClient asyncHttpClient = new AsyncHttpClient();
        asyncHttpClient.post(getApiUrl("api/user"), params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                amieCallback.onSuccess(AmieApiResponse.buildAmieResponse(statusCode,headers,responseString));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                amieCallback.onFailure(AmieApiResponse.buildAmieResponse(statusCode,headers,responseString,throwable));
            }
        });
    }

    /**
     * Posts only the email field to api/forgetPassword, without any authentication.
     */
    public void sendEmailForgotPassword(String email, final AmieCallback amieCallback) {

        RequestParams params = new RequestParams();

        params.add(EMAIL, email);

        AsyncHttpClient asyncHttpClient = new AsyncHttpClient();
        asyncHttpClient.post(getApiUrl("api/forgetPassword"), params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                amieCallback.onSuccess(AmieApiResponse.buildAmieResponse(statusCode, headers, responseString));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                amieCallback.onFailure(AmieApiResponse.buildAmieResponse(statusCode, headers, responseString, throwable));
            }
        });
    }

    public void sendChangePassword( String currentPassword,  String newPassword,final AmieCallback amieCallback) {
        RequestParams params = new RequestParams();
        params.add(CURRENT_PASSWORD, currentPassword);
        params.add(NEW_PASSWORD, newPassword);
        // Requires a stored token: getAccessToken returns null when none is stored, so this is
        // meant to be called only after signIn has succeeded. The token is sent as a form field,
        // not a header.
        params.add(ACCESS_TOKEN, getInstance().getAccessToken().accessToken);

        AsyncHttpClient asyncHttpClient = new AsyncHttpClient();
        asyncHttpClient.post(getApiUrl("resetpassword.php"), params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                Log.d(TAG, "onSuccess: " + responseString);
                amieCallback.onSuccess(AmieApiResponse.buildAmieResponse(statusCode, headers, responseString));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Log.d(TAG, "onFailure: " + responseString);
                amieCallback.onFailure(AmieApiResponse.buildAmieResponse(statusCode, headers, responseString, throwable));
            }
        });
    }

    public void updateAccount(String fullName, String city, String contactNumber, final AmieCallback amieCallback) {
        RequestParams params = new RequestParams();
        params.add(FULL_NAME,fullName);
        params.add(CITY,city);
        params.add(CONTACT_NUMBER,contactNumber);
        // Same stored-token precondition as sendChangePassword; the token is read on the calling
        // thread before the request is sent.
        params.add(ACCESS_TOKEN, getInstance().getAccessToken().accessToken);

        AsyncHttpClient asyncHttpClient = new AsyncHttpClient();
        asyncHttpClient.post(getApiUrl("updateprofile.php"), params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                Log.d(TAG, "onSuccess: " + responseString);
                amieCallback.onSuccess(AmieApiResponse.buildAmieResponse(statusCode, headers, responseString));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Log.d(TAG, "onFailure: " + responseString);
                throwable.printStackTrace();
                amieCallback.onFailure(AmieApiResponse.buildAmieResponse(statusCode, headers, responseString, throwable));
            }
        });
    }

    public void updateToken(final AmieCallback amieCallback){
        RequestParams requestParams = new RequestParams();
        // Needs a stored token with a refresh token. The result is handed to the callback only and
        // is not written back through storeAccessToken. Like signIn, a token request with the
        // client credentials in a Basic auth header.
        requestParams.add(GRANT_TYPE, REFRESH_TOKEN);
        requestParams.add(REFRESH_TOKEN,getAccessToken().refreshToken);

        AsyncHttpClient asyncHttpClient = new AsyncHttpClient();
        asyncHttpClient.setBasicAuth(context.getString(R.string.amie_client_id), context.getString(R.string.amie_client_secret));
        asyncHttpClient.post(getApiUrl("token.php"), requestParams, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                amieCallback.onSuccess(AmieApiResponse.buildAmieResponse(statusCode,headers,responseString));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // Unlike signUp, the failure response is built without the throwable.
                amieCallback.onFailure(AmieApiResponse.buildAmieResponse(statusCode,headers,responseString));
            }
        });
    }

    /**
     * Posts the stored token to resource.php through AmieRequest, then parses the account, saves
     * it to preferences and passes it on. The callback may be null, in which case the account is
     * still stored but nobody is told.
     */
    public void fetchAccount(final AmieAccountFetchCallback callback) {
        AmieRequest.newMeRequest(getAccessToken(), new AmieCallback() {
            @Override
            public void onSuccess(AmieApiResponse response) {
                AmieAccount amieAccount = AmieMeResponse.fromJson(response.toString()).amieAccount;
                // storeAmieAccount returns true in every case, so only the username check decides
                // the outcome; because of short-circuiting, an account without a username is never
                // stored.
                if (amieAccount.username != null && getInstance().storeAmieAccount(amieAccount)) {
                    if (callback != null) {
                        callback.onSuccess(amieAccount);
                    }
                } else {
                    if (callback != null) {
                        callback.onFailure();
                    }
                }
            }

            @Override
            public void onFailure(AmieApiResponse response) {
                if (callback != null) {
                    callback.onFailure();
                }
            }
        }).requestAsync();
    }

    /**
     * Example: a token stored when the clock read 1,000,000 ms, with expires_in 3600, holds
     * expiresIn 4,600,000. This returns true until the clock passes 4,600,000 ms. No stored token,
     * or one whose access token was nulled by clearAccessToken, gives false.
     */
    public boolean isLoggedIn() {
        AmieAccessToken accessToken = getAccessToken();
        return accessToken != null && (accessToken.accessToken) != null
                && (accessToken.expiresIn > new Date().getTime());
    }

    /**
     * Each step removes its keys through a separate editor and apply(), so the writes reach disk
     * asynchronously; removing a key that is absent has no effect.
     */
    public void logOut() {
        removeTokenInfo();
        removeAccountInfo();
        removeSiteMapInfo();
        removeUpdateInfo();
        // Unlike the other keys, this one is a literal string rather than a string resource.
        removeOpenHABUrl();
        removeHubId();
    }

    private void removeSiteMapInfo(){
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.remove(context.getString(R.string.pref_sitemap));
        editor.remove(context.getString(R.string.pref_version_number));
        editor.apply();
    }

    private void removeTokenInfo() {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.remove(context.getString(R.string.pref_access_token));
        editor.apply();
    }

    private void removeAccountInfo() {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.remove(context.getString(R.string.pref_amie_account));
        editor.apply();
    }

    private void removeUpdateInfo() {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.remove(context.getString(R.string.updateTimeStamp));
        editor.apply();
    }
    private void removeOpenHABUrl(){
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.remove("default_openhab_url");
        editor.apply();
    }
    private void removeHubId(){
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.remove(context.getString(R.string.pref_hub_id));
        editor.apply();
    }

    /**
     * Overwrites any earlier account. apply() writes asynchronously and reports no error, so the
     * result is always true.
     */
    public boolean storeAmieAccount(AmieAccount amieAccount) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString(context.getString(R.string.pref_amie_account), amieAccount.getJson());
        editor.apply();
        return true;
    }

    /**
     * Passes null to AmieAccount.fromJSON when no account has been stored.
     */
    @Nullable
    public AmieAccount getAmieAccount() {
        return AmieAccount.fromJSON(
                PreferenceManager.getDefaultSharedPreferences(context).getString(context.getString(R.string.pref_amie_account), null)
        );
    }

    /**
     * Returns null when nothing is stored. Changes to the returned object persist only when it is
     * passed to storeAccessToken, as clearAccessToken does.
     */
    public AmieAccessToken getAccessToken() {
        String accessTokenJson = PreferenceManager.getDefaultSharedPreferences(context).getString(context.getString(R.string.pref_access_token), null);

        if (accessTokenJson == null) {
            return null;
        } else {
            return AmieAccessToken.fromJSON(accessTokenJson);
        }
    }

    public void storeAccessToken(AmieAccessToken accessToken) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString(context.getString(R.string.pref_access_token), accessToken.getJson());
        editor.apply();
    }

    /**
     * Nulls only the access token and stores the rest of the token object again, which makes
     * isLoggedIn false. A stored token is required, since getAccessToken returns null otherwise.
     */
    public void clearAccessToken() {
        AmieAccessToken amieAccessToken = getAccessToken();
        amieAccessToken.accessToken = null;
        storeAccessToken(amieAccessToken);
    }

    /**
     * Success carries no data because the token is already stored by then; failure carries the
     * parsed server response.
     */
    public interface AmieSignInCallback {
        void onSuccess();
        void onFailure(AmieSignInResponse amieSignInResponse);
    }

    /**
     * Failure carries no detail, so a failed request and an account without a username look the
     * same to the caller.
     */
    public interface AmieAccountFetchCallback {
        void onSuccess(AmieAccount account);
        void onFailure();
    }
}
