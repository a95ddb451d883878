package com.symelio.mypill.reminders;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * This BroadcastReceiver is responsible for receiving notification actions 
 * (triggered by the user) and forwarding them to the 
 * NotificationResponseService. 
 */
public class NotificationResponseReceiver extends WakefulBroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Only the action is copied, not the extras, because NotificationResponseService decides
        // what to do from the action alone.
        Intent serviceIntent = new Intent(context, NotificationResponseService.class);
        serviceIntent.setAction(intent.getAction());
        // The wake lock taken here is held until the service calls completeWakefulIntent.
        startWakefulService(context, serviceIntent);
    }
}
