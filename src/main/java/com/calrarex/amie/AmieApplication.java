package com.calrarex.amie;

import android.app.Application;

import com.calrarex.amie.sdk.AmieLoginManager;

/**
 * Gives AmieLoginManager its context before any screen, service or receiver calls getInstance.
 */
public class AmieApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        AmieLoginManager.startContext(this);
    }
}
