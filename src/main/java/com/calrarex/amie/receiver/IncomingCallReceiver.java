/*
 * Decides whether an incoming call should raise a smart alert and, if so, posts the stored group
 * id and the account's hub id to the local hub's /hubData/smartAlert path. Whether a call matches
 * depends on the stored smart alert option: all calls, any saved contact, or a selected list of
 * contacts. After each successful post, another post is scheduled 5 seconds later. The retries
 * stop when the call is picked up or missed, when the tries run out, or when a newer matching call
 * starts. Chain state is kept in static fields, so every receiver instance shares it.
 */
package com.calrarex.amie.receiver;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.util.Log;

import com.amazonaws.util.StringUtils;
import com.google.gson.Gson;
import com.calrarex.amie.R;
import com.calrarex.amie.local.AmieLocalHubCommunicator;
import com.calrarex.amie.local.PostRequest;
import com.calrarex.amie.local.response.SmartAlertResponse;
import com.calrarex.amie.model.ContactItem;
import com.calrarex.amie.model.ContactStore;
import com.calrarex.amie.sdk.AmieAccount;
import com.calrarex.amie.sdk.AmieLoginManager;
import com.calrarex.amie.store.AmieStorage;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Receives incoming phone call signals and triggers API call to hub for smart alert
 * calls will keep repeating for next 50 sec or untill call is picked up on missed by user
 */
public class IncomingCallReceiver extends PhonecallReceiver {


    private static final String TAG = IncomingCallReceiver.class.getSimpleName();

    /**
     * This flag is cleared by a pickup or a missed call. The retry loop checks it both before it
     * schedules a post and again when the delayed post fires.
     */
    private static boolean repeat = true;
    /**
     * Each chain makes at most 10 posts, and each later post waits 5 s after the previous one
     * succeeds.
     */
    private static int MAX_TRIES = 10;
    private static int triesLeft = MAX_TRIES;
    /** Counts matching calls, so a retry still pending from an earlier call ends its chain. */
    private static int alertChain = 0;


    @Override
    protected void onIncomingCallStarted(final Context ctx, String number, Date start) {

        Log.d(TAG,"onIncomingCallStarted");



        if(searchNumber(ctx,number)){
            // The previous call's pickup or miss left repeat false, so the flag and the try budget
            // are reset here before sending.
            repeat = true;
            triesLeft = MAX_TRIES;
            alertChain++;

            sendSmartAlert(ctx);

        }


    }

    @Override
    protected void onIncomingCallPickUp(Context ctx, String number, Date start){


        Log.d(TAG,"onIncomingCallPickUp");

        repeat=false;


    }


    @Override
    protected void onMissedCall(Context ctx, String number, Date start){


        Log.d(TAG,"onMissedCall");

        repeat=false;


    }


    private void sendSmartAlert(Context ctx){


        Log.d(TAG,"sendSmartAlert");


        String storedGroupId = "";
        // The group id is stored per hub: the preference key is this prefix plus the hub id from
        // AmieStorage, and a missing key yields null.
        String storedGroupKey = "PrefStoredGroupId" + AmieStorage.getInstance(ctx).getAmieHubId();
        storedGroupId = PreferenceManager.getDefaultSharedPreferences(ctx).getString(storedGroupKey, null);
        String hubUrl = AmieStorage.getInstance(ctx).getAmieHubUrl();

        AmieAccount account = AmieLoginManager.getInstance().getAmieAccount();

        // Nothing is sent unless a logged-in account has a hub id. A blank hub URL or group id
        // also skips the post without any notice.
        if (account == null || StringUtils.isBlank(account.hubId)) {
            return;
        }


        if (!StringUtils.isBlank(hubUrl) && !StringUtils.isBlank(storedGroupId)) {

            makeApiCall(hubUrl, storedGroupId, account.hubId);
        }

    }


