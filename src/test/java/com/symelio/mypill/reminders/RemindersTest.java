package com.symelio.mypill.reminders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.symelio.commons.LocalVariableSettings;
import com.symelio.mypill.AppHost;
import com.symelio.mypill.MainActivity;
import com.symelio.mypill.R;
import com.symelio.mypill.dao.DayState;
import com.symelio.mypill.logic.ExtendedDayInfo;
import com.symelio.mypill.logic.TimeLogic;
import com.symelio.mypill.pack.PackActivity;
import com.symelio.mypill.pack.PillView;
import com.symelio.mypill.settings.LocalVariable;
import com.symelio.mypill.settings.SettingsAttribute;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/** Reminders, started as Android starts them (AlarmManager's intent, the manifest's receivers). */
@RunWith(RobolectricTestRunner.class)
public class RemindersTest {

	private static final long MINUTE = 60000L;

	private TimeZone savedZone;
	private Application app;
	private AlarmManager alarms;
	private NotificationManager notifications;
	private MediaPlayer player;

	@Before
	public void setUp() throws Exception {
		// TimeLogic and Bravomex keep date formats in the zone they are loaded in, and later tests
		// share them: they are loaded in this machine's zone first.
		Class.forName("com.symelio.mypill.logic.TimeLogic");
		Class.forName("com.bravomex.Bravomex");
		// Then a fixed zone in which it is now between 12:00 and 13:00, so no time used here (an
		// hour from now at most) crosses midnight or a DST change, wherever the tests run.
		savedZone = TimeZone.getDefault();
		int utcHour = (int) (System.currentTimeMillis() / TimeLogic.milisecondsInHour % 24);
		TimeZone.setDefault(TimeZone.getTimeZone(String.format(Locale.ROOT, "GMT%+03d:00", 12 - utcHour)));
		app = AppHost.start();
		alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player = mediaPlayer);
	}

	@After
	public void tearDown() {
		TimeZone.setDefault(savedZone);
	}

	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The launcher, followed to the pack screen it opens. */
	private ActivityController<PackActivity> openApp() {
		Robolectric.buildActivity(MainActivity.class).setup();
		ActivityController<PackActivity> pack = Robolectric.buildActivity(PackActivity.class, shadowOf(app).getNextStartedActivity()).setup();
		idle();
		return pack;
	}

	/** The state today's pill is drawn in on the pack screen. */
	private static DayState todayDrawn(View view) {
		if (view instanceof PillView && ((ExtendedDayInfo) view.getTag()).isToday) return ((ExtendedDayInfo) view.getTag()).dayState;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			DayState state = todayDrawn(((ViewGroup) view).getChildAt(i));
			if (state != null) return state;
		}
		return null;
	}

	/** The one alarm scheduled (null if none), taken off the list so a later one can be told apart. */
	private ScheduledAlarm takeAlarm() {
		List<ScheduledAlarm> scheduled = shadowOf(alarms).getScheduledAlarms();
		assertTrue(scheduled.size() <= 1);
		return shadowOf(alarms).getNextScheduledAlarm();
	}

	private long scheduledTime() {
		ScheduledAlarm alarm = takeAlarm();
		return alarm == null ? -1 : alarm.getTriggerAtMs();
	}

	/** Today at now + minutes, seconds dropped. */
	private static long clock(int minutes) {
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.MINUTE, minutes);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTimeInMillis();
	}

	/** The same time of day, days later. */
	private static long later(long time, int days) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(time);
		cal.add(Calendar.DAY_OF_MONTH, days);
		return cal.getTimeInMillis();
	}

	/** Tomorrow's default reminder, 10:00. */
	private static long tomorrowAtTen() {
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.HOUR_OF_DAY, 10);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return later(cal.getTimeInMillis(), 1);
	}

	private void fire(ScheduledAlarm alarm) throws Exception {
		assertEquals(AlarmReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
		alarm.operation.send();
		idle();
	}

	private Notification shown() {
		List<Notification> all = shadowOf(notifications).getAllNotifications();
		assertEquals(1, all.size());
		return all.get(0);
	}

	private static Intent lastSavedIntent(PendingIntent pendingIntent) {
		Intent[] intents = shadowOf(pendingIntent).getSavedIntents();
		return intents[intents.length - 1];
	}

	private int remindersLogged() {
		return LocalVariableSettings.getStringSet(LocalVariable.RemindersHistory, app).size();
	}

	@Test
	public void openingTheAppSchedulesTheNextReminder() {
		openApp();
		// The default reminder is 10:00 and it is past noon: tomorrow's pill is next.
		ScheduledAlarm alarm = takeAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
		assertEquals(tomorrowAtTen(), alarm.getTriggerAtMs());
		assertEquals(tomorrowAtTen(), (long) LocalVariableSettings.getLong(LocalVariable.NextReminderTime, app));
	}

	@Test
	public void theAlarmShowsTheNotificationPlaysTheSoundAndSchedulesTheNext() throws Exception {
		openApp();
		Uri sound = Uri.parse(SettingsAttribute.AlarmSoundUrl.getString(app));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, sound), new ShadowMediaPlayer.MediaInfo(5000, 0));
		fire(takeAlarm());

		Notification notification = shown();
		assertEquals(app.getString(R.string.app_name), notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals(SettingsAttribute.ReminderMessage.getString(app), notification.extras.getString(Notification.EXTRA_TEXT));
		assertEquals((int) SettingsAttribute.LedColor.getInt(app), notification.ledARGB);
		assertNull(notification.sound);
		assertTrue(player.isPlaying());
		assertEquals(2, notification.actions.length);
		assertEquals(app.getString(R.string.Pilltaken), notification.actions[0].title);
		assertEquals(app.getString(R.string.view_pack), notification.actions[1].title);
		assertEquals(1, remindersLogged());
		assertEquals(tomorrowAtTen(), scheduledTime());

		// Touching the notification opens the pack screen, which dismisses it and stops the sound.
		Intent open = lastSavedIntent(notification.contentIntent);
		assertEquals(PackActivity.class.getName(), open.getComponent().getClassName());
		Robolectric.buildActivity(PackActivity.class, open).setup();
		assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
	}

	@Test
	public void theNotificationFollowsPasswordTrialLedAndSoundFailure() throws Exception {
		openApp();
		SettingsAttribute.Password.setString(app, "secret");
		SettingsAttribute.LedEnabled.setBoolean(app, false);
		LocalVariableSettings.setBoolean(LocalVariable.ShowTrialExpired, app, true);
		fire(takeAlarm());

		Notification notification = shown();
		assertEquals(MainActivity.class.getName(), lastSavedIntent(notification.contentIntent).getComponent().getClassName());
		assertEquals(1, notification.actions.length);
		assertEquals(app.getString(R.string.view_pack), notification.actions[0].title);
		assertEquals(MainActivity.class.getName(), lastSavedIntent(notification.actions[0].actionIntent).getComponent().getClassName());
		assertEquals(0, notification.flags & Notification.FLAG_SHOW_LIGHTS);
		// The sound cannot be played here, so the notification plays it.
		assertEquals(SettingsAttribute.AlarmSoundUrl.getString(app), String.valueOf(notification.sound));

		// The device stays awake (the player took no wake lock) until NotificationWakeDelay lets it go.
		assertEquals(NotificationResponseService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	public void theTakenActionMarksTodaysPillAndSchedulesTomorrow() throws Exception {
		ActivityController<PackActivity> pack = openApp();
		pack.pause().stop();
		long reminder = clock(60);
		SettingsAttribute.ReminderTime.setLong(app, reminder);
		fire(takeAlarm());
		assertEquals(reminder, scheduledTime());
		shadowOf(app).clearStartedServices();

		shown().actions[0].actionIntent.send();
		idle();
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(NotificationResponseService.class.getName(), service.getComponent().getClassName());
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		Robolectric.buildIntentService(NotificationResponseService.class, service).create().handleIntent();

		long midnight = TimeLogic.getTodayMidnight().getTime();
		assertTrue(LocalVariableSettings.getLong(LocalVariable.LastPillTaken, app) >= midnight);
		assertTrue(LocalVariableSettings.getBoolean(LocalVariable.MissedPillRemovedFlag, app));
		assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
		assertEquals(later(reminder, 1), scheduledTime());
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		// Back on the pack screen, today's pill is drawn taken
		pack.restart().resume();
		assertEquals(DayState.TAKEN_TODAY, todayDrawn(pack.get().getWindow().getDecorView()));
	}

	@Test
	public void bootShowsAMissedReminderAndReschedules() {
		openApp();
		takeAlarm();
		LocalVariableSettings.setLong(LocalVariable.NextReminderTime, app, clock(-60));
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle();
		shown();
		assertEquals(1, remindersLogged());
		assertEquals(tomorrowAtTen(), scheduledTime());

		// Nothing was missed (a reminder still ahead, or 0 after a first install): no notification.
		notifications.cancelAll();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle();
		LocalVariableSettings.setLong(LocalVariable.NextReminderTime, app, 0);
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle();
		assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
		assertEquals(tomorrowAtTen(), scheduledTime());
	}

	@Test
	public void anUpdateReschedulesOnlyAfterTheFirstRun() {
		openApp();
		takeAlarm();
		LocalVariableSettings.setLong(LocalVariable.NextReminderTime, app, clock(-60));
		// Still marked as before the first run: nothing happens.
		LocalVariableSettings.setBoolean(LocalVariable.FirstRunFlag, app, true);
		app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
		idle();
		assertEquals(-1, scheduledTime());
		assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());

		LocalVariableSettings.setBoolean(LocalVariable.FirstRunFlag, app, false);
		app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
		idle();
		shown();
		assertEquals(tomorrowAtTen(), scheduledTime());
	}

	/** Schedules as a configuration change does and returns the alarm time (-1 when none). */
	private long nextAlarm(boolean snooze, long reminderTime) {
		SettingsAttribute.SnoozeEnabled.setBoolean(app, snooze);
		SettingsAttribute.ReminderTime.setLong(app, reminderTime);
		new ReminderLogic(app).handleConfigurationChange();
		return scheduledTime();
	}

	@Test
	public void getNextAlarmTimeFollowsTheSnoozeWindow() {
		SettingsAttribute.SnoozeInterval.setLong(app, 10 * MINUTE);
		SettingsAttribute.SnoozeCount.setInt(app, 3);
		long ahead = clock(60), behind = clock(-60), inside = clock(-25), after = clock(-45);

		assertEquals(ahead, nextAlarm(false, ahead));
		assertEquals(later(behind, 1), nextAlarm(false, behind));
		assertEquals(ahead, nextAlarm(true, ahead));
		// 25 minutes after the reminder the last snooze, at 30 minutes, is next.
		assertEquals(inside + 30 * MINUTE, nextAlarm(true, inside));
		// All three snoozes (the last at 30 minutes) have passed: tomorrow's reminder.
		assertEquals(later(after, 1), nextAlarm(true, after));
		assertEquals(later(after, 1), (long) LocalVariableSettings.getLong(LocalVariable.NextReminderTime, app));

		SettingsAttribute.ReminderEnabled.setBoolean(app, false);
		assertEquals(-1, nextAlarm(true, ahead));
		assertEquals(0, (long) LocalVariableSettings.getLong(LocalVariable.NextReminderTime, app));

		// The pack started 24 days ago: today and the days left are its pill-free week.
		SettingsAttribute.ReminderEnabled.setBoolean(app, true);
		SettingsAttribute.PackPages.setInt(app, 1);
		Calendar start = Calendar.getInstance();
		start.add(Calendar.DAY_OF_MONTH, -24);
		SettingsAttribute.PackFirstDay.setLong(app, start.getTimeInMillis());
		LocalVariableSettings.setBoolean(LocalVariable.PackConfigChangedFlag, app, true);
		assertEquals(-1, nextAlarm(true, ahead));
	}

	@Test
	public void getReminderTimeMovesTheSettingsTimeOfDayOntoTheDate() {
		// No date: today.
		long today = clock(-60);
		SettingsAttribute.ReminderTime.setLong(app, later(today, -40) + 37123);
		assertEquals(today, TimeLogic.getReminderTime(app, null));

		// A winter setting on a summer day (another UTC offset) and on the day the clocks go forward.
		TimeZone zone = TimeZone.getTimeZone("Europe/Berlin");
		TimeZone.setDefault(zone);
		Calendar cal = Calendar.getInstance(zone);
		cal.set(2021, Calendar.JANUARY, 15, 7, 45, 37);
		cal.set(Calendar.MILLISECOND, 123);
		SettingsAttribute.ReminderTime.setLong(app, cal.getTimeInMillis());
		cal.set(Calendar.MILLISECOND, 0);
		for (int[] day : new int[][] { { Calendar.JULY, 1, 23 }, { Calendar.MARCH, 28, 0 } }) {
			cal.set(2021, day[0], day[1], day[2], 30, 0);
			Date date = cal.getTime();
			cal.set(2021, day[0], day[1], 7, 45, 0);
			assertEquals(cal.getTimeInMillis(), TimeLogic.getReminderTime(app, date));
		}
	}
}
