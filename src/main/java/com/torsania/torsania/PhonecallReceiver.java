package com.torsania.torsania;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import java.util.Date;

/**
 * Turns phone-state broadcasts into call events: ringing starts an incoming call, and ringing
 * followed by idle with no off-hook between them is a missed call. The receiver is created anew
 * for each broadcast, so the call state is kept in static fields.
 */
public abstract class PhonecallReceiver extends BroadcastReceiver {

    private static String lastState = TelephonyManager.EXTRA_STATE_IDLE;
    private static Date callStartTime;
    private static String savedNumber;

    @Override
    public void onReceive(Context context, Intent intent) {
        String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
        String number = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
        if (state == null || state.equals(lastState)) {
            return;
        }
        if (state.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
            callStartTime = new Date();
            savedNumber = number;
            onIncomingCallStarted(context, number, callStartTime);
        } else if (state.equals(TelephonyManager.EXTRA_STATE_IDLE)
                && lastState.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
            onMissedCall(context, savedNumber, callStartTime);
        }
        lastState = state;
    }

    protected abstract void onIncomingCallStarted(Context ctx, String number, Date start);

    protected abstract void onMissedCall(Context ctx, String number, Date start);
}
