package com.calrarex.amie.sdk.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.calrarex.amie.sdk.AmieAccessToken;
import com.calrarex.amie.sdk.AmieApiResponse;
import com.calrarex.amie.sdk.AmieCallback;
import com.calrarex.amie.sdk.AmieLoginManager;

import java.util.Date;

public class AmieAccessTokenIntentService extends IntentService {

    private static final String TAG = AmieAccessTokenIntentService.class.getCanonicalName();

    /**
     * Starts a refresh only when no token is stored or the stored one is about to expire;
     * otherwise does nothing.
     */
    public static void start(Context context) {
        AmieAccessToken token = AmieLoginManager.getInstance().getAccessToken();

        if (token == null || token.isAboutToExpire()) {
            context.startService(new Intent(context, AmieAccessTokenIntentService.class));
        }
    }

    public AmieAccessTokenIntentService() {
        // The tag also names the IntentService worker thread.
        super(TAG);
    }

    /**
     * Refreshes the access token when the service is started.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread; a new token is stored with its expiry made absolute, as
        // signIn does, and a failure leaves the stored token as it is.
        AmieCallback refreshCallback = new AmieCallback() {
            @Override
            public void onSuccess(AmieApiResponse response) {
                AmieAccessToken token = AmieAccessToken.fromJSON(response.toString());
                token.expiresIn = new Date().getTime() + token.expiresIn * 1000;
                onAccessTokenChange(token);
            }
            @Override
            public void onFailure(AmieApiResponse response) {}
        };
        AmieLoginManager.getInstance().updateToken(refreshCallback);
    }

    /**
     * Stores the given access token.
     */
    public void onAccessTokenChange(AmieAccessToken token) {
        AmieLoginManager.getInstance().storeAccessToken(token);
    }

}
