/*
 * Tests the app's phone-state receiver under Robolectric by broadcasting call states and counting
 * the smart alerts that the hub stub records. Before each test the user is signed in to hub
 * AMIEHUB0001, the hub URL and the stored group "g1" are written to default preferences, and a
 * contacts provider with one saved number is registered. Each test picks an alert option with
 * option(), rings with call(), and moves simulated time forward with ringFor() so that repeated
 * alerts can fire. callEnds sends idle after every test so that a call still ringing does not
 * carry over into the next one.
 */
package com.calrarex.amie.receiver;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;

import com.calrarex.amie.AppTest;
import com.calrarex.amie.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class IncomingCallReceiverTest extends AppTest {
    /**
     * The number that rings in most tests; its last ten digits match the number saved in Contacts
     * and the selected contact "98765 43210".
     */
    private static final String CALLER = "+919876543210";

    /** The phone's contacts: one saved number. */
    public static class Contacts extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME});
            // Matching on the end of the last path segment lets the number be found with or
            // without its +91 prefix; any other number gets an empty cursor, which means it is not
            // a saved contact.
            if (uri.getLastPathSegment().endsWith("9876543210")) {
                cursor.addRow(new Object[]{"Carol"});
            }
            return cursor;
        }

        /**
         * The write and type overrides do nothing, because the tests only need the lookup query.
         */
        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void hubLinkedAndFound() {
        // The group id is stored under a key that ends in the hub id, and alerts() fails if any
        // alert names a group other than "g1".
        signedIn("AMIEHUB0001");
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("default_openhab_url", "http://127.0.0.220:8080")
                .putString(app.getString(R.string.pref_hub_id), "AMIEHUB0001")
                .putString("PrefStoredGroupIdAMIEHUB0001", "g1").commit();
        // The provider is registered under the real contacts authority, so contact lookups made
        // during a test reach this class.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
    }

    @After
    public void callEnds() {
        call(TelephonyManager.EXTRA_STATE_IDLE, null);
    }

    /**
     * The option is stored as the resource's text, not its id; contacts is a JSON list and is null
     * for options that need no list.
     */
    private void option(int option, String contacts) {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("smartAlertOptionAMIEHUB0001", app.getString(option))
                .putString("PrefStoredContactsAMIEHUB0001", contacts).commit();
    }

    private void call(String state, String number) {
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
        // Settling after the broadcast lets the receiver's work run before the caller checks
        // alerts.
        settle();
    }

    /** How many smart alerts the hub got, each for the stored group. */
    private static int alerts() {
        try {
            // Every alert must carry groupId "g1", so an alert for the wrong group fails here at
            // once; a JSON parse error is rethrown as a test failure.
            JSONArray alerts = new JSONObject(hub("GET", "/stub/state", "")).getJSONArray("smartAlerts");
            for (int i = 0; i < alerts.length(); i++) {
                assertEquals("g1", alerts.getJSONObject(i).getString("groupId"));
            }
            return alerts.length();
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Time moves one simulated second per step, with a settle after each, so a five-second timer
     * fires at its own step; the short real sleep gives background requests time to reach the
     * stub.
     */
    private static void ringFor(int seconds) {
        for (int i = 0; i < seconds; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            settle();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    @Test
    public void aRingingCallAlertsTheHubEveryFiveSecondsAtMostTenTimes() {
        option(R.string.all_incomig_calls, null);
        call(TelephonyManager.EXTRA_STATE_RINGING, CALLER);
        waitFor(() -> alerts() == 1);
        // After six more seconds a second alert is due, five seconds after the first.
        ringFor(6);
        waitFor(() -> alerts() == 2);
        // Seventy more seconds would allow about fourteen further five-second alerts, so the
        // assertion of exactly ten proves the cap.
        ringFor(70);

        assertEquals(10, alerts());
    }

    /** The first alert goes out; after the call goes to this state no more follow. */
    private void assertAlertsStopWhenTheCallGoes(String state) {
        option(R.string.all_incomig_calls, null);
        call(TelephonyManager.EXTRA_STATE_RINGING, CALLER);
        waitFor(() -> alerts() == 1);
        // The new state carries no number, as with a real hang-up or pick-up.
        call(state, null);
        // Twelve seconds covers two five-second periods, so a repeat that kept running would add
        // at least two alerts.
        ringFor(12);

        assertEquals(1, alerts());
    }

    @Test
    public void pickingUpStopsTheAlerts() {
        assertAlertsStopWhenTheCallGoes(TelephonyManager.EXTRA_STATE_OFFHOOK);
    }

    @Test
    public void aMissedCallStopsTheAlerts() {
        assertAlertsStopWhenTheCallGoes(TelephonyManager.EXTRA_STATE_IDLE);
    }

    /** Another number rings without an alert; the caller's number alerts the hub. */
    private void assertOnlyTheCallerAlerts() {
        // This number is neither saved in Contacts nor selected; two seconds of ringing must send
        // no alert, and idle ends the call before the caller rings.
        call(TelephonyManager.EXTRA_STATE_RINGING, "+911234567890");
        ringFor(2);
        assertEquals(0, alerts());
        call(TelephonyManager.EXTRA_STATE_IDLE, null);

        call(TelephonyManager.EXTRA_STATE_RINGING, CALLER);
        waitFor(() -> alerts() == 1);
    }

    @Test
    public void savedContactsAlertOnlyForASavedNumber() {
        option(R.string.all_saved_contacts, null);
        assertOnlyTheCallerAlerts();
    }

    @Test
    public void selectedContactsAlertOnlyForASelectedNumber() {
        // The "1234" entry appears inside the other number's digits, yet the test expects no alert
        // for that number. CALLER is expected to match Dan's number even though Dan's is written
        // with a space and without the country code.
        option(R.string.selected_contacts,
                "{\"contactItems\":[{\"displayName\":\"Desk\",\"phoneNumber\":\"1234\"},"
                        + "{\"displayName\":\"Dan\",\"phoneNumber\":\"98765 43210\"}]}");
        assertOnlyTheCallerAlerts();
    }
}
