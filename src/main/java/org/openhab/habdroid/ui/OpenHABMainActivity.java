/*
 * Runs the app's main screen. onCreate first checks that an account is signed in with a hub id; if
 * not, it hands over to the sign-in screen and finishes before any view exists. Otherwise it
 * builds the widget list, and onStart opens the MQTT connection, which asks for the hub's sitemap.
 * Each reply, or each failure to load one, re-reads the sitemap from shared preferences and
 * redraws the list. The widgets list and the adapter rows are filled in the same order, so a
 * tapped row's position indexes its widget. The selected sitemap index lives only in this
 * instance, so a fresh screen asks again when several sitemaps are stored.
 */
package org.openhab.habdroid.ui;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.amazonaws.util.StringUtils;
import com.calrarex.amie.R;
import com.calrarex.amie.aws.AmiePubSubServiceConnector;
import com.calrarex.amie.aws.SimpleAmiePubSubServiceConnectorCallback;
import com.calrarex.amie.sdk.AmieAccount;
import com.calrarex.amie.sdk.AmieLoginManager;
import com.calrarex.amie.sdk.services.AmieAccessTokenIntentService;
import com.calrarex.amie.store.AmieStorage;
import com.calrarex.amie.ui.activity.LoginActivity;
import com.calrarex.amie.ui.activity.QRCodeReaderActivity;
import com.calrarex.amie.ui.activity.SceneActivity;
import com.calrarex.amie.ui.activity.ScheduleListActivity;
import com.calrarex.amie.ui.activity.SettingsActivity;
import com.calrarex.amie.ui.activity.UpdateActivity;
import com.calrarex.amie.ui.dialog.AlertDialogWithMessageAndOptions;
import com.calrarex.amie.util.AmieUtil;

import org.openhab.habdroid.model.OpenHABSitemap;

import java.util.ArrayList;
import java.util.List;

/**
 * The launcher. Without a signed-in account that has a linked hub it hands over to the sign-in
 * screen; otherwise it opens the app's screens and lists the widgets of the hub's sitemap, which
 * comes over MQTT. Tapping a switch sends its toggled state to the hub.
 */
public class OpenHABMainActivity extends AppCompatActivity {
    /**
     * Request code for the account screen; its result makes the screen check the sign-in again.
     */
    private static final int REQUEST_ACCOUNT = 1;
    /**
     * Set only by openSignInIfNeeded; null means the screen has handed over to sign-in, so onStart
     * and onStop then skip the connection.
     */
    private AmieAccount account;
    private ArrayAdapter<String> widgetAdapter;
    private final List<OpenHABSitemap.Widget> widgets = new ArrayList<>();
    /** Index of the sitemap shown; -1 until one is picked where several are stored. */
    private int selectedSitemap = -1;

