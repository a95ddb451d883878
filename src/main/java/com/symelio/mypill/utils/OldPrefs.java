/*
 * Reads the settings kept in the "myPillPreferences" shared preferences and copies them into
 * SettingsAttribute and LocalVariableSettings. getSettings builds a SettingsHolder, filling
 * defaults for missing keys, and returns null when the pack first pill key is absent. wasMigrated
 * checks the same key. migrateToContentProvider writes every field and finally clears the
 * first-run flag. Errors are logged rather than thrown to the caller.
 */
package com.symelio.mypill.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.util.Log;

import com.symelio.commons.LocalVariableSettings;
import com.symelio.mypill.R;
import com.symelio.mypill.settings.LocalVariable;
import com.symelio.mypill.settings.SettingsAttribute;

import java.util.Date;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;

/**
 * Old preferences as persisted in earlier versions.
 * 
 *
 */
public class OldPrefs {

	private static final String TAG = "Prefs";
	
	public static final String 	PREF_FILE 				= "myPillPreferences";
	public static final String 	PACK_FIRST_PILL 		= "packFirstPillValue";
	public static final String	ACTIVE_DAYS				= "activeDaysValue";
	public static final String	BREAK_DAYS				= "breakDaysValue";
	public static final String	CONTRACEPTIVE			= "contraceptiveValue";
	public static final String 	PLACEBO					= "placebo";
	public static final String 	PASSWORD				= "password";
	public static final String 	REMINDER				= "reminder";
	public static final String 	REMINDER_TIME			= "reminderTimeValue";
	public static final String	MANUAL_POP				= "manualPopValue";
	public static final String	MESSAGE					= "messageValue";
	public static final String	SNOOZE					= "snooze";
	public static final String 	FIRST_RUN 				= "firstRun";
	public static final String 	START_DATE 				= "startDateValue";
    public static final String 	ALARMD_SOUND_TITLE 		= "alarmSoundValue";
    public static final String 	ALARMD_SOUND_URI 		= "alarmSoundURI";
    public static final String  APP_EXTENDED			= "appExtended";
    
    // Internal stuff
    public static final String NOTIFICATION_INTERVAL 	= "notificationInterval";
    public static final String NOTIFICATION_DATE 		= "notificationDate";
    public static final String NUM_SNOOZE 				= "numSnoozes";
    public static final String SNOOZE_INTERVAL 			= "snoozeInterval";
    public static final String NOTIFICATION_COUNTER 	= "notificationCounter";
    public static final String NOTIFICATION_DAILY_INTERVAL 	= "notificationDailyInterval";
    
	private static class SettingsHolder {
		public LocalDate packFirstPill;
		public int activeDays;
		public int breakDays;
		public String contraceptive;
		public boolean placebo;
		public String password;
		public boolean reminder;
		public String reminderTime;
		public String alarmTitle;
		public String alarmUri;
		public boolean manualPopup;
		public String message;
		public boolean snooze;
		public int snoozeCount;
		public int snoozeInterval;
		public boolean isAppExtended;
		public boolean isFirstRun;
		
		@Override
		public String toString() {
			return "SettingsHolder [packFirstPill=" + packFirstPill
					+ ", activeDays=" + activeDays + ", breakDays="
					+ breakDays + ", contraceptive=" + contraceptive
					+ ", placebo=" + placebo + ", password=" + password
					+ ", reminder=" + reminder + ", reminderTime="
					+ reminderTime + ", alarmTitle=" + alarmTitle
					+ ", alarmUri=" + alarmUri
					+ ", manualPopup=" + manualPopup + ", message=" + message
					+ ", snooze=" + snooze + ", snoozeCount=" + snoozeCount 
					+ ", snoozeInterval" + snoozeInterval + ", isAppExtended=" 
					+ isAppExtended + ", isFirstRun=" + isFirstRun + "]";
		}		
	}
	
	private static SettingsHolder getSettings(Context context) {
		SettingsHolder settings = new SettingsHolder();
		
		// See if we have at least one setting set. If not, we're not configured...
		SharedPreferences prefs = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
		
		String pfpStr = prefs.getString(PACK_FIRST_PILL, null);
		
		// Without a pack first pill date, the whole file is treated as unconfigured, even if other
		// keys exist.
		if (pfpStr == null) {
			settings = null;
		}
		else {
			// A malformed date string makes LocalDate throw here. The outer catch in
			// migrateToContentProvider then logs it, and nothing is migrated.
			settings.packFirstPill = new LocalDate(pfpStr);
			// Missing cycle lengths default to 21 active days and 7 break days.
			settings.activeDays	= prefs.getInt(ACTIVE_DAYS, 21);
			settings.breakDays	= prefs.getInt(BREAK_DAYS, 7);
			settings.contraceptive = prefs.getString(CONTRACEPTIVE, "");	
			settings.placebo = prefs.getBoolean(PLACEBO, false);
			settings.password = prefs.getString(PASSWORD, "");
			settings.reminder = prefs.getBoolean(REMINDER, true);
			settings.reminderTime = prefs.getString(REMINDER_TIME, "10:00 AM");
			
			// Without a default notification ringtone, alarmUri is the stored URI or null.
			Uri defaultRingtoneUri = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION);
	        if (defaultRingtoneUri != null) {
	        	settings.alarmUri = prefs.getString(ALARMD_SOUND_URI, defaultRingtoneUri.toString());
	        } else {
	        	settings.alarmUri = prefs.getString(ALARMD_SOUND_URI, null);
	        }
	        
	        Ringtone ringtone = RingtoneManager.getRingtone(context, defaultRingtoneUri);
	        if (ringtone != null) {
	        	// Stored title if present, otherwise the default ringtone's title. If no ringtone
	        	// is found, it is the stored title or null.
	        	settings.alarmTitle = prefs.getString(ALARMD_SOUND_TITLE, ringtone.getTitle(context));
	        } else {
	        	settings.alarmTitle = prefs.getString(ALARMD_SOUND_TITLE, null);
	        }
	        
	        settings.manualPopup = prefs.getBoolean(MANUAL_POP, false);
	        settings.message = prefs.getString(MESSAGE, context.getResources().getString(R.string.Takeapill));
	        settings.snoozeCount = prefs.getInt(NUM_SNOOZE, 6);
	        // The default snooze interval is 30 minutes, which is 1,800,000 ms.
	        settings.snoozeInterval = prefs.getInt(SNOOZE_INTERVAL, 30 * 60 * 1000);
	        settings.snooze = prefs.getBoolean(SNOOZE, false);
	        settings.isAppExtended = prefs.getBoolean(APP_EXTENDED, false);
		}
		
