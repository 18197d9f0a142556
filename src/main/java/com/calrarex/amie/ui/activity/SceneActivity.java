/*
 * Lists the scenes stored on the hub and lets the user delete one. Each start of the activity
 * fetches /sceneList from the hub URL held in AmieStorage and parses it into the shared lists of
 * sceneListResponse, which the adapter then displays. A row's menu leads to a confirmation dialog,
 * a POST to /sceneList/remove with that scene's file name, and a fresh fetch, with a progress
 * dialog covering each request. The hub status receiver is registered only between onResume and
 * onPause, and an HTML reply to the list request is handled through hubOnline.
 */
package com.calrarex.amie.ui.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.calrarex.amie.R;
import com.calrarex.amie.local.checkHubStatus;
import com.calrarex.amie.local.response.sceneListResponse;
import com.calrarex.amie.service.amieHubStatusTracker;
import com.calrarex.amie.store.AmieStorage;
import com.calrarex.amie.util.AmieUtil;
import com.calrarex.amie.util.AmieUtilities;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SceneActivity extends AppCompatActivity implements amieHubStatusTracker {

    final String TAG = SceneActivity.class.getSimpleName();

    /**
     * Built with this activity as its tracker; registered in onResume and unregistered in onPause.
     */
    private checkHubStatus.amieHubStatusReceiver hubStatusReceiver = new checkHubStatus.amieHubStatusReceiver(this);

    private AsyncHttpClient asyncHttpClient;
    /**
     * Reused for every delete; each call sets "removeFile" again before posting.
     */
    private RequestParams requestParams;
    private sceneAdapter adapter;
    private Button submit;
    private ProgressDialog progressDialog;
    /**
     * (?s) lets '.' match line breaks, so any body containing something tag-like, such as
     * "<html>\n<body>x</body>", matches.
     */
    private final String HTML_RESPONSE = "(?s).*\\<[^>]+>.*";
    /**
     * Starts empty; the adapter shows it until the first reply hands the adapter another list.
     */
    ArrayList<String> sceneList;

    /**
     * Fields are set in the constructor, so they exist before onCreate builds the adapter.
     */
    public SceneActivity() {
        asyncHttpClient = new AsyncHttpClient();
        requestParams = new RequestParams();
        sceneList = new ArrayList<String>();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scene);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ListView listView = (ListView)findViewById(R.id.sceneList);
        adapter = new sceneAdapter(sceneList,this);
        submit = (Button)findViewById(R.id.submit);
        // Visible on creation; hubOnline hides it.
        submit.setVisibility(View.VISIBLE);


        listView.setAdapter(adapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        checkHubStatus.registerReceiver(this, hubStatusReceiver);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs in onStart, so the list is fetched each time the activity becomes visible after
        // being stopped, not only on creation.
        getSceneList();
    }

    @Override
    protected void onPause() {
        super.onPause();
        checkHubStatus.unregisterReceiver(this, hubStatusReceiver);
    }

    /**
     * Called when selected from Option Menu
     * @param item menu item to be selected
     * @return indicated if menu selected
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Rebuilds the shared lists from the reply:
     * {"sceneList":[{"sceneFileName":"s1.json","sceneName":"Evening"}]} adds "s1.json" and
     * "Evening" at index 0. A missing "sceneList" key leaves array null, so the loop is skipped
     * and the emptied list is shown. An entry without "sceneFileName" throws before either add and
     * is left out of both lists.
     */
    private void storeSceneInfo(JSONObject sceneList){
        // Once update has run, the adapter holds sceneListResponse.sceneList itself, so this
        // clears that same list.
        adapter.clearList();
        sceneListResponse.clearArrayList();
        JSONArray array = null;
        try {
            array = sceneList.getJSONArray("sceneList");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        for(int i = 0 ; array != null && i <array.length();i++){
            try {
                sceneListResponse.sceneFileNames.add(array.getJSONObject(i).getString("sceneFileName"));
                sceneListResponse.sceneList.add(array.getJSONObject(i).getString("sceneName"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Hands over the list reference, so the adapter and sceneListResponse share one list.
        adapter.update(sceneListResponse.sceneList);
    }

    private void getSceneList(){
        showProgressDialog("Loading scenes..");
        // The stored hub address goes through exatractIpAddress and addSchema to form the base
        // URL.
        String url = AmieUtil.exatractIpAddress(AmieStorage.getInstance(getApplicationContext()).getAmieHubUrl());
        url = AmieUtil.addSchema(url);
        asyncHttpClient.get(url+"/sceneList", new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                hideProgressDialog();
                String message=new String(responseBody);
                try {
                    // A body that is not a JSON object throws here; if it looks like HTML, the hub
                    // is treated as reachable through hubOnline.
                    JSONObject response = new JSONObject(message);
                    storeSceneInfo(response);
                } catch (JSONException e) {
                    if(message.matches(HTML_RESPONSE)) {
                        hubOnline();
                    }
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                hideProgressDialog();
                // A 404 or no reply at all starts a hub reachability check. Any other failure is
                // expected to carry a JSON body with an "errorMsg" field.
                if (statusCode != 404 && responseBody != null) {
                    try {
                    JSONObject obj = new JSONObject(new String(responseBody));
                    // A JSON body without "errorMsg" also throws and falls back to the generic
                    // connection error.
                    showToastMessage(obj.getString("errorMsg"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                        showToastMessage(getString(R.string.connection_error));
                    }
                } else {
                    AmieUtilities.getInstance().checkIfHubOnline(getApplicationContext());
                }
            }
        });
    }

    private void showToastMessage(String message) {
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
    }

    public void onCreateButtonClicked(View view){
        startActivity(new Intent(getApplicationContext(), sceneCreateActivity.class));
    }

    /**
     * Adapter over scene names; each row shows one name and a menu icon tagged with its position.
     */
    public class sceneAdapter extends BaseAdapter implements ListAdapter {
        private ArrayList<String> list = new ArrayList<String>();
        private final Context context;

        public sceneAdapter(ArrayList<String> list, Context context) {
            this.list = list;
            this.context = context;
        }

        /**
         * Replaces the held list reference and redraws the rows.
         */
        private void update(ArrayList<String> list){
            this.list = list;
            notifyDataSetChanged();
        }

        private void clearList(){
            list.clear();
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int pos) {
            return list.get(pos);
        }

        @Override
        public long getItemId(int pos) {
            return 0;
            //list items have no id
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                LayoutInflater inflater = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // A row is inflated only when none is offered for reuse; a recycled row gets its
                // text and tag overwritten below.
                view = inflater.inflate(R.layout.row_in_scene_list, null);
            }

            //Handle TextView and display string from your list
            TextView listItemText = (TextView)view.findViewById(R.id.sceneName);
            listItemText.setTypeface(AmieUtil.getHeroLightFont(view.getContext()));
            listItemText.setText(list.get(position));

            //Tag the menu button with the row position
            ImageView menu = (ImageView)view.findViewById(R.id.sceneMenu);

            // onSceneMenuButtonClicked unboxes this tag as an Integer, so it must stay an Integer
            // row index.
            menu.setTag(position);

            return view;
        }
    }
    /**
     * The position indexes sceneListResponse.sceneFileNames, read at the same index as the
     * displayed name.
     */
    public void onSceneDeleteClicked(final int position) {
        AlertDialog.Builder sceneDelete = new AlertDialog.Builder(this);
        sceneDelete.setMessage(R.string.sceneDeleteConfirmation)
        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                showProgressDialog("Deleting scene..");
                // The file name is looked up when Yes is pressed, from the lists as they stand at
                // that moment.
                removeSceneRequest(sceneListResponse.sceneFileNames.get(position));
            }
        })
        .setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        })
        .setCancelable(true);

        AlertDialog dialog = sceneDelete.create();
        if(dialog.isShowing())
            return;
        dialog.show();
    }

    /**
     * Success hides the dialog and fetches the list again. A JSON error body shows its "errorMsg";
     * a 404 or a missing body shows the generic connection error; a JSON body without "errorMsg"
     * shows no message.
     */
    private void removeSceneRequest(String sceneFileName){
        String url = AmieUtil.exatractIpAddress(AmieStorage.getInstance(getApplicationContext()).getAmieHubUrl());
        url = AmieUtil.addSchema(url);
        requestParams.put("removeFile", sceneFileName);
        asyncHttpClient.post(url+"/sceneList/remove", requestParams, new JsonHttpResponseHandler(){
        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            hideProgressDialog();
            getSceneList();
        }
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                hideProgressDialog();
                if (statusCode != 404 && errorResponse != null) {
                    String message;
                    try {
                        message = errorResponse.getString("errorMsg");
                        showToastMessage(message);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    showToastMessage(getString(R.string.connection_error));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // A reply that is not a JSON object
                hideProgressDialog();
                showToastMessage(getString(R.string.connection_error));
            }
        });
    }

    public void onSceneMenuButtonClicked(final View view){
        // Row index set by the adapter's getView.
        final int position = (Integer) view.getTag();
        PopupMenu popup = new PopupMenu(this, view);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.scene_menu, popup.getMenu());
        popup.show();

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                int id = item.getItemId();
                if (id == R.id.sceneDelete) {
                    onSceneDeleteClicked(position);
                }
                // Returning false reports the click as not consumed; the delete flow has already
                // started by then.
                return false;
            }
        });
    }

    /**
     * Creates the dialog once, not cancellable by the user; a dialog already showing is dismissed
     * and shown again with the new message.
     */
    private void showProgressDialog(String message) {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setCancelable(false);
        }
        progressDialog.setMessage(message);
        if(progressDialog.isShowing())
            hideProgressDialog();
        progressDialog.show();
    }

    private void hideProgressDialog() {
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }

    /**
     * Hides the submit button and shows the hub_not_updated message; also called directly when
     * /sceneList returns HTML.
     */
    @Override
    public void hubOnline() {
        // Relies on showProgressDialog having created the dialog already.
        progressDialog.dismiss();
        submit.setVisibility(View.INVISIBLE);
        showToastMessage(getString(R.string.hub_not_updated));
        Log.d(TAG, "Hub online");
    }

    @Override
    public void hubOffline() {
        // Same reliance on an existing progress dialog as hubOnline.
        progressDialog.dismiss();
        showToastMessage(getString(R.string.hub_offline));
    }
}
