package com.symelio.mypill.reminders;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.symelio.mypill.logic.ServiceManager;
import com.symelio.mypill.utils.Utils;

/**
 * This IntentService handles notification actions (triggered by the user) 
 * forwarded by the NotificationResponseReceiver.
 */
public class NotificationResponseService extends IntentService {
    private static final String TAG = "NotificationResponseService";
    
    public NotificationResponseService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    	Log.d(Utils.getLogTag(this), "Notification response service started!");
    	
    	// Services are initialised first, as in the receivers, since this may be the first app
    	// code running in the process.
    	ServiceManager.getInstance().initServices(this);
    	
    	String actionName = intent.getAction();
		// Must match the action set on the taken button in ReminderLogic.addActionButtons. Other
		// actions do nothing, but the wake lock below is still released.
		if ("com.symelio.mypill.pilltaken".equals(actionName)) {
			ReminderLogic reminderLogic = new ReminderLogic(this);
			reminderLogic.handleNotificationActionTouched();
		}

	    // Release the wake lock provided by the WakefulBroadcastReceiver.
	    NotificationResponseReceiver.completeWakefulIntent(intent);
    }
}