    /**
     * The callbacks run as a chain: connect, then subscribe, then ask for the sitemap, then
     * redraw. A load error also redraws, which shows whatever sitemap was stored before.
     */
    private final AmiePubSubServiceConnector connector = new AmiePubSubServiceConnector(new SimpleAmiePubSubServiceConnectorCallback() {
        @Override
        public void onMqttConnect() {
            connector.subscribe(account);
        }

        @Override
        public void onSubscribe() {
            connector.publishGetSiteMap(account);
        }

        @Override
        public void onSubscriptionMessageReceived() {
            showSitemap();
        }

        @Override
        public void loadSiteMapError() {
            showSitemap();
        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (openSignInIfNeeded()) {
            return;
        }
        // Reached only with a signed-in account that has a hub, so the token service never starts
        // for a screen that is about to finish.
        AmieAccessTokenIntentService.start(this);
        setContentView(R.layout.activity_main);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        widgetAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ListView widgetList = (ListView) findViewById(R.id.widgetList);
        widgetList.setAdapter(widgetAdapter);
        widgetList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                OpenHABSitemap.Widget widget = widgets.get(position);
                // Only switch widgets bound to an item react. A state of "ON" sends "OFF"; any
                // other state, null included, sends "ON". The list changes only when the hub's
                // reply triggers a redraw.
                if ("Switch".equals(widget.type) && widget.itemName != null) {
                    connector.publishCommand(account, widget.itemName, "ON".equals(widget.state) ? "OFF" : "ON");
                }
            }
        });
        // Shows the stored sitemap at once, before any MQTT reply arrives.
        showSitemap();
    }

    /**
     * Signed out, or no hub linked: hands over to the sign-in screen and finishes.
     */
    private boolean openSignInIfNeeded() {
        AmieAccount current = AmieLoginManager.getInstance().getAmieAccount();
        // A blank or missing hub id counts as signed out, because the MQTT topics need the
        // account's hub.
        if (!AmieLoginManager.getInstance().isLoggedIn() || current == null || StringUtils.isBlank(current.hubId)) {
            LoginActivity.start(this);
            finish();
            return true;
        }
        account = current;
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_ACCOUNT) {
            // The boolean result is ignored; if the user signed out there, this screen finishes.
            openSignInIfNeeded();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (account != null) {
            // Both calls run on every start, and disConnect runs on every stop, so a connection
            // lives only while the screen is visible.
            connector.connect(this);
            connector.mqttConnect();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (account != null) {
            connector.disConnect(this);
        }
    }

    /**
     * Lists the widgets of the stored sitemap; where several are stored, the user picks one first.
     */
    private void showSitemap() {
        // With nothing stored yet, the list keeps its current rows until a reply stores a sitemap.
        if (AmieUtil.getSiteMapStringFromPreference(this) == null) {
            return;
        }
        final List<OpenHABSitemap> sitemaps = AmieUtil.getSiteMapFromPreference(this,
                PreferenceManager.getDefaultSharedPreferences(this));
        // With one sitemap, or one already picked, the list is drawn at once; otherwise a dialog
        // asks first and the method returns.
        if (sitemaps.size() > 1 && selectedSitemap < 0) {
            String[] labels = new String[sitemaps.size()];
            for (int i = 0; i < labels.length; i++) {
                labels[i] = sitemaps.get(i).getLabel();
            }
            // The tag check keeps a second reply from opening a second picker while one is
            // showing.
            if (getSupportFragmentManager().findFragmentByTag("sitemaps") == null) {
                AlertDialogWithMessageAndOptions.getInstance(getString(R.string.pick_sitemap), labels,
                        new AlertDialogWithMessageAndOptions.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(int selectedItem) {
                                selectedSitemap = selectedItem;
                                // Runs again with the index now set, so this time it draws the
                                // chosen sitemap's widgets.
                                showSitemap();
                            }

                            @Override
                            public void onNothingSelected() {
                                // Declining the choice closes the screen, since there is nothing
                                // to show.
                                finish();
                            }
                        }).show(getSupportFragmentManager(), "sitemaps");
            }
            return;
        }
        widgets.clear();
        widgetAdapter.clear();
        if (!sitemaps.isEmpty()) {
            // Clamps the index into range. With one sitemap and selectedSitemap -1, min(-1, 0) is
            // -1 and max(0, -1) is 0, so the first is used. An index of 1 when only one is stored
            // now also gives 0.
            widgets.addAll(sitemaps.get(Math.max(0, Math.min(selectedSitemap, sitemaps.size() - 1))).getWidgets());
        }
        for (OpenHABSitemap.Widget widget : widgets) {
            widgetAdapter.add(getString(R.string.widget_state, widget.label, widget.state));
        }
    }

    private void open(Class<?> activityClass) {
        startActivity(new Intent(this, activityClass));
        AmieUtil.overridePendingTransition(this, true);
    }

    public void onAccountClicked(View view) {
        // Started for a result, so returning re-runs the sign-in check through onActivityResult.
        LoginActivity.startForResult(this, REQUEST_ACCOUNT);
        AmieUtil.overridePendingTransition(this, true);
    }

    public void onScenesClicked(View view) {
        open(SceneActivity.class);
    }

    public void onSchedulesClicked(View view) {
        open(ScheduleListActivity.class);
    }

    public void onAddDeviceClicked(View view) {
        // Passes the stored hub URL to the QR reader under its OPEN_HAB_URL extra.
        startActivity(new Intent(this, QRCodeReaderActivity.class)
                .putExtra(QRCodeReaderActivity.OPEN_HAB_URL, AmieStorage.getInstance(this).getAmieHubUrl()));
        AmieUtil.overridePendingTransition(this, true);
    }

    public void onSettingsClicked(View view) {
        open(SettingsActivity.class);
    }

    public void onHubUpdateClicked(View view) {
        UpdateActivity.open(this);
        AmieUtil.overridePendingTransition(this, true);
    }
}