    private void makeApiCall(final String hubUrl, final String groupId, final String hubId) {


        // The counter is decremented before posting, so onSuccess sees the tries left after this
        // post. The 10th post leaves 0 and ends the chain.
        triesLeft--;


        Log.d(TAG,"makeApiCall");
        // The delayed runnable captures this value of alertChain and compares it with the current
        // one when it fires.
        final int chain = alertChain;
        AmieLocalHubCommunicator communicator = new AmieLocalHubCommunicator(hubUrl);


        Map<String, String> postApiMap = new HashMap<>();
        postApiMap.put("groupId", groupId);
        postApiMap.put("hubId", hubId);

        communicator.post(new PostRequest<>("/hubData/smartAlert", postApiMap, SmartAlertResponse.class, SmartAlertResponse.class),
                new AmieLocalHubCommunicator.ResponseHandler<SmartAlertResponse, SmartAlertResponse>() {
                    @Override
                    public void onSuccess(SmartAlertResponse result) {

                        // Only a successful response schedules another post. onFailure and
                        // parseError do nothing, so any error response ends the chain.
                        if (repeat && triesLeft>0) {
                            new Handler().postDelayed(new Runnable() {
                                public void run() {

                                    // This is checked again when the post fires: a pickup, a miss
                                    // or a new matching call during the 5 s wait cancels the
                                    // retry.
                                    if(repeat && chain == alertChain)
                                        makeApiCall(hubUrl, groupId, hubId);
                                }
                            }, 5000);
                        }

                    }

                    @Override
                    public void onFailure(SmartAlertResponse error) {

                    }

                    @Override
                    public void parseError() {

                    }
                });
    }




    //search number according to the stored smart alert option
    private boolean searchNumber(Context ctx,String number){

        // Both preference keys end with the hub id, so each hub keeps its own option and its own
        // contact list.
        String key = "PrefStoredContacts" + AmieStorage.getInstance(ctx).getAmieHubId();
        String option = "smartAlertOption" + AmieStorage.getInstance(ctx).getAmieHubId();

        SharedPreferences sharedPreferencesNumber;
        sharedPreferencesNumber = PreferenceManager.getDefaultSharedPreferences(ctx);

        String smart_alert_option=null,storedList=null;


        smart_alert_option =sharedPreferencesNumber.getString(option, null);
        storedList= sharedPreferencesNumber.getString(key, null);


        try {



            // The stored option is compared with the text of string resources. If no option is
            // stored, calling equals on null throws, and the outer catch makes the method return
            // false.
            if(smart_alert_option.equals(ctx.getString(R.string.all_incomig_calls))) {

                return true;
            }

            else if(smart_alert_option.equals(ctx.getString(R.string.all_saved_contacts))) {

                return  searchForIncomingNumberInContacts(ctx,number);

            }


            else if(smart_alert_option.equals(ctx.getString(R.string.selected_contacts))) {


                Gson gsonStore = new Gson();
                ContactStore contactStore = null;

                if (storedList != null) {
                    // Selected contacts are stored as a ContactStore JSON string. When none is
                    // stored, a new ContactStore is used instead.
                    contactStore = gsonStore.fromJson(storedList, ContactStore.class);
                } else {
                    contactStore = new ContactStore();
                }

                for (ContactItem item : contactStore.contactItems) {


                    boolean numbersMatch = false;
                    try {
                        // This compares the last ten characters, with spaces removed from the
                        // stored number. So "+1 555 010 1234" matches "5550101234". A number
                        // shorter than ten characters throws, and that contact is skipped.
                        numbersMatch = number.substring(number.length() - 10).equals(item.phoneNumber.replace(" ","").substring(item.phoneNumber.replace(" ","").length() - 10));

                    }
                    catch (Exception e){

                        e.printStackTrace();
                        continue;
                    }



                    if(numbersMatch){

                        return true;

                    }
                    else
                        continue;


                }

            }

        }
        catch (Exception e){

            Log.d(TAG,e.toString());

        }

        return false;


    }



    //if coming number is in contacts
    private boolean searchForIncomingNumberInContacts(Context ctx,String number){


        // The PhoneLookup filter URI matches the encoded number against saved contact numbers, and
        // any returned row counts as a saved contact.
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        String[] projection = { ContactsContract.PhoneLookup.DISPLAY_NAME };
        ContentResolver cr = ctx.getContentResolver();
        Cursor cursor = cr.query(uri, projection, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                String contactName = cursor.getString(0);
                Log.d("CONTACT_NAME",contactName);
                // The cursor is closed before returning, both when a row matched and when none
                // did.
                cursor.close();
                return  true;
            }
            cursor.close();
        }
        return false ;

    }



}
