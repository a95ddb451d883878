/*
 * Runnable that, when run, completes the given intent's wakeful handling through AlarmReceiver, so
 * this can be delayed.
 */
package com.symelio.mypill.reminders;

import android.content.Intent;

public class NotificationWakeDelay implements Runnable {
	private Intent intent;
	
	public NotificationWakeDelay (Intent intent) {
		this.intent = intent;
	}
	
	@Override
	public void run() {
		AlarmReceiver.completeWakefulIntent(intent);
	}
}
