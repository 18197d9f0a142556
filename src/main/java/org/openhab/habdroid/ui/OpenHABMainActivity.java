package org.openhab.habdroid.ui;

import android.support.v7.app.AppCompatActivity;

/**
 * The launcher.
 */
public class OpenHABMainActivity extends AppCompatActivity {
}
