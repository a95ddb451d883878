/*
 * On a broadcast, initialises the shared services, then lets ReminderLogic show a missed reminder
 * and reschedule the next alarm.
 */
package com.symelio.mypill.reminders;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.symelio.mypill.logic.ServiceManager;
import com.bravomex.Utils;

public class BootReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d(Utils.getLogTag(this), "myPill received " + intent.getAction() + " intent, rescheduling notifications.");
		
		// Done before ReminderLogic is built, as in the other reminder entry points.
		ServiceManager.getInstance().initServices(context);
		
		ReminderLogic remindersManager = new ReminderLogic(context);
		remindersManager.handleDeviceBootOrPackageUpdate();
	}

}
