/*
 * Checks under Robolectric what the app does on its first start when it finds data from its old
 * version: old shared preferences become settings, the old events database becomes history.sqlite,
 * and the install referrer broadcast is handled. Each test first seeds the old data and then calls
 * AppHost.start(), so the start finds that data. It then reads the results back through
 * SettingsAttribute, LocalVariableSettings and HistoryHelper. The pack screen is opened afterwards
 * to check the notice shown after a migration, or only that it opens without throwing.
 */
package com.symelio.mypill.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.symelio.commons.LocalVariableSettings;
import com.symelio.mypill.AppHost;
import com.symelio.mypill.R;
import com.symelio.mypill.dao.HistoryEventType;
import com.symelio.mypill.database.HistoryHelper;
import com.symelio.mypill.database.HistoryRecord;
import com.symelio.mypill.pack.PackActivity;
import com.symelio.mypill.settings.LocalVariable;
import com.symelio.mypill.settings.SettingsActivity;
import com.symelio.mypill.settings.SettingsAttribute;

import org.joda.time.DateTime;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.Calendar;
import java.util.List;

/** The first start after an update from an old version, and the install referrer. */
@RunWith(RobolectricTestRunner.class)
public class MigrationTest {

	/**
	 * The Robolectric application, fetched again before each test and used for preferences,
	 * database paths and started-activity checks.
	 */
	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
	}

	/**
	 * Turns stored epoch millis into a Calendar in the default time zone, so a migrated timestamp
	 * can be checked by its local fields such as day and hour.
	 */
	private static Calendar local(long millis) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(millis);
		return cal;
	}

	/** The shared preferences file the old version kept its setup in. */
	private void writeOldPrefs(String packFirstPill, String reminderTime) {
		// Uses the old key names. Most values differ from the first-run defaults (24 active days
		// against the default 21 seen in the last test), so a migrated value can be told from a
		// default one.
		app.getSharedPreferences("myPillPreferences", 0).edit()
				.putString("packFirstPillValue", packFirstPill)
				.putInt("activeDaysValue", 24)
				.putInt("breakDaysValue", 4)
				.putBoolean("placebo", true)
				.putString("password", "1234")
				.putBoolean("reminder", false)
				.putString("reminderTimeValue", reminderTime)
				.putString("messageValue", "Vitamins")
				.putBoolean("snooze", true)
				.putInt("numSnoozes", 2)
				.putInt("snoozeInterval", 900000)
				.putBoolean("appExtended", true)
				.commit();
	}

	@Test
	public void oldPreferencesMoveIntoTheSettingsAndThePackScreenOffersToShowThem() throws Exception {
		// The reminder time is in the old 12-hour form; "9:30 PM" is expected back as 21:30.
		writeOldPrefs("2014-05-01", "9:30 PM");
		AppHost.start();

		// The old date string becomes millis at local midnight of that day, which is why hour 0 is
		// asserted.
		Calendar first = local(SettingsAttribute.PackFirstDay.getLong(app));
		assertEquals(2014, first.get(Calendar.YEAR));
		assertEquals(Calendar.MAY, first.get(Calendar.MONTH));
		assertEquals(1, first.get(Calendar.DAY_OF_MONTH));
		assertEquals(0, first.get(Calendar.HOUR_OF_DAY));
		Calendar reminder = local(SettingsAttribute.ReminderTime.getLong(app));
		assertEquals(21, reminder.get(Calendar.HOUR_OF_DAY));
		assertEquals(30, reminder.get(Calendar.MINUTE));
		// The casts make assertEquals compare numbers rather than boxed objects.
		assertEquals(24, (int) SettingsAttribute.ActiveDays.getInt(app));
		assertEquals(4, (int) SettingsAttribute.BreakDays.getInt(app));
		assertTrue(SettingsAttribute.HasPlacebo.getBoolean(app));
		assertEquals("1234", SettingsAttribute.Password.getString(app));
		assertFalse(SettingsAttribute.ReminderEnabled.getBoolean(app));
		assertEquals("Vitamins", SettingsAttribute.ReminderMessage.getString(app));
		assertTrue(SettingsAttribute.SnoozeEnabled.getBoolean(app));
		assertEquals(2, (int) SettingsAttribute.SnoozeCount.getInt(app));
		assertEquals(900000L, (long) SettingsAttribute.SnoozeInterval.getLong(app));
		// The old appExtended flag lands in a local variable, not in a SettingsAttribute.
		assertTrue(LocalVariableSettings.getBoolean(LocalVariable.Extended, app));

		Robolectric.buildActivity(PackActivity.class).setup();
		// Idling the main looper runs the work the activity posted, so the migration notice exists
		// before it is looked up.
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.migration_notice_title), shadowOf(notice).getTitle().toString());
		// The positive button is expected to open the settings screen, which the shadow
		// application records as the next started activity.
		notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void theOldHistoryDatabaseIsRenamedAndMigratedSkippingTakenBreakAndUnknownRows() throws Exception {
		File oldFile = app.getDatabasePath("PillEventsDatabase");
		// The database directory may not exist yet in a fresh test environment, so it is created
		// before opening the file.
		oldFile.getParentFile().mkdirs();
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(oldFile, null);
		old.execSQL("CREATE TABLE PillEventsTable (_id INTEGER PRIMARY KEY AUTOINCREMENT, text TEXT, date TEXT, event TEXT)");
		// Seven old rows with date, event and optional text; only four are expected to survive the
		// migration.
		String[][] rows = { { "2014-05-01", "SELFNOTE", "first pack" }, { "2014-05-01", "TAKEN", null },
				{ "2014-05-02", "SPOTTING", null }, { "2014-05-03", "MISSED_PILL", null }, { "2014-05-22", "BREAK", null },
				{ "2014-05-23", "HEADACHE", null }, { "2014-05-29", "STARTED_NEW_PACK", null } };
		for (String[] row : rows) {
			ContentValues values = new ContentValues();
			values.put("date", row[0]);
			values.put("event", row[1]);
			values.put("text", row[2]);
			old.insert("PillEventsTable", null, values);
		}
		// Version 3 marks the old schema; the migrated file is expected to report version 4.
		old.setVersion(3);
		old.close();

		AppHost.start();

		// The old file must be gone after the start, not left beside the new one.
		assertFalse(oldFile.exists());
		SQLiteDatabase history = SQLiteDatabase.openDatabase(app.getDatabasePath("history.sqlite").getPath(), null, SQLiteDatabase.OPEN_READONLY);
		assertEquals(4, history.getVersion());
		history.close();
		List<HistoryRecord> events = new HistoryHelper(app).getAllEvents();
		assertEquals(4, events.size());
		Calendar may1 = Calendar.getInstance();
		// clear() zeroes every field, so the set date is local midnight, the same key the migrated
		// rows are looked up by.
		may1.clear();
		may1.set(2014, Calendar.MAY, 1);
		List<HistoryRecord> day = new HistoryHelper(app).getEvents(may1.getTime());
		// May 1 held a note and a TAKEN row; only the note is expected, with its text kept.
		assertEquals(1, day.size());
		assertEquals(HistoryEventType.Note, day.get(0).event);
		assertEquals("first pack", day.get(0).text);
		// Reusing the Calendar for the 29th checks that the last old row maps to StartedNewPack.
		may1.set(Calendar.DAY_OF_MONTH, 29);
		assertEquals(HistoryEventType.StartedNewPack, new HistoryHelper(app).getEvents(may1.getTime()).get(0).event);
	}

	@Test
	public void theInstallReferrerReachesTheTrackerWithoutFailing() throws Exception {
		AppHost.start();
		Intent referrer = new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName())
				.putExtra("referrer", "utm_source=test&utm_medium=banner");
		// Exactly one manifest receiver must match the referrer intent, or the broadcast would
		// reach nothing and the log check below would pass for the wrong reason.
		assertEquals(1, app.getPackageManager().queryBroadcastReceivers(referrer, 0).size());
		app.sendBroadcast(referrer);
		shadowOf(Looper.getMainLooper()).idle();
		// An empty log under the receiver's tag is taken to mean it handled the referrer without
		// an error.
		assertTrue(ShadowLog.getLogsForTag(com.bravomex.Utils.getLogTag(ReferrerReceiver.class)).isEmpty());
	}

	@Test
	public void oldTimesParseAndABadOneFallsBackToTheOldDefaultWhileTheRestMigrates() throws Exception {
		DateTime morning = Utils.parseOldDateTime("10:00 AM");
		assertEquals(10, morning.getHourOfDay());
		assertEquals(0, morning.getMinuteOfHour());
		// The two edges of the 12-hour clock: 12 AM is hour 0 and 12 PM is hour 12.
		assertEquals(0, Utils.parseOldDateTime("12:15 AM").getHourOfDay());
		assertEquals(12, Utils.parseOldDateTime("12:45 PM").getHourOfDay());

		// "21:30" is a 24-hour time. Only the reminder time is expected to fall back, to hour 10,
		// while ActiveDays still migrates.
		writeOldPrefs("2014-05-01", "21:30");
		AppHost.start();
		assertEquals(24, (int) SettingsAttribute.ActiveDays.getInt(app));
		assertEquals(10, local(SettingsAttribute.ReminderTime.getLong(app)).get(Calendar.HOUR_OF_DAY));
		// Opening the pack screen after a partial migration must not throw.
		Robolectric.buildActivity(PackActivity.class).setup();
	}

	@Test
	public void aBadOldDateMigratesNothingAndTheFirstRunDefaultsApply() throws Exception {
		// With a first-pill date in another format, nothing is migrated: active days, message and
		// the extended flag all keep their first-run values.
		writeOldPrefs("May 1, 2014", "9:30 PM");
		AppHost.start();
		assertEquals(21, (int) SettingsAttribute.ActiveDays.getInt(app));
		assertEquals(app.getString(R.string.Takeapill), SettingsAttribute.ReminderMessage.getString(app));
		assertFalse(LocalVariableSettings.getBoolean(LocalVariable.Extended, app));
	}
}
