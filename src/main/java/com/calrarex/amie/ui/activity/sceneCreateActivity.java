/*
 * Lets the user name a new scene and asks the hub, over local HTTP, to create it, closing the
 * screen on success. The hub address comes from storage. A 404 reply triggers a reachability
 * probe, whose result arrives through hubOnline or hubOffline while the status receiver is
 * registered between onResume and onStop. A 409 reply shows the hub's own message.
 */
package com.calrarex.amie.ui.activity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.calrarex.amie.R;
import com.calrarex.amie.local.checkHubStatus;
import com.calrarex.amie.service.amieHubStatusTracker;
import com.calrarex.amie.store.AmieStorage;
import com.calrarex.amie.util.AmieUtil;
import com.calrarex.amie.util.AmieUtilities;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

public class sceneCreateActivity extends AppCompatActivity implements amieHubStatusTracker {

    private ProgressDialog progressDialog;
    /**
     * Reused across requests; put replaces the sceneName value each time, so one name is sent per
     * post.
     */
    private RequestParams requestParams = new RequestParams();
    private AsyncHttpClient asyncHttpClient = new AsyncHttpClient();
    private String TAG = sceneCreateActivity.class.getSimpleName();
    private checkHubStatus.amieHubStatusReceiver hubStatusReceiver = new checkHubStatus.amieHubStatusReceiver(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scene_create);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }


    @Override
    protected void onResume() {
        super.onResume();
        checkHubStatus.registerReceiver(this, hubStatusReceiver);
    }

    @Override
    protected void onStop() {
        super.onStop();
        checkHubStatus.unregisterReceiver(this, hubStatusReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if(id == android.R.id.home) {
            onBackPressed();
        }
        else
            return super.onOptionsItemSelected(item);

        return true;
    }


    private void showToastMessage(String message) {
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
    }

    private void createScene(String sceneName) {
        String ip;
        // The stored hub URL is reduced to its IP and given a scheme to form the base for the
        // create path.
        ip = AmieUtil.addSchema(AmieUtil.exatractIpAddress(AmieStorage.getInstance(getApplicationContext()).getAmieHubUrl()));
        requestParams.put("sceneName",sceneName);
        asyncHttpClient.post(ip + "/hubData/createScene", requestParams, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                hideProgressDialog();
                // Success closes the screen, returning to whatever launched it.
                finish();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                hideProgressDialog();
                if(statusCode == 409) {
                    try {
                        // The 409 reply body carries a message field, which is shown as a toast.
                        showToastMessage(errorResponse.getString("message"));
                    }
                    catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                else if(statusCode == 404) {
                    // A missing endpoint leads to a reachability check instead of an error
                    // message.
                    AmieUtilities.getInstance().checkIfHubOnline(getApplicationContext());
                }
            }
        });



    }

    public void onCreateSceneButtonClicked(View view) {
        EditText editText = (EditText) findViewById(R.id.createdSceneName);
        String sceneName = editText.getText().toString();
        // Only the empty string is rejected; a name made of spaces is sent.
        if(!sceneName.equals("") && !sceneName.isEmpty()) {
            showProgressDialog("Creating scene..");
            createScene(sceneName);
        }
        else {
            showToastMessage("Please enter a scene name");
        }
    }


    /**
     * Lazily creates a single non-cancelable dialog and reuses it; one already showing is
     * dismissed and shown again with the new message.
     */
    private void showProgressDialog(String message) {
        if(progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setCancelable(false);
        }
        progressDialog.setMessage(message);
        if(progressDialog.isShowing())
            hideProgressDialog();
        progressDialog.show();

    }

    private void hideProgressDialog() {
        if(progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void hubOnline() {
        // Reached after the 404 probe when the hub answers; it closes the dialog and reports
        // through a toast.
        progressDialog.dismiss();
        showToastMessage(getString(R.string.hub_not_updated));
        Log.d(TAG,"Hub online");
    }

    @Override
    public void hubOffline() {
        // The hub did not answer the probe, so the user is told it is offline.
        progressDialog.dismiss();
        showToastMessage(getString(R.string.hub_offline));
    }

}
