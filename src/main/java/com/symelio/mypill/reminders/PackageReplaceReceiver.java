/*
 * Like BootReceiver, readies services and reschedules reminders on a broadcast, but only after the
 * first-run flag has been cleared; otherwise only the service setup happens.
 */
package com.symelio.mypill.reminders;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.symelio.commons.LocalVariableSettings;
import com.symelio.mypill.logic.ServiceManager;
import com.symelio.mypill.settings.LocalVariable;
import com.bravomex.Utils;

public class PackageReplaceReceiver extends BroadcastReceiver {

	private static final String TAG = "BootReceiver";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d(Utils.getLogTag(this), "myPill received " + intent.getAction() + " intent, rescheduling notifications.");
		
		ServiceManager.getInstance().initServices(context);
		
		// While the first-run flag is true, ReminderLogic is skipped entirely, so any existing
		// alarm and stored reminder time stay untouched.
		if (!LocalVariableSettings.getBoolean(LocalVariable.FirstRunFlag, context)) {
			ReminderLogic remindersManager = new ReminderLogic(context);
			remindersManager.handleDeviceBootOrPackageUpdate();
		}
	}

}
