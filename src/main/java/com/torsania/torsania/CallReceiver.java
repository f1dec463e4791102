/*
 * Turns call events reported by PhonecallReceiver into app actions: a missed call sends a
 * "miss-call" broadcast, and an incoming call starts FloatingWindowService with the caller's
 * number.
 */
package com.torsania.torsania;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.util.Date;

public class CallReceiver extends PhonecallReceiver {

    @Override
    protected void onMissedCall(Context ctx, String number, Date start) {
        Intent intent = new Intent("miss-call");
        // The broadcast reaches only receivers registered with LocalBroadcastManager in this
        // process, and it carries no extras.
        LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);
    }

    @Override
    protected void onIncomingCallStarted(Context ctx, String number, Date start) {
        Log.d("tag", "phone number = " + number);
        // Explicitly starts Floating Window Service from the background
        Intent i = new Intent(ctx, FloatingWindowService.class);
        i.putExtra("incoming_number", number);
        ctx.startService(i);
    }
}
