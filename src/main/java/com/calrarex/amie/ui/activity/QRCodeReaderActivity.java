/*
 * Scans QR codes with the camera, shows the device ID, type and public key they carry in a sliding
 * panel, and on request asks the hub to register that key. Each decoded frame goes through
 * setScannedText, which picks a parse path by comparing the new text with the last stored one; a
 * valid code fills the three text views and slides the panel in with a translationY animation.
 * runAddDeviceRequest then rebuilds the address from the scanned URL and the hub address passed in
 * the starting intent, and sends it, with responseReceived blocking a second request until the
 * reply arrives. Every reply, success or failure, clears scannedText, so the next decode counts as
 * a first scan.
 */
package com.calrarex.amie.ui.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.res.Configuration;
import android.graphics.PointF;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dlazaro66.qrcodereaderview.QRCodeReaderView;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;
import com.calrarex.amie.R;
import com.calrarex.amie.util.AmieUtil;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class QRCodeReaderActivity extends AppCompatActivity implements QRCodeReaderView.OnQRCodeReadListener {
    /**
     * Intent extra key whose value is the hub address; it passes through
     * AmieUtil.exatractIpAddress to give the host part of the add-key request.
     */
    public static final String OPEN_HAB_URL = "OpenHabUrl";

    private static final String TAG = QRCodeReaderActivity.class.getName();

    private QRCodeReaderView qrCodeReaderView;
    private Toolbar toolbar;
    private LinearLayout layAddDevice;
    private TextView textViewDeviceId, textViewDeviceType, textViewDeviceKey;

    /**
     * Last decoded QR text, or null when nothing valid is pending; runAddDeviceRequest does
     * nothing while it is null.
     */
    private String scannedText;
    private String amieHubAddress;
    /**
     * Device ID from the most recent parsed scan; the success toast reads this field as it stands
     * when the reply arrives.
     */
    private String deviceId;
    /**
     * False only while an add-key request is in flight; both response callbacks set it back to
     * true.
     */
    private boolean responseReceived = true;
    /**
     * Static, so one client and its retry and timeout settings are shared by every instance of
     * this activity.
     */
    private static AsyncHttpClient mAsyncHttpClient = new AsyncHttpClient();



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(getIntent() != null){
            // getStringExtra returns null when the extra is absent, leaving amieHubAddress null.
            amieHubAddress = getIntent().getStringExtra(OPEN_HAB_URL);
            Log.d(TAG,"amieHubAddress "+amieHubAddress);

        }
        setContentView(R.layout.activity_qr_code_reader);


        toolbar = (Toolbar) findViewById(R.id.toolbar);

        qrCodeReaderView = (QRCodeReaderView) findViewById(R.id.qrdecoderview);

        layAddDevice = (LinearLayout) findViewById(R.id.lay_add_device);

        textViewDeviceId = (TextView) findViewById(R.id.textViewDeviceId);

        textViewDeviceType = (TextView) findViewById(R.id.textViewDeviceType);

        textViewDeviceKey = (TextView) findViewById(R.id.textViewPubKey);



        // Decoding is enabled here, but frames only arrive while the camera runs, between onResume
        // and onPause.
        qrCodeReaderView.setOnQRCodeReadListener(this);
        qrCodeReaderView.setQRDecodingEnabled(true);
        // Refocuses every 2000 ms.
        qrCodeReaderView.setAutofocusInterval(2000L);
        qrCodeReaderView.setTorchEnabled(true);
        qrCodeReaderView.setFrontCamera();
        qrCodeReaderView.setBackCamera();

        toolbar.setContentInsetsRelative(0,0);

        setSupportActionBar(toolbar);
        getSupportActionBar().setLogo(R.drawable.ic_qr_code_scan);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Takes a View, as a click handler does; the request is skipped unless a scan is stored.
     */
    public void addDevice(View v) {
        runAddDeviceRequest();
    }

    // Called when a QR is decoded
    // "text" : the text encoded in QR
    // "points" : points where QR control points are placed
    @Override
    public void onQRCodeRead(String text, PointF[] points) {
        // The same text can arrive many times while a code stays in view; setScannedText handles a
        // repeat apart from a new code.
        setScannedText(text);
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
     * Null only clears the field. Otherwise the first text after null is parsed at once, a
     * different text first slides the panel away, and a repeat is parsed again, which brings the
     * panel back if it had been hidden. Example: scanning A, A, then B runs onScannedQRCode(A)
     * twice and then onScannedQRCodeChanged(B).
     */
    public void setScannedText(String text) {
        // Stored first, so a code that the parsing below finds invalid is cleared again.
        String previous = scannedText;
        scannedText = text;
        if(text != null) {
            if (previous == null) {
                onScannedQRCode(text);
            } else if (!text.equals(previous)) {
                onScannedQRCodeChanged(text);
            }else{
                onScannedQRCode(previous);
            }
        }
    }

    /**
     * Same parsing as onScannedQRCode, but run only after the panel has slid out, so old details
     * are not swapped while still on screen.
     */
    private void onScannedQRCodeChanged(final String text) {
            final Uri uri = Uri.parse(text);
            hidePopUpIfVisible(new OnAnimationEndListener() {
                @Override
                public void onAnimationEnd() {
                    try {
                        // Any exception here, including one from getDeviceType on an ID shorter
                        // than two characters, lands in the catch and marks the code invalid.
                        deviceId = uri.getQueryParameter("devID");
                        String pubKey = uri.getQueryParameter("pubKey");
                        if (deviceId != null && pubKey != null) {
                            textViewDeviceId.setText(Html.fromHtml(getString(R.string.device_id, deviceId)));

                            textViewDeviceType.setText(Html.fromHtml(getString(R.string.device_type, getDeviceType(deviceId))));

                            textViewDeviceKey.setText(Html.fromHtml(getString(R.string.device_key, pubKey)));

                            togglePopUpIfNeeded();
                        } else {
                            throw new Exception("Unable to read device id or public key from the url");
                        }
                    }catch (Exception exception){
                        // Clears the stored text so a rescan of the same code takes the first-scan
                        // path.
                        setScannedText(null);
                        Toast.makeText(QRCodeReaderActivity.this, "Scanned QR Code is not valid", Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
            });
    }

    /**
     * Passing null skips the end callback.
     */
    private void hidePopUpIfVisible(OnAnimationEndListener onAnimationEndListener) {
        hidePopUp(layAddDevice, onAnimationEndListener);
    }

    private void onScannedQRCode(String text) {
        final Uri uri = Uri.parse(text);
        try {
            deviceId = uri.getQueryParameter("devID");
            String pubKey = uri.getQueryParameter("pubKey");
            if (deviceId != null && pubKey != null) {
                textViewDeviceId.setText(Html.fromHtml(getString(R.string.device_id, deviceId)));

                textViewDeviceType.setText(Html.fromHtml(getString(R.string.device_type, getDeviceType(deviceId))));

                textViewDeviceKey.setText(Html.fromHtml(getString(R.string.device_key, pubKey)));

                // Only slides the panel in if it is not already on screen, so repeated scans do
                // not restart the animation.
                togglePopUpIfNeeded();
            } else {
                throw new Exception("Unable to read device id or public key from the url");
            }
        }catch (Exception exception){
            setScannedText(null);
            Toast.makeText(this, "Scanned QR Code is not valid", Toast.LENGTH_SHORT).show();
            return;
        }
    }

    private void showIfNotVisible(View view) {
        if(!isVisible(view))
            showPopUp(view);
    }

    private void togglePopUpIfNeeded() {
        showIfNotVisible(layAddDevice);
    }

    /**
     * The panel counts as visible when its top edge, in window coordinates, lies above the bottom
     * of the visible display frame.
     */
    private boolean isVisible(View view) {
        float y = getYLocation(view);
        float windowBottom = getWindowBottom();

        return y < windowBottom;
    }

    /**
     * The position includes the current translationY, so the result follows the slide animations.
     */
    private float getYLocation(View view) {
        int location[] = new int[2];
        view.getLocationInWindow(location);
        return location[1];
    }

    private int getWindowBottom() {
        Rect visibleRect = new Rect();
        // The visible display frame leaves out system decoration, so its bottom is where on-screen
        // content ends.
        getWindow().getDecorView().getWindowVisibleDisplayFrame(visibleRect);
        return visibleRect.bottom;
    }

    private void showPopUp(View view) {
        if (isVisible(view))
            return;
        // Moves the panel up by its measured height plus an 8 dp margin on each side. Example at
        // density 2.0 with a 200 px panel: margin 16 px, target translationY -(200 + 32) = -232.
        animate(view, -(getHeight(view) + getMargin() * 2), null);
    }

    private float dpToPx(int dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    /**
     * 8 dp; at density 1.5 this gives 12 px.
     */
    private float getMargin() {
        return dpToPx(8);
    }

    /**
     * Returns without animating, and without calling the listener, when the panel is already below
     * the visible frame. The target, height plus two margins, is positive and moves the panel down
     * from its layout position.
     */
    private void hidePopUp(View view, OnAnimationEndListener onAnimationEndListener) {
        if (!isVisible(view))
            return;
        animate(view, view.getHeight() + getMargin() * 2, onAnimationEndListener);
    }

    /**
     * Measures the view afresh, width capped at the screen width and height unconstrained, so a
     * height is known even before the panel has been laid out; hidePopUp uses the laid-out height
     * instead.
     */
    private int getHeight(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(screenWidth(), View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        return view.getMeasuredHeight();
    }

    public int screenWidth() {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        return displaymetrics.widthPixels;
    }

    private void animate(final View view, float y, final OnAnimationEndListener onAnimationEndListener) {
        // With a single value the animator runs from the property's current value to y;
        // setupStartValues records that current value now.
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, "translationY", y);
        animator.setupStartValues();
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.setDuration(200);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Runs the caller's step only once the slide has finished.
                if (onAnimationEndListener != null)
                    onAnimationEndListener.onAnimationEnd();
            }
        });
        animator.start();
    }

    @Override
    public void onBackPressed() {
        //if pop up is not visible close the activity
        if(isVisible(layAddDevice)) {
            hidePopUpIfVisible(null);
        } else{
            super.onBackPressed();
        }
    }

    /**
     * Maps the first two characters of the device ID to a type name: "07A3" gives
     * "DimmingTransmitter (RDM)", and an unlisted prefix such as "09" keeps "Unknown Device". An
     * ID shorter than two characters throws StringIndexOutOfBoundsException, which the callers'
     * catch turns into an invalid-code toast.
     */
    private static String getDeviceType(String deviceId) {
        String deviceType = "Unknown Device";
        String type = deviceId.substring(0, 2);

        switch (type) {
            case "02":
                deviceType = "DimmingReceiver-AN (ADD)";
                break;

            case "03":
                deviceType = "DimmingReceiver-CV (VDD)";
                break;

            case "04":
                deviceType = "DimmingReceiver-CC (CDD)";
                break;

            case "01":
                deviceType = "SwitchingReceiver (SD)";
                break;

            case "05":
                deviceType = "SwitchBoard Transmitter (RSI)";
                break;

            case "06":
                deviceType = "SwitchRemote (RSE)";
                break;

            case "08":
                deviceType = "DimmingReceiver-TRIAC (TDD)";
                break;

            case "07":
                deviceType = "DimmingTransmitter (RDM)";
                break;

        }
        return deviceType;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The camera runs only while the activity is in the foreground and is released in onPause.
        qrCodeReaderView.startCamera();
    }

    @Override
    protected void onPause() {
        super.onPause();
        qrCodeReaderView.stopCamera();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Slides the panel away; a further decode of the same code shows it again through the
        // repeat branch of setScannedText.
        hidePopUpIfVisible(null);
    }

    private void runAddDeviceRequest() {
        String url = "";
        if(scannedText == null)
            return;

        if(!responseReceived) {
            Toast.makeText(this, R.string.requestPending, Toast.LENGTH_SHORT).show();
            return;
        }
        String raw = "(https?://)([^/]*)/.+/addKey\\?devID=(.*)&pubKey=(.*)";
        final Pattern pattern = Pattern.compile(raw);
        String scanned = scannedText;
        try {
            // Decoding lets the pattern match plain text; the key is encoded again below.
            // URLDecoder also turns '+' into a space.
            scanned = URLDecoder.decode(scanned, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        Matcher matcher = pattern.matcher(scanned);
        if(matcher.find()){
            StringBuilder urlBuilder = new StringBuilder(matcher.group(1));
            urlBuilder.append(AmieUtil.exatractIpAddress(amieHubAddress));

            // The device ID is appended as decoded, without encoding.
            urlBuilder.append("/hubData/addKey?devID=")
                    .append(matcher.group(3)).
                    append("&pubKey=");
            try {
                urlBuilder.append(URLEncoder.encode(matcher.group(4), "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            url = urlBuilder.toString();
        } else {
            Toast.makeText(this, "Scanned QR Code is not valid", Toast.LENGTH_SHORT).show();
            return;
        }
        if(mAsyncHttpClient != null) {
            // The key was already encoded above, so the client is told to send the URL exactly as
            // built.
            mAsyncHttpClient.setURLEncodingEnabled(false);
            // Set before the call so a second tap meets the pending-request toast.
            responseReceived = false;
            // No retries, 2000 ms timeout.
            mAsyncHttpClient.setMaxRetriesAndTimeout(0, 2000);
            mAsyncHttpClient.get(url, new TextHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, String responseString) {
                    Toast.makeText(QRCodeReaderActivity.this, QRCodeReaderActivity.this.getString(R.string.deviceProvisioned ,deviceId),
                            Toast.LENGTH_SHORT).show();

                    // With the scan cleared, the next decode, even of the same code, takes the
                    // first-scan path.
                    setScannedText(null);
                    responseReceived = true;
                }
                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    try {
                        // Shows the server's body when it sent one, otherwise the status code.
                        if (responseString != null && responseString.length() > 0)
                            Toast.makeText(QRCodeReaderActivity.this,
                                    QRCodeReaderActivity.this.getString(R.string.deviceNotProvisioned, responseString),
                                    Toast.LENGTH_SHORT).show();
                        else {
                            Toast.makeText(QRCodeReaderActivity.this,
                                    QRCodeReaderActivity.this.getString(R.string.deviceNotProvisioned, String.valueOf(statusCode)),
                                    Toast.LENGTH_SHORT).show();
                        }
                    }catch(Exception exception){
                        exception.printStackTrace();
                    }
                    setScannedText(null);
                    responseReceived = true;
                }
            });
        }
    }

    /**
     * Callback for the end of a panel slide, letting a step wait until the panel has moved.
     */
    public interface OnAnimationEndListener {
        void onAnimationEnd();
    }
}