		return settings;
	}
	
	/**
	 * Checks and returns if settings from older version were migrated into the new settings store.
	 * @param context
	 * @return True if the settings were migrated.
	 */
	public static boolean wasMigrated(Context context) {
		// Tests only whether the key is present. It does not parse the value, so a malformed date
		// still returns true.
		SharedPreferences prefs = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
		
		String pfpStr = prefs.getString(PACK_FIRST_PILL, null);
		
		return pfpStr != null;
	}
	
	/**
	 * Migrate old settings to the content provider backed settings.
	 * 
	 * @param context
	 */
	public static void migrateToContentProvider(Context context) {
		SettingsHolder old = null;
		
		try {
			old = OldPrefs.getSettings(context); 
			// A null result means nothing is written, and the first-run flag is left unchanged.
			if (old == null ) {
				// Not configured...
				return;
			}
			
			DateTime alarmTime = null;
			// A bad reminder time is only logged, so the rest still migrates. ReminderTime has no
			// value yet (the first-run defaults are skipped for migrated users), so the old
			// default time is used instead.
			try {
				alarmTime = Utils.parseOldDateTime(old.reminderTime);
			} catch (Exception ex) {
				Log.e(Utils.getLogTag(OldPrefs.class), "Unexpected error while parsing reminder time: " + old.reminderTime, ex);
				// The fallback parse sits outside the inner catch. If it threw too, the outer
				// catch would abort the whole migration.
				alarmTime = Utils.parseOldDateTime("10:00 AM");
			}
						
			// Date conversion errors are caught inside migrateLocalDate, so a bad pack date does
			// not stop the writes that follow.
			migrateLocalDate(context, old.packFirstPill, SettingsAttribute.PackFirstDay);
			SettingsAttribute.ActiveDays.setInt(context, old.activeDays);
			SettingsAttribute.BreakDays.setInt(context, old.breakDays);
			SettingsAttribute.Contraception.setString(context, old.contraceptive);
			SettingsAttribute.HasPlacebo.setBoolean(context, old.placebo);
			SettingsAttribute.Password.setString(context, old.password);
			SettingsAttribute.ReminderEnabled.setBoolean(context, old.reminder);
			
			if (alarmTime != null) {
				SettingsAttribute.ReminderTime.setLong(context, alarmTime.getMillis());
			}
			
			SettingsAttribute.AlarmSoundUrl.setString(context, old.alarmUri);
			SettingsAttribute.AlarmSoundTitle.setString(context, old.alarmTitle);
			
			SettingsAttribute.ReminderMessage.setString(context, old.message);
			SettingsAttribute.SnoozeCount.setInt(context, old.snoozeCount);
			// The int millisecond interval is widened to long for storage.
			SettingsAttribute.SnoozeInterval.setLong(context, old.snoozeInterval);
			SettingsAttribute.SnoozeEnabled.setBoolean(context, old.snooze);
			
			LocalVariableSettings.setBoolean(LocalVariable.Extended, context, old.isAppExtended);
			// This runs last, so the first-run flag is cleared only if every earlier write
			// completed without throwing.
			LocalVariableSettings.setBoolean(LocalVariable.FirstRunFlag, context, false);
		}
		catch (Exception ex) {
			// A failure partway through leaves the earlier attributes written and the later ones
			// unset.
			Log.e(Utils.getLogTag(OldPrefs.class), "Unexpected error while migrating old prefs to new settings format", ex);
		}		
	}
	
	private static void migrateLocalDate(Context context, LocalDate ld, SettingsAttribute attribute) {
		try {
			// The date becomes midnight at the start of that day in the default time zone.
			Date packFirstPill = ld.toDateTimeAtStartOfDay().toDate();
			attribute.setDate(context, packFirstPill);
		}
		catch (Exception ex) {
			Log.e(Utils.getLogTag(OldPrefs.class), "Unexpected error converting " + attribute + " LocalDate to Date", ex);
		}
	}
}
