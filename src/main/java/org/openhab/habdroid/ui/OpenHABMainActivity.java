package org.openhab.habdroid.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.amazonaws.util.StringUtils;
import com.calrarex.amie.R;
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
import com.calrarex.amie.util.AmieUtil;

/**
 * The launcher. Without a signed-in account that has a linked hub it hands over to the sign-in
 * screen; otherwise it opens the app's screens.
 */
public class OpenHABMainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AmieAccount account = AmieLoginManager.getInstance().getAmieAccount();
        if (!AmieLoginManager.getInstance().isLoggedIn() || account == null || StringUtils.isBlank(account.hubId)) {
            LoginActivity.start(this);
            finish();
            return;
        }
        AmieAccessTokenIntentService.start(this);
        setContentView(R.layout.activity_main);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
    }

    private void open(Class<?> activityClass) {
        startActivity(new Intent(this, activityClass));
        AmieUtil.overridePendingTransition(this, true);
    }

    public void onAccountClicked(View view) {
        open(LoginActivity.class);
    }

    public void onScenesClicked(View view) {
        open(SceneActivity.class);
    }

    public void onSchedulesClicked(View view) {
        open(ScheduleListActivity.class);
    }

    public void onAddDeviceClicked(View view) {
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
