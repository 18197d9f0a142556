/*
 * Edits one URL stored in default shared preferences under "default_openhab_url". The field is
 * prefilled with the stored value, which is null if nothing was saved. Leaving through back or Up
 * runs save(). save() rejects text that java.net.URL cannot parse, showing an error and keeping
 * the user on the screen; otherwise it writes the text, storing an empty field as "". A toast
 * confirms the update when the saved value differs from the previous one or the previous one was
 * blank.
 */
package com.calrarex.amie.ui.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.amazonaws.util.StringUtils;
import com.calrarex.amie.R;

import java.net.MalformedURLException;
import java.net.URL;

public class SettingsActivity extends AppCompatActivity {

    private TextInputLayout textInputLayoutOpenhabUrl;
    private TextInputEditText etOpenhabUrl;
    private Toolbar toolbar;
    private SharedPreferences preferences;
    /**
     * The last loaded or saved URL; saveUrl compares new input against it to decide whether
     * anything changed.
     */
    String currentUrl;
    /**
     * Set by every saveUrl call and read by onBackPressed to decide whether to show the update
     * toast.
     */
    boolean changed;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings);

        textInputLayoutOpenhabUrl = (TextInputLayout) findViewById(R.id.til_openhab_url_settings);
        etOpenhabUrl = (TextInputEditText) findViewById(R.id.et__openhab_url_settings);

        toolbar = (Toolbar) findViewById(R.id.toolbar_settings_activity);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        currentUrl = preferences.getString("default_openhab_url", null);

        etOpenhabUrl.setText(currentUrl);
        etOpenhabUrl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onEditTextClicked();
            }
        });

        // Clears the field when the trailing compound drawable is tapped
        etOpenhabUrl.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Only a finger lift is checked. Returning false in every other case leaves normal
                // touch handling, such as cursor placement, in effect. The layout must supply a
                // right-hand drawable, because a null entry would throw here.
                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    // Index 2 is the right-hand compound drawable. A tap counts when it lands
                    // within that drawable's width of the view's right edge (view coordinates).
                    if (motionEvent.getX() >= (view.getWidth() -
                            ((TextInputEditText) view).getCompoundDrawables()[2].getBounds()
                            .width())) {
                        ((TextInputEditText) view).setText(null);
                        return true;
                    }
                }
                return false;
            }
        });
    }

    private void setURLChanged(boolean changed) {
        this.changed = changed;
    }

    private boolean hasURLChanged() {
        return this.changed;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Routing Up through onBackPressed means the toolbar arrow also validates and
                // saves.
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        // When save fails, super.onBackPressed is skipped, so the screen stays open with the error
        // shown.
        if (save()) {
            if (hasURLChanged())
                Toast.makeText(this, R.string.info_amie_hub_url_updated, Toast.LENGTH_SHORT).show();
            super.onBackPressed();
        }
    }

    public boolean save() {
        String url = etOpenhabUrl.getText().toString().trim();
        if (!url.isEmpty()) {
            try {
                new URL(url);
                saveUrl(url);
                return true;
            } catch (MalformedURLException e) {
                textInputLayoutOpenhabUrl.setError("Please enter a valid URL");
                return false;
            }
        }
        saveUrl(url);
        return true;
    }

    private void saveUrl(@NonNull String currentUrl) {
        if (StringUtils.isBlank(this.currentUrl) || !currentUrl.equals(this.currentUrl)) {
            this.currentUrl = currentUrl;
            setURLChanged(true);
        } else {
            setURLChanged(false);
        }
        // The value is written on every save, changed or not.
        preferences.edit().putString("default_openhab_url", currentUrl).apply();
    }

    public void onEditTextClicked() {
        // Removes the error left by a failed save once the user taps back into the field.
        textInputLayoutOpenhabUrl.setErrorEnabled(false);
    }
}
