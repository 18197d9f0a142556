/*
 * Thin wrapper over the app's default shared preferences that reads and writes the connection mode
 * and reads the stored hub URL and hub ID.
 */
package com.calrarex.amie.store;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.calrarex.amie.R;

public class AmieStorage {
    private final SharedPreferences preferences;
    private final Context context;

    private AmieStorage(Context context) {
        this.context = context.getApplicationContext();
        this.preferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }

    /**
     * Each call builds a new instance, but every instance reads the same default preferences, so
     * values written through one are visible through the others.
     */
    public static AmieStorage getInstance(Context context) {
        return new AmieStorage(context);
    }

    public String getConnectionMode() {
        return preferences.getString("ConnectionMode", null);
    }

    public void storeConnectionMode(String connectionMode) {
        preferences.edit().putString("ConnectionMode", connectionMode).apply();
    }

    public String getAmieHubUrl() {
        // Same key that AutoDetectOpenHabService writes when a found hub's ID matches the linked
        // account; returns an empty string rather than null when nothing was stored.
        return preferences.getString("default_openhab_url", "");
    }

    public String getAmieHubId() {
        // Null when no hub ID has been saved yet.
        return preferences.getString(context.getString(R.string.pref_hub_id), null);
    }
}
