package com.calrarex.amie.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.telephony.TelephonyManager;

import java.util.Date;

/**
 * Turns phone state and outgoing call broadcasts into call events. Subclasses override only the
 * hooks they need.
 */
public abstract class PhonecallReceiver extends BroadcastReceiver {

    private static final String TAG = "PhonecallReceiver";

    //The receiver will be recreated whenever android feels like it.  We need a static variable to remember data between instantiations
    private static int lastState = TelephonyManager.CALL_STATE_IDLE;
    private static Date callStartTime;
    private static boolean isIncoming;
    private static String savedNumber;  //because the passed incoming is only valid in ringing


    @Override
    public void onReceive(final Context ctx, final Intent intent)    {



        //We listen to two intents.  The new outgoing call only tells us of an outgoing call.  We use it to get the number.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                if (intent.getAction().equals("android.intent.action.NEW_OUTGOING_CALL")){
                    savedNumber = intent.getExtras().getString("android.intent.extra.PHONE_NUMBER");
                }
                else{
                    String stateStr = intent.getExtras().getString(TelephonyManager.EXTRA_STATE);
                    String number = intent.getExtras().getString(TelephonyManager.EXTRA_INCOMING_NUMBER);
                    // An unrecognized state string is handled as idle.
                    int state = TelephonyManager.CALL_STATE_IDLE;
                    if(stateStr.equals(TelephonyManager.EXTRA_STATE_IDLE)){
                        state = TelephonyManager.CALL_STATE_IDLE;
                    }
                    else if(stateStr.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)){
                        state = TelephonyManager.CALL_STATE_OFFHOOK;
                    }
                    else if(stateStr.equals(TelephonyManager.EXTRA_STATE_RINGING)){
                        state = TelephonyManager.CALL_STATE_RINGING;
                    }


                    onCallStateChanged(ctx, state, number);
                }
            }
        });

    }




    //Derived classes should override these to respond to specific events of interest
    protected void onIncomingCallStarted(Context ctx, String number, Date start){

    }


    protected void onIncomingCallPickUp(Context ctx, String number, Date start){


    }

    protected void onMissedCall(Context ctx, String number, Date start){


    }

    protected void onOutgoingCallStarted(Context ctx, String number, Date start){

    }

    protected void onIncomingCallEnded(Context ctx, String number, Date start, Date end){

    }

    protected void onOutgoingCallEnded(Context ctx, String number, Date start, Date end){

    }

    //Deals with actual events
    public void onCallStateChanged(Context context, int state, String number) {
        if(lastState == state){
            //No change, debounce extras
            return;
        }
        // RINGING starts an incoming call. RINGING to OFFHOOK is a pickup, and any other state to
        // OFFHOOK is outgoing. RINGING to IDLE is a miss. Other states to IDLE end the call
        // according to isIncoming.
        switch (state) {
            case TelephonyManager.CALL_STATE_RINGING:
                isIncoming = true;
                callStartTime = new Date();
                // Later OFFHOOK and IDLE events get savedNumber rather than their own number
                // extra.
                savedNumber = number;
                onIncomingCallStarted(context, number, callStartTime);

                break;
            case TelephonyManager.CALL_STATE_OFFHOOK:
                //Transition of ringing->offhook is a pickup of an incoming call
                if(lastState != TelephonyManager.CALL_STATE_RINGING){
                    isIncoming = false;
                    callStartTime = new Date();
                    // Here savedNumber is the number captured from the last outgoing call
                    // broadcast.
                    onOutgoingCallStarted(context, savedNumber, callStartTime);
                }
                else
                {

                    callStartTime = new Date();
                    onIncomingCallPickUp(context, savedNumber, callStartTime);
                }

                break;
            case TelephonyManager.CALL_STATE_IDLE:
                //Went to idle-  this is the end of a call.  What type depends  on previous state(s)

                if(lastState == TelephonyManager.CALL_STATE_RINGING){
                    //Ring but no pickup-  a miss
                    onMissedCall(context, savedNumber, callStartTime);
                }
                else if(isIncoming){
                    //Ends
                    onIncomingCallEnded(context, savedNumber, callStartTime, new Date());
                }
                else{
                    onOutgoingCallEnded(context, savedNumber, callStartTime, new Date());
                }
                break;
        }
        // This must stay after the switch, because the branches read the previous state.
        lastState = state;
    }

}
