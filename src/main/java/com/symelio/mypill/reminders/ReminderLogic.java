package com.symelio.mypill.reminders;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.symelio.commons.LocalVariableSettings;
import com.symelio.mypill.MainActivity;
import com.symelio.mypill.R;
import com.symelio.mypill.database.HistoryHelper;
import com.symelio.mypill.logic.ExtendedDayInfo;
import com.symelio.mypill.logic.PacksLogic;
import com.symelio.mypill.logic.TimeLogic;
import com.symelio.mypill.pack.PackActivity;
import com.symelio.mypill.settings.LocalVariable;
import com.symelio.mypill.settings.SettingsAttribute;
import com.symelio.mypill.utils.Utils;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public class ReminderLogic {

	private static final String TAG = "ReminderLogic";
	/**
	 * Returned by getNextAlarmTime when there is no next pill. Then nothing is scheduled.
	 */
	private static final long NO_REMINDER = -1L;
	/**
	 * A fixed id, so each new reminder replaces the previous notification instead of stacking.
	 */
	private static final int NOTIFICATION_PILL_ID = 1;
	
	private Context context = null;
	private AlarmManager alarmManager;
	private PendingIntent alarmIntent;
	private NotificationManager notificationManager;
	
	// Static members
	private static final Handler stopPlaybackHandler = new Handler();
	private static MediaPlayer mp = null;
	
	public ReminderLogic(Context context) {
		this.context = context;
		this.alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent alarmIntent = new Intent(context, AlarmReceiver.class);
		// Every instance builds an equal PendingIntent (same receiver, request code 0), so
		// cancelAlarm in one instance also cancels an alarm scheduled by another.
		this.alarmIntent = PendingIntent.getBroadcast(context, 0, alarmIntent, 0);
		this.notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/**
	 * This is called when the pending intent scheduled via AlarmManager
	 * is received (i.e. the alarm time has passed). Shows the notification and
	 * schedules the next reminder.
	 */
	public void handleIncomingAlarm(Intent intent) {
		Log.d(Utils.getLogTag(this), "Handling incoming alarm");
		
		PacksLogic packsLogic = createPacksLogic();
		
		showNotification(packsLogic);
		
		scheduleNextReminder(null);
	}
	
	/**
	 * This is called after a device boot or package update. If reminders are enabled and the
	 * stored next reminder time has already passed, the missed notification is shown now.
	 * The next reminder is always rescheduled afterwards.
	 */
	public void handleDeviceBootOrPackageUpdate() {
		Log.d(Utils.getLogTag(this), "Handling device boot or package update");
		
		try {
			if (SettingsAttribute.ReminderEnabled.getBoolean(context)) {
				long reminderTime = LocalVariableSettings.getLong(LocalVariable.NextReminderTime, context);
			
				long now = System.currentTimeMillis();
				// 0 is stored when reminders are disabled, so only a positive time in the past
				// counts as a missed reminder.
				if (reminderTime < now) {
					if (reminderTime > 0) {
						Log.d(Utils.getLogTag(this), "Reminder time = " + reminderTime + ", notification was missed so showing one now.");
						PacksLogic packsLogic = createPacksLogic();
						showNotification(packsLogic);
					} else {
						Log.d(Utils.getLogTag(this), "Reminder time = 0, not showing instant notifications (migration or first install).");
					}
				}
			}
		} catch (Exception e) {
			// Catching exceptions so we will never miss the chance to schedule the next reminder. 
			Log.e(Utils.getLogTag(this), "Unexpected error", e);
			// The finally block still runs after this return, so the next reminder is scheduled
			// even when the missed-notification check fails.
			return;
		} finally {
			// No custom settings used so just reschedule notifications based on time
			scheduleNextReminder(null);
		}
	}
	
	/**
	 * This is called whenever the app is open, to make sure all reminders are dismissed.
	 */
	public void handleAppOpen(PacksLogic packsLogic) {
		Log.v(Utils.getLogTag(this), "Handling app open");
		stopAlarmSoundPlayback();
		cancelAllNotifications();
		scheduleNextReminder(packsLogic);
	}
	
	/**
	 * The user has indicated with the notification button that they have taken their pill. 
	 * First we have to mark the pill to be taken, and then we have to schedule the next reminder.
	 */
	public void handleNotificationActionTouched() {
		try {
			stopAlarmSoundPlayback();
			cancelAllNotifications();
			
			PacksLogic packsLogic = createPacksLogic();
			
			ExtendedDayInfo pill = packsLogic.getTodayInfo();
			packsLogic.markTakenPill(pill);
			
			LocalVariableSettings.setBoolean(LocalVariable.MissedPillRemovedFlag, context, true);
			
			handlePillTaken(packsLogic);
			
			Log.d(Utils.getLogTag(this), "Pill " + pill.dayNumber + " [" + TimeLogic.dateFormatter.format(pill.date) + 
					      "] marked as taken!");
		} catch (Exception e) {
			Log.e(Utils.getLogTag(this), "Unexpected error while handling notification action", e);
		}
	}
	
	/**
	 * Reschedules the next reminder after a pill was taken.
	 * This is also called from the notification action button callback.
	 */
	public void handlePillTaken(PacksLogic packsLogic) {
		scheduleNextReminder(packsLogic);
	}
	
	/**
	 * The configuration change handler clears out any old schedule and schedules
	 * the next reminder again.
	 */
	public void handleConfigurationChange() {
		Log.d(Utils.getLogTag(this), "Handling configuration change");
		scheduleNextReminder(null);
	}

	/**
	 * Schedules the next alarm, if necessary. It always cancels the current alarm.
	 */
	private void scheduleNextReminder(PacksLogic packs) {
		// Cancelling first means no stale alarm stays pending when reminders are disabled, no next
		// pill exists, or the time lookup throws.
		cancelAlarm();

		if (SettingsAttribute.ReminderEnabled.getBoolean(context)) {
			PacksLogic packsLogic = packs == null ? createPacksLogic() : packs;
			
			try {
				long nextAlarmTime = getNextAlarmTime(packsLogic);
				if (nextAlarmTime != NO_REMINDER) {
					scheduleOneTimeAlarm(nextAlarmTime);
				}
			} catch (Exception e) {
				// This also catches the exception getNextAlarmTime throws when no future time is
				// found. In that case no alarm stays scheduled.
				Log.e(Utils.getLogTag(this), "Unexpected error while looking for next reminder time, not scheduling anything.", e);
			}
		} else {
			// Reminders are disabled, so the stored next reminder time is reset to 0.
			LocalVariableSettings.setLong(LocalVariable.NextReminderTime, context, 0);
		}
	}

	/**
	 * Finds the time for the next reminder (according to custom settings including snooze option).
	 * If a reminder already occurred today some special handling is necessary to find the to-be-missed
	 * reminder (otherwise we'd just get the same pill again and again).
	 * 
	 * @return The time of the next reminder or NO_REMINDER constant
	 */
	private long getNextAlarmTime(PacksLogic packsLogic) {
		long lastReminderForToday = TimeLogic.getReminderTime(context, null);
		long nextReminderTime;
		
		boolean snoozeEnabled = SettingsAttribute.SnoozeEnabled.getBoolean(context);
		int snoozeCount = SettingsAttribute.SnoozeCount.getInt(context);
		long snoozeInterval = SettingsAttribute.SnoozeInterval.getLong(context);
		
		if (snoozeEnabled) {
			// For the "missed reminder" logic we consider the last reminder to be the last snooze reminder
			for (int i=0; i<snoozeCount; i++) {
				lastReminderForToday += snoozeInterval;
			}
		}

		long now = System.currentTimeMillis();
		// Today's pill is still a candidate while today's last snooze has not passed.
		boolean includeToday = now < lastReminderForToday;
		
		Log.v(Utils.getLogTag(this), "Calculated lastReminderForToday = " + TimeLogic.datetimeFormatter.format(new Date(lastReminderForToday)) + 
				", includeToday = " + includeToday);
		
		ExtendedDayInfo nextPill = packsLogic.getNextPillToBeReminded(includeToday);
		
		if (nextPill != null) {
			nextReminderTime = TimeLogic.getReminderTime(context, nextPill.date);
			
			// Correction needed in case current time is between alarmTime and alarmTime + maxSnooze * snoozeInterval
			if (nextReminderTime < now && snoozeEnabled) { // If next reminder time is in the past find when the next snooze occurs (if snooze enabled)
				// Steps forward at most snoozeCount intervals. With 9:00, a 10-minute interval, 3
				// snoozes and now 9:15, the steps are 9:10, then 9:20, and 9:20 is used.
				for (int i=0; i<snoozeCount; i++) {
					if (nextReminderTime < now) {
						nextReminderTime += snoozeInterval;
					} else {
						break;
					}
				}
			}
			
			Log.d(Utils.getLogTag(this), "Calculated nextReminderTime = " + 
					   TimeLogic.datetimeFormatter.format(new Date(nextReminderTime)) + ", for pill " + nextPill.packIndex);
			
			// Also reached when snooze is disabled or all snoozes have passed, for example 9:40 in
			// the example above.
			if (nextReminderTime <= now) { // nextReminderTime can't be in the past! If this happens throw exception.
				throw new RuntimeException("Couldn't find reminder time for pill " + nextPill.packIndex);
			}
		} else {
			nextReminderTime = NO_REMINDER;
		}
		
		return nextReminderTime;
	}

	private PacksLogic createPacksLogic() {
		HistoryHelper historyHelper = new HistoryHelper(context);

		int numberOfPages = SettingsAttribute.PackPages.getInt(context);

		PacksLogic packsLogic = PacksLogic.createInstance(context, historyHelper, numberOfPages, false);
		packsLogic.updatePacks(); // To ensure the logic model reflects current time
		return packsLogic;
	}
	
	/**
	 *  Returns the appropriate open app class (based on whether a password is needed) 
	 */
	public static Class<?> getOpenAppClass(Context context) {
		// A non-empty password setting opens MainActivity, otherwise PackActivity is opened.
		boolean isPwdActivated = SettingsAttribute.Password.getString(context).length() > 0;
		return isPwdActivated ? MainActivity.class : PackActivity.class;
	}
	
	@TargetApi(Build.VERSION_CODES.KITKAT)
	private void scheduleOneTimeAlarm(long alarmTime) {
		// The time is stored so handleDeviceBootOrPackageUpdate can tell whether this reminder was
		// missed while the alarm was lost.
		LocalVariableSettings.setLong(LocalVariable.NextReminderTime, context, alarmTime);
		LocalVariableSettings.setLong(LocalVariable.LastScheduleTime, context, System.currentTimeMillis());
		
		// For Android 4.4+ use the setExact() API and for older ones use set()
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			// From KitKat on, set() may be deferred and batched by the system, so setExact keeps
			// the reminder on time.
			alarmManager.setExact(AlarmManager.RTC_WAKEUP, alarmTime, alarmIntent);
		} else {
			alarmManager.set(AlarmManager.RTC_WAKEUP, alarmTime, alarmIntent);
		}
	}

	/**
	 * Cancels the currently scheduled reminder
	 */
	private void cancelAlarm() {
		alarmManager.cancel(alarmIntent);
	}
	
	/**
	 * Shows a notification, according to user settings (such as notification sound, led, 
	 * show/hide buttons and choose open app destination).
	 */
	public void showNotification(PacksLogic packsLogic) {
		try {
			int smallIconId = R.drawable.ic_launcher;
			
			NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context)
					.setSmallIcon(smallIconId)
					.setOnlyAlertOnce(false)
					.setAutoCancel(true);
	
			// Notification title is the same as app name
			notificationBuilder.setContentTitle(context.getResources().getString(R.string.app_name));
			
			// Notification LED settings
			if (SettingsAttribute.LedEnabled.getBoolean(context)) {
				int argb = SettingsAttribute.LedColor.getInt(context);
				// The LED is on for 200 ms and off for 800 ms.
				notificationBuilder.setLights(argb, 200, 800);
			}
			
			// Vibration pattern (alternating wait and vibrate durations in ms)
			notificationBuilder.setVibrate(new long[] { 0, 50, 100, 50, 100, 50 });
			
 			// Notification text message
			String reminderMessage = SettingsAttribute.ReminderMessage.getString(context);
			notificationBuilder.setContentText(reminderMessage);
			
			Uri alarmSound = getAlarmSoundUri();
			if (alarmSound != null) {
				// The notification only gets the sound URI when local playback failed, so the
				// sound never plays twice.
				boolean playResult = playNotificationSound(alarmSound);
				if (playResult == false) {
					notificationBuilder.setSound(alarmSound);
				}
			}

			setMaxPriority(notificationBuilder);

			Class<?> openAppClass = getOpenAppClass(context);
			
			Intent resultIntent = new Intent(context, openAppClass);
			addNotificationContentIntent(notificationBuilder, resultIntent, openAppClass);
			
			boolean addNotificationButtons = SettingsAttribute.NotificationButtons.getBoolean(context);
			if (addNotificationButtons) {
				// The button label depends on today's pill, so packsLogic must already reflect the
				// current time.
				int takenButtonText = packsLogic.getTakenButtonText(packsLogic.getTodayInfo());
				addActionButtons(notificationBuilder, openAppClass, takenButtonText);
			}
			
			// Provides notification
			notificationManager.notify(NOTIFICATION_PILL_ID, notificationBuilder.build());

			logReminder("OK");

		} catch (Resources.NotFoundException e) {
			// In case a resource was not found
			Log.e(Utils.getLogTag(this), "Unexpected error while trying to show notification!", e);
			logReminder(e.getMessage());
		}
	}
	
	/**
	 * Store a log entry to track when reminders are sent. Once more than 30 entries are stored,
	 * the history is replaced by the new entry alone.
	 */
	private void logReminder(String logEntry) {
		// This tries to log the reminder -- if there is a problem it's best to continue anyway!
		try {
			logEntry = System.currentTimeMillis() + " " + logEntry;
			Set<String> reminderHistory = LocalVariableSettings.getStringSet(LocalVariable.RemindersHistory, context);
			
			// At most 31 entries are kept. When a 32nd would be added, the set is replaced by the
			// new entry alone.
			if (reminderHistory != null && reminderHistory.size() > 30) {
				// Overwrite old entries
				reminderHistory = new HashSet<String>();
				reminderHistory.add(logEntry);
				LocalVariableSettings.setStringSet(LocalVariable.RemindersHistory, context, reminderHistory);
			} else {
				LocalVariableSettings.addToStringSet(LocalVariable.RemindersHistory, context, logEntry);
			}
			
		} catch (Exception e) {
			Log.e(Utils.getLogTag(this), "Unexpected error while logging reminder", e);
		}
	}

	private Uri getAlarmSoundUri() {
		Uri alarmSound;
		String alarmSoundUrl = SettingsAttribute.AlarmSoundUrl.getString(context);
		
		// A null setting means the default alarm sound, while an empty string means no sound at
		// all.
		if (alarmSoundUrl == null) {
			alarmSound = Utils.getDefaultAlarmSoundUri();
		} else if (alarmSoundUrl.length() > 0) {
			alarmSound = Uri.parse(alarmSoundUrl);
		} else {
			alarmSound = null;
		}
		
		Log.d(Utils.getLogTag(this), "Alarm sound URI = " + alarmSound + ", URL = " + alarmSoundUrl);
		
		return alarmSound;
	}
	
	private PendingIntent createOpenAppPendingIntent(Class<?> openAppClass) {
		
		Intent openAppIntent = new Intent(context, openAppClass);
		openAppIntent.setAction("com.symelio.mypill.viewpack");
		openAppIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
        		              |Intent.FLAG_ACTIVITY_SINGLE_TOP 
        		              |Intent.FLAG_ACTIVITY_NEW_TASK);

		// Request code 4 keeps this PendingIntent distinct from the content intent (0) and the
		// taken button (5), so FLAG_UPDATE_CURRENT does not overwrite those.
		return PendingIntent.getActivity(context, 4, openAppIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	}
	
	/**
	 * Adds the notification buttons - the taken button (unless the trial expired), which triggers
	 * the pill taken action, and the view button, which opens the app.
	 */
	private void addActionButtons(NotificationCompat.Builder notificationBuilder, Class<?> openAppClass, int takenButtonText) {
		
		boolean showTrialExpired = LocalVariableSettings.getBoolean(LocalVariable.ShowTrialExpired, context);
		// The taken button is left out while ShowTrialExpired is set, but the view button is
		// always added.
		if (false == showTrialExpired) {
			// Pill taken button
			Intent updateAppIntent = new Intent(context, NotificationResponseReceiver.class);
			updateAppIntent.setAction("com.symelio.mypill.pilltaken");
			PendingIntent pendingUpdateAppIntent = PendingIntent.getBroadcast(context, 5, updateAppIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			notificationBuilder.addAction(R.drawable.notification_action_pilltaken, context.getString(takenButtonText), pendingUpdateAppIntent);
		}
			
		PendingIntent pendingOpenAppIntent = createOpenAppPendingIntent(openAppClass);
		notificationBuilder.addAction(R.drawable.notification_action_view, context.getString(R.string.view_pack), pendingOpenAppIntent);
	}
	
	/**
	 * Plays the notification sound with a MediaPlayer on the alarm stream. If ignoring silent mode
	 * is enabled, the volume is raised to at least half of the maximum alarm volume. The return value
	 * indicates if the sound was handled here (true) or if the notification itself should be
	 * provided with the sound URI because playback failed (false).
	 */
	private boolean playNotificationSound(Uri alarmSound) {
		boolean playedSound;
		
		try {
			AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
			
			// Set volume according to user settings
			int volume = audioManager.getStreamVolume(AudioManager.STREAM_SYSTEM);
			boolean ignoreSilent = SettingsAttribute.AlarmSoundIgnoreSilent.getBoolean(context);
			if (ignoreSilent) {
				// Integer division, so a maximum of 7 gives 3.
				int midVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM)/2;
				Log.d(Utils.getLogTag(this), "Max volume / 2 = " + midVolume + ", current volume = " + volume);
				volume = Math.max(volume, midVolume); // volume = midVolume if current volume is lower than that
			}
			Log.d(Utils.getLogTag(this), "Alarm volume = " + volume);
			
			// At volume 0 nothing plays, yet true is still returned, so the notification stays
			// silent as well.
			if (volume > 0) {
				audioManager.setStreamVolume(AudioManager.STREAM_ALARM, volume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
				
				// Stop any previously playing media before starting the new one
				ReminderLogic.stopAlarmSoundPlayback();
				
				// Uses a MediaPlayer to play the sound
				ReminderLogic.mp = new MediaPlayer();
				mp.setAudioStreamType(AudioManager.STREAM_ALARM);
				
				try {
					mp.setDataSource(context, alarmSound);
				} catch (Exception e) {
					Log.e(Utils.getLogTag(this), "Problem with alarm sound URI " + alarmSound, e);
					// Falls back to the default alarm ringtone. If that also fails, the outer
					// catch returns false and the notification receives the original URI, since
					// this reassignment is local.
					alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
					mp.setDataSource(context, alarmSound);
				}
				
				mp.setWakeMode(context, PowerManager.PARTIAL_WAKE_LOCK); // Lesser battery drain
				mp.setScreenOnWhilePlaying(true);
				mp.setLooping(false);
				mp.prepare();
				mp.start();
				
				// Without this flag the sound plays once to its end. With it, playback is cut
				// after AlarmSoundDuration ms.
				if (LocalVariableSettings.getBoolean(LocalVariable.StopAlarmSoundFlag, context)) {
					long alarmSoundDuration = SettingsAttribute.AlarmSoundDuration.getLong(context);
					Log.d(Utils.getLogTag(this), "Started playback of media, playback duration is " + alarmSoundDuration + " ms");
					
					stopPlaybackHandler.postDelayed(new Runnable() {
					        @Override
					        public void run() {
								Log.d(Utils.getLogTag(this), "Stop playback runnable executing");
					        	stopAlarmSoundPlayback();
					        }
					}, alarmSoundDuration);
				}
			}
			
			// We play the sound so the notification should play no sound
			playedSound = true;
		} catch (Exception e) {
			Log.e(Utils.getLogTag(this), "Unexpected error while playing notification sound", e);
			
			// Let the notification play the sound instead
			playedSound = false;
		}
		
		return playedSound;
	}

	private static void stopAlarmSoundPlayback() {
		// We are using a static MediaPlayer to keep the media alive with the Stop handler,
		//   so it should be "logically singleton".
		try {
			// A player that is playing or has played to its end is stopped, released and cleared.
			if (mp != null) {
				Log.d(Utils.getLogTag(ReminderLogic.class), "Stopping playback of media.");
				mp.stop();
				mp.release();
				mp = null;
			}
		} catch (Exception e) {
			Log.e(Utils.getLogTag(ReminderLogic.class), "Unexpected error", e);
		}
	}

	/**
	 * Sets the maximum notification priority on Android 4.1 (API 16) and newer.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void setMaxPriority(NotificationCompat.Builder notificationBuilder) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			notificationBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
		}
	}

	/**
	 * Sets the content intent of the notification. On Android 4.1 (API 16) and newer a TaskStackBuilder
	 * is used, which adds the parent stack of the activity to open to the back stack, followed by the
	 * intent itself. On older versions the activity is simply opened.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void addNotificationContentIntent(NotificationCompat.Builder notificationBuilder, Intent resultIntent, Class<?> openAppClass) {
		
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {  
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
    
            // Adds the back stack
    		stackBuilder.addParentStack(openAppClass);
            
            // Add the intent into the task stack
            stackBuilder.addNextIntent(resultIntent);
            PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
            notificationBuilder.setContentIntent(resultPendingIntent);
        } else { // Older versions than JellyBean (API 16), simply get an activity
        	PendingIntent contentIntent = PendingIntent.getActivity(context, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        	notificationBuilder.setContentIntent(contentIntent);
        }
	}

	private void cancelAllNotifications() {
		// This removes every notification of the app, not only NOTIFICATION_PILL_ID.
		notificationManager.cancelAll();
	}
}
