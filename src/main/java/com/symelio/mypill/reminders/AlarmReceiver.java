package com.symelio.mypill.reminders;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

import com.symelio.mypill.logic.ServiceManager;
import com.symelio.mypill.utils.Utils;

/**
 * Receives the reminder alarm scheduled by ReminderLogic, which shows the notification and
 * schedules the next reminder. The wake lock is taken the way NotificationResponseReceiver takes
 * it, through a service intent for NotificationResponseService. That intent carries no action, so
 * the service only releases the lock once it has run; NotificationWakeDelay releases it after
 * WAKE_DELAY_MILLIS if it is still held.
 */
public class AlarmReceiver extends WakefulBroadcastReceiver {

	/**
	 * At most this long the device is kept awake after the alarm. The support library drops the
	 * lock after 60 seconds in any case.
	 */
	private static final long WAKE_DELAY_MILLIS = 30 * 1000;

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d(Utils.getLogTag(this), "myPill received reminder alarm.");

		// As in the other receivers, the alarm may be the first app code to run in the process.
		ServiceManager.getInstance().initServices(context);

		Intent serviceIntent = new Intent(context, NotificationResponseService.class);
		startWakefulService(context, serviceIntent);

		ReminderLogic reminderLogic = new ReminderLogic(context);
		reminderLogic.handleIncomingAlarm(intent);

		new Handler(context.getMainLooper()).postDelayed(new NotificationWakeDelay(serviceIntent), WAKE_DELAY_MILLIS);
	}
}
