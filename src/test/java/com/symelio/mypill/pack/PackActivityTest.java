/*
 * Exercises the pack screen as the launcher opens it, for contraception types 0 (pill pages), 1
 * (ring page) and 2 (patch page). setUp moves the default zone so it is about noon, runs
 * MainActivity and keeps the intent it starts. open writes the type and first pack day, raises the
 * config-changed flag and builds PackActivity from that intent. Helpers find pill views by date in
 * the view tree and compare their drawables by identity with the cached theme image for each
 * DayState. They also drive the day menu, the calendar's day menu and the note editor, whose
 * result is handed back before the screen resumes.
 */
package com.symelio.mypill.pack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.symelio.commons.LocalVariableSettings;
import com.symelio.commons.app.calendar.Day;
import com.symelio.mypill.AppHost;
import com.symelio.mypill.MainActivity;
import com.symelio.mypill.R;
import com.symelio.mypill.calendar.CalendarActivity;
import com.symelio.mypill.calendar.EditNoteActivity;
import com.symelio.mypill.dao.DayState;
import com.symelio.mypill.dao.HistoryEventType;
import com.symelio.mypill.dao.Symptom;
import com.symelio.mypill.database.HistoryHelper;
import com.symelio.mypill.database.HistoryRecord;
import com.symelio.mypill.geetok.ui.FeedActivity;
import com.symelio.mypill.help.HelpActivity;
import com.symelio.mypill.logic.ExtendedDayInfo;
import com.symelio.mypill.logic.TimeLogic;
import com.symelio.mypill.settings.LocalVariable;
import com.symelio.mypill.settings.SettingsActivity;
import com.symelio.mypill.settings.SettingsAttribute;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/** The pack screen and its options menu, as the launcher opens it. */
@RunWith(RobolectricTestRunner.class)
public class PackActivityTest {

	/**
	 * Milliseconds per hour, used to place times on a day from its midnight, for example day(0) +
	 * 18 * HOUR for 18:00 today.
	 */
	static final long HOUR = TimeLogic.milisecondsInHour;
	/**
	 * The zone in force before the test; setUp replaces the default with noonZone and tearDown
	 * puts this one back.
	 */
	private final TimeZone zone = TimeZone.getDefault();
	private Application app;
	private Intent packIntent;

	/** A fixed zone where it is about noon now: no test runs across midnight. */
	public static TimeZone noonZone() {
		// TimeLogic's shared formatters keep the zone they are made in: make them in the usual one
		TimeLogic.getTodayMidnight();
		// Minutes since UTC midnight, 0 to 1439; an offset of 720 minus that puts local time at
		// 12:00. Example: at 15:20 UTC minutes is 920, the offset is -200 minutes, and local time
		// is 12:00.
		long minutes = System.currentTimeMillis() / 60000 % 1440;
		return new SimpleTimeZone((int) ((720 - minutes) * 60000), "Noon");
	}

	/** Local midnight of the day so many days from today. */
	public static long day(int fromToday) {
		// Adds calendar days to today's local midnight; day(0) is today and day(1 - pill) is the
		// first day of a pack in which today is pill number pill.
		return TimeLogic.addToDateField(TimeLogic.getTodayMidnight(), Calendar.DAY_OF_MONTH, fromToday).getTime();
	}

	@Before
	public void setUp() throws Exception {
		// Set before the app host starts, so every date the test and the app compute uses the noon
		// zone.
		TimeZone.setDefault(noonZone());
		app = AppHost.start();
		Robolectric.buildActivity(MainActivity.class).setup();
		// The intent MainActivity starts is kept and reused, so each pack screen is built from the
		// launcher's intent.
		packIntent = shadowOf(app).getNextStartedActivity();
		// as after the wizard, which is not part of these tests
		LocalVariableSettings.setBoolean(LocalVariable.ShouldShowWizardFlag, app, false);
	}

	@After
	public void tearDown() {
		TimeZone.setDefault(zone);
	}

	/** Sets the type and first day as the settings do, then opens the pack screen: today is pill number pill. */
	private ActivityController<PackActivity> open(int type, int pill) {
		// Example: open(0, 14) puts the first day at day(-13), making today the fourteenth pill.
		SettingsAttribute.ContraceptionType.setInt(app, type);
		SettingsAttribute.PackFirstDay.setLong(app, day(1 - pill));
		// The flag is raised as the settings screen raises it after a pack change.
		LocalVariableSettings.setBoolean(LocalVariable.PackConfigChangedFlag, app, true);
		ActivityController<PackActivity> controller = Robolectric.buildActivity(PackActivity.class, packIntent).setup();
		// Idling runs the work the screen posted, so the pages are laid out before the test reads
		// them.
		idle();
		return controller;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static View page(PackActivity pack, int index) {
		// Index 0 of the page container is the current page and index 1 the next; the pill test
		// expects three pages in all.
		return ((ViewGroup) ((ViewGroup) pack.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(index);
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/**
	 * Collects only VISIBLE PillViews in depth-first layout order, filling the given list in place
	 * and returning it.
	 */
	private static List<PillView> pills(View view, List<PillView> found) {
		if (view instanceof PillView && view.getVisibility() == View.VISIBLE) {
			found.add((PillView) view);
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				pills(((ViewGroup) view).getChildAt(i), found);
			}
		}
		return found;
	}

	/** The view holding the day of that date, its listeners and its context menu. */
	private static View pill(View page, long date) {
		for (PillView pill : pills(page, new ArrayList<PillView>())) {
			// Dates must match to the millisecond, so the argument has to be a local midnight such
			// as day(n).
			if (pill.getDayInfo().date.getTime() == date) {
				// Returns the inner pill view, which takes the clicks and long clicks and carries
				// the day's ExtendedDayInfo as its tag.
				return pill.findViewById(R.id.pill);
			}
		}
		throw new AssertionError("no pill for " + new Date(date));
	}

	private static Drawable image(View pill) {
		return ((ImageView) pill.findViewById(R.id.imageView)).getDrawable();
	}

	private static Drawable image(DayState state) {
		// Drawables are compared with assertSame, so the expected value is the cached instance for
		// that state, not an equal copy.
		return PillView.themeImagesCache.getBitmapFromMemCache(state);
	}

	private long lastTaken() {
		return LocalVariableSettings.getLong(LocalVariable.LastPillTaken, app);
	}

	private HistoryRecord event(long date, HistoryEventType type) {
		// Null when the database has no event of that type on that day.
		return new HistoryHelper(app).getUniqueEvent(new Date(date), type);
	}

	private long alarm() {
		return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm().triggerAtTime;
	}

	/** A click on a day opens its context menu. */
	private static AlertDialog menu(View day) {
		// The click must be handled; the screen's menu is read back as the latest dialog.
		assertTrue(day.performClick());
		idle();
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private static List<Integer> shown(AlertDialog menu) {
		List<Integer> ids = new ArrayList<Integer>();
		// Item ids in shown order; a hidden item is absent, so indexOf gives -1 for it.
		for (int i = 0; i < menu.getListView().getCount(); i++) {
			ids.add(((MenuItem) menu.getListView().getItemAtPosition(i)).getItemId());
		}
		return ids;
	}

	private static MenuItem item(AlertDialog menu, int id) {
		// An item's list position equals the index of its id among the shown ids.
		return (MenuItem) menu.getListView().getItemAtPosition(shown(menu).indexOf(id));
	}

	private static MenuItem choose(AlertDialog menu, int id) {
		MenuItem item = item(menu, id);
		// Clicks by position with no view; idling lets the handler's work and the redraw finish
		// before the test checks.
		menu.getListView().performItemClick(null, shown(menu).indexOf(id), id);
		idle();
		return item;
	}

	/**
	 * The calendar's day menu for a past date: a tap selects the day, a tap on the selected day opens
	 * its menu; a day the month's grid does not show is in the month before.
	 */
	private static AlertDialog dayMenu(CalendarActivity calendar, long date) {
		// At most three taps: one selects the day, a second on the selected day opens its menu,
		// and a tap on the left arrow first moves back a month when the date is not in the grid.
		// The loop ends as soon as a dialog is showing.
		for (int tap = 0; tap < 3 && (ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing()); tap++) {
			View day = calendarDay(calendar.findViewById(R.id.calendar), date);
			(day != null ? day : calendar.findViewById(R.id.arrow_left)).performClick();
			idle();
		}
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private static View calendarDay(View view, long date) {
		View found = null;
		// Day cells carry their date as a Long tag; only cells that are shown count, so a hidden
		// cell with the same date is skipped.
		if (view instanceof Day && view.isShown() && (Long) view.getTag() == date) {
			found = view.findViewById(R.id.background);
		}
		// The search stops at the first match.
		for (int i = 0; found == null && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			found = calendarDay(((ViewGroup) view).getChildAt(i), date);
		}
		return found;
	}

	/** Writes the day's note from its menu on a screen (an empty text clears it), as Android returns to the screen. */
	private static void note(ActivityController<? extends Activity> screen, AlertDialog menu, String text) {
		choose(menu, R.id.action_writenote);
		// Pausing the screen that started the editor matches leaving it while the editor is in
		// front.
		screen.pause();
		Intent edit = shadowOf(screen.get()).getNextStartedActivityForResult().intent;
		EditNoteActivity editor = Robolectric.buildActivity(EditNoteActivity.class, edit).setup().get();
		((TextView) editor.findViewById(R.id.edtNoteText)).setText(text);
		editor.findViewById(R.id.navigation_bar_buttons).findViewWithTag("save").performClick();
		// The editor's result code is delivered to the screen by hand before it resumes, as on
		// return from the editor.
		shadowOf(screen.get()).receiveResult(edit, shadowOf(editor).getResultCode(), null);
		screen.resume();
		idle();
	}

	private static String noteItem(AlertDialog menu) {
		// The title tells whether the day has a note: "Edit note" if so, "Write a note" if not.
		// Dismissing the menu keeps dayMenu's loop from stopping on it next time.
		String title = item(menu, R.id.action_writenote).getTitle().toString();
		menu.dismiss();
		return title;
	}

	private String at(long date) {
		// Date and reminder time of day, as the ring and patch pages print the insert and remove
		// values.
		return TimeLogic.shortDateFormatter.format(new Date(date)) + " "
				+ TimeLogic.shortTimeFormatter.format(SettingsAttribute.ReminderTime.getLong(app));
	}

	private static String months(long first, long last) {
		// Month names in the default locale; one name when both dates fall in the same month,
		// otherwise "first - last".
		SimpleDateFormat month = new SimpleDateFormat("MMMM");
		String a = month.format(new Date(first)), b = month.format(new Date(last));
		return a.equals(b) ? a : a + " - " + b;
	}

	@Test
	public void pillPagesShowWeekdaysDayNumbersStatesAndTitles() {
		// Pill 14 of 21 active days plus a 7-day break: 13 taken days, today, 7 normal days and 7
		// empty break days make 28 views.
		PackActivity pack = open(0, 14).get();
		View page = page(pack, 0);
		List<PillView> pills = pills(page, new ArrayList<PillView>());
		assertEquals(28, pills.size());
		ViewGroup weekdays = (ViewGroup) page.findViewById(R.id.days);
		for (int i = 0; i < 28; i++) {
			// Position i is day(i - 13), so day(-13) is the first pill and day(0) the fourteenth.
			Date date = new Date(day(i - 13));
			if (i < 7) {
				// Only the first row's seven dates label the weekday header.
				assertEquals(new SimpleDateFormat("EEE").format(date), ((TextView) weekdays.getChildAt(i)).getText().toString());
			}
			assertEquals(new SimpleDateFormat("d").format(date), text(pills.get(i), R.id.imageText));
			DayState state = i < 13 ? DayState.TAKEN : i == 13 ? DayState.NORMAL_TODAY : i < 21 ? DayState.NORMAL : DayState.EMPTY;
			assertSame(image(state), image(pills.get(i)));
		}
		assertEquals("Pill no. 14, 8 left in pack", text(page, R.id.packText));
		// This pack covers day(-13) to day(14), so the next page spans day(15) to day(42).
		assertEquals(months(day(15), day(42)), text(page(pack, 1), R.id.packText));
		assertEquals(3, ((ViewGroup) page.getParent()).getChildCount());
	}

	@Test
	public void ringPageShowsTheDayAndTheInsertAndRemoveDates() {
		// Ring day 9 means it went in at day(-8); removal on ring day 22 is day(13), 13 days from
		// now.
		PackActivity pack = open(1, 9).get();
		View page = page(pack, 0);
		assertEquals("Today", text(page, R.id.title_text));
		assertEquals("DAY", text(page, R.id.day_title));
		assertEquals("9", text(page, R.id.day_value));
		assertEquals("Remove in 13 days", text(page, R.id.detailed_text));
		assertEquals(at(day(-8)), text(page, R.id.insert_value));
		assertEquals(at(day(13)), text(page, R.id.remove_value));
		// Only the current page shows the day number.
		assertEquals(View.INVISIBLE, page(pack, 1).findViewById(R.id.day_value).getVisibility());
	}

	@Test
	public void patchPageShowsThePatchNumberAndItsPutOnAndReplaceDates() {
		// Patches change every 7 days: cycle day 9 is day 2 of patch 2, put on at day(-1) (cycle
		// day 8) and replaced at day(6) (cycle day 15).
		View page = page(open(2, 9).get(), 0);
		assertEquals("Patch 2 of 3", text(page, R.id.title_text));
		assertEquals("DAY", text(page, R.id.day_title));
		assertEquals("2", text(page, R.id.day_value));
		assertEquals("Replace in 6 days", text(page, R.id.detailed_text));
		assertEquals("Put on", text(page, R.id.insert_title));
		assertEquals(at(day(-1)), text(page, R.id.insert_value));
		assertEquals("Replace", text(page, R.id.remove_title));
		assertEquals(at(day(6)), text(page, R.id.remove_value));
	}

	@Test
	public void longPressOnTodaysPillMarksItTaken() {
		SettingsAttribute.TrackTakeTime.setBoolean(app, true);
		// It is about noon, so today's 18:00 reminder is still ahead; the last pill three days ago
		// leaves yesterday untaken before any long press.
		SettingsAttribute.ReminderTime.setLong(app, day(0) + 18 * HOUR);
		LocalVariableSettings.setLong(LocalVariable.LastPillTaken, app, day(-3) + 9 * HOUR);
		View page = page(open(0, 9).get(), 0);
		View yesterday = pill(page, day(-1)), today = pill(page, day(0)), tomorrow = pill(page, day(1));
		assertEquals(day(0) + 18 * HOUR, alarm());
		long lastTaken = lastTaken();

		// A future day ignores the long press: nothing is stored and its image stays the same.
		assertTrue(tomorrow.performLongClick());
		assertEquals(lastTaken, lastTaken());
		assertSame(image(DayState.NORMAL), image(tomorrow));

		// yesterday's pill was missed: taken late, its record goes
		assertSame(image(DayState.NORMAL), image(yesterday));
		assertTrue(yesterday.performLongClick());
		assertNull(event(day(-1), HistoryEventType.MissedPill));
		assertSame(image(DayState.TAKEN), image(yesterday));
		// Marking a past day taken does not move LastPillTaken.
		assertEquals(lastTaken, lastTaken());

		long before = System.currentTimeMillis();
		assertTrue(today.performLongClick());
		// Today's pill stores the current time, so the value must lie between before and the
		// moment of the check.
		assertTrue(lastTaken() >= before && lastTaken() <= System.currentTimeMillis());
		HistoryRecord taken = event(day(0), HistoryEventType.PillTaken);
		assertEquals(lastTaken(), taken.date.getTime());
		assertEquals(TimeLogic.shortTimeFormatter.format(lastTaken()), taken.text);
		assertSame(image(DayState.TAKEN_TODAY), image(today));
		// Once today's pill is taken, the next alarm moves to 18:00 tomorrow.
		assertEquals(day(1) + 18 * HOUR, alarm());
	}

	@Test
	public void theDayMenuMarksWritesTogglesSymptomsAndStartsANewPack() {
		PackActivity pack = open(0, 9).get();
		View today = pill(page(pack, 0), day(0));
		AlertDialog menu = menu(today);
		assertFalse(shown(menu).contains(R.id.action_missedpill));
		// Three items besides one per symptom; Missed pill is not among them while today's pill is
		// untaken.
		assertEquals(Symptom.values().length + 3, shown(menu).size());
		choose(menu, R.id.action_pilltaken);
		assertTrue(lastTaken() >= day(0));
		assertSame(image(DayState.TAKEN_TODAY), image(today));

		menu = menu(today);
		assertFalse(shown(menu).contains(R.id.action_pilltaken));
		choose(menu, R.id.action_missedpill);
		// Missed pill sets LastPillTaken one second before today's midnight, so today counts as
		// not taken.
		assertEquals(day(0) - 1000, lastTaken());
		assertNotNull(event(day(0), HistoryEventType.MissedPill));
		assertSame(image(DayState.NORMAL_TODAY), image(today));

		assertEquals("Write a note", choose(menu(today), R.id.action_writenote).getTitle().toString());
		Intent note = shadowOf(pack).getNextStartedActivityForResult().intent;
		assertEquals(EditNoteActivity.class.getName(), note.getComponent().getClassName());
		// The editor gets the day as a Date extra named startDate.
		assertEquals(new Date(day(0)), note.getSerializableExtra("startDate"));

		// The view's tag is the ExtendedDayInfo whose symptoms set the menu toggles.
		ExtendedDayInfo day = (ExtendedDayInfo) today.getTag();
		for (Symptom symptom : Symptom.values()) {
			// Each symptom toggles: the first choice is unchecked and adds both the history event
			// and the set entry, the second is checked and removes both.
			assertFalse(choose(menu(today), symptom.getActionId()).isChecked());
			assertNotNull(event(day(0), symptom.toHistoryEvent()));
			assertTrue(day.symptoms.contains(symptom));
			assertTrue(choose(menu(today), symptom.getActionId()).isChecked());
			assertNull(event(day(0), symptom.toHistoryEvent()));
			assertFalse(day.symptoms.contains(symptom));
		}

		// a future day offers only the note
		assertEquals(1, shown(menu(pill(page(pack, 0), day(1)))).size());

		// day(-4) is pill 5 of the pack that began at day(-8).
		View fifth = pill(page(pack, 0), day(-4));
		choose(menu(fifth), R.id.action_startpack);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// The negative button leaves the first day unchanged.
		assertEquals(day(-8), SettingsAttribute.PackFirstDay.getLong(app).longValue());
		choose(menu(fifth), R.id.action_startpack);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(day(-4), SettingsAttribute.PackFirstDay.getLong(app).longValue());
		// Today becomes pill 5 of the new pack; with today untaken, 17 of the 21 remain, and the
		// first pill view is now day(-4).
		assertEquals("Pill no. 5, 17 left in pack", text(page(pack, 0), R.id.packText));
		assertEquals(day(-4), pills(page(pack, 0), new ArrayList<PillView>()).get(0).getDayInfo().date.getTime());
	}

	@Test
	public void theOptionsMenuOpensSettingsCommunityHelpAndCalendar() {
		PackActivity pack = open(0, 9).get();
		// A RoboMenu receives the inflated items, so each can be selected directly.
		Menu menu = new RoboMenu(pack);
		assertTrue(pack.onCreateOptionsMenu(menu));
		int[] items = { R.id.action_settings, R.id.action_geetok, R.id.action_help, R.id.action_calendar };
		Class<?>[] screens = { SettingsActivity.class, FeedActivity.class, HelpActivity.class, CalendarActivity.class };
		for (int i = 0; i < items.length; i++) {
			assertTrue(pack.onOptionsItemSelected(menu.findItem(items[i])));
			// Each item starts its screen for a result; the recorded intents are read back in the
			// order the items were chosen.
			assertEquals(screens[i].getName(), shadowOf(pack).getNextStartedActivityForResult().intent.getComponent().getClassName());
		}
	}

	@Test
	public void theNextResumeRedrawsAfterAHistoryOrConfigChange() {
		// With the last pill two days ago, yesterday is drawn NORMAL until its missed record is
		// deleted.
		LocalVariableSettings.setLong(LocalVariable.LastPillTaken, app, day(-2) + 9 * HOUR);
		ActivityController<PackActivity> controller = open(0, 9);
		PackActivity pack = controller.get();
		View first = page(pack, 0);
		assertSame(image(DayState.NORMAL), image(pill(first, day(-1))));
		controller.pause().resume();
		// Without a flag a resume keeps the same page view.
		assertSame(first, page(pack, 0));

		// as the calendar does when the missed pill is deleted there
		new HistoryHelper(app).deleteUniqueEvent(new Date(day(-1)), HistoryEventType.MissedPill);
		LocalVariableSettings.setBoolean(LocalVariable.MissedPillRemovedFlag, app, true);
		controller.pause().resume();
		// Deleting the record and raising the flag make the next resume draw yesterday as taken.
		assertSame(image(DayState.TAKEN), image(pill(page(pack, 0), day(-1))));

		// a screen recreated from its saved state takes the later changes too
		controller.recreate();
		// recreate replaces the activity instance, so it is fetched again.
		pack = controller.get();
		// With 24 active and 4 break days, pill 9 leaves 24 - 9 + 1 = 16.
		SettingsAttribute.ActiveDays.setInt(app, 24);
		SettingsAttribute.BreakDays.setInt(app, 4);
		LocalVariableSettings.setBoolean(LocalVariable.PackConfigChangedFlag, app, true);
		controller.pause().resume();
		assertEquals("Pill no. 9, 16 left in pack", text(page(pack, 0), R.id.packText));

		SettingsAttribute.ContraceptionType.setInt(app, 1);
		LocalVariableSettings.setBoolean(LocalVariable.ContraceptionChangedFlag, app, true);
		controller.pause().resume();
		// Type 1 shows the ring page, still on cycle day 9.
		assertEquals("9", text(page(pack, 0), R.id.day_value));

		// back on the pill, the days missed since the last pill are marked
		LocalVariableSettings.setLong(LocalVariable.LastPillTaken, app, day(-3) + 9 * HOUR);
		SettingsAttribute.ContraceptionType.setInt(app, 0);
		LocalVariableSettings.setBoolean(LocalVariable.ContraceptionChangedFlag, app, true);
		controller.pause().resume();
		// Returning to the pill marks the missed days, which also sets LastPillTaken to one second
		// before today's midnight.
		assertEquals(day(0) - 1000, lastTaken());
	}

	@Test
	public void theCalendarsDayMenuChangesShowOnThePackScreenAndTheNoteItemFollowsTheNote() {
		// Today is pill 10, so the first day is day(-9).
		ActivityController<PackActivity> controller = open(0, 10);
		PackActivity pack = controller.get();
		Menu options = new RoboMenu(pack);
		pack.onCreateOptionsMenu(options);
		pack.onOptionsItemSelected(options.findItem(R.id.action_calendar));
		// The pack screen is paused while the calendar is in front.
		controller.pause();
		ActivityController<CalendarActivity> calendar = Robolectric.buildActivity(CalendarActivity.class,
				shadowOf(pack).getNextStartedActivityForResult().intent).setup();
		// Each action goes through a freshly opened day menu.
		choose(dayMenu(calendar.get(), day(0)), R.id.action_pilltaken);
		choose(dayMenu(calendar.get(), day(-1)), R.id.action_missedpill);
		choose(dayMenu(calendar.get(), day(-1)), Symptom.Nausea.getActionId());
		note(calendar, dayMenu(calendar.get(), day(-1)), "Dentist");
		assertEquals("Edit note", noteItem(dayMenu(calendar.get(), day(-1))));
		note(calendar, dayMenu(calendar.get(), day(-1)), "");
		assertEquals("Write a note", noteItem(dayMenu(calendar.get(), day(-1))));
		choose(dayMenu(calendar.get(), day(-4)), R.id.action_startpack);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// The calendar finishes and the pack screen resumes, which must reflect every change made
		// in the calendar.
		calendar.get().finish();
		controller.resume();

		// back on the pack screen, and after the app is started again
		for (int start = 0; start < 2; start++) {
			// The first pass checks the resumed screen, the second a new screen built from the
			// launcher intent.
			View page = page(start == 0 ? pack : Robolectric.buildActivity(PackActivity.class, packIntent).setup().get(), 0);
			// The new pack began at day(-4), so today is pill 5; today's pill was taken in the
			// calendar, so 16 rather than 17 remain.
			assertEquals("Pill no. 5, 16 left in pack", text(page, R.id.packText));
			assertSame(image(DayState.TAKEN_TODAY), image(pill(page, day(0))));
			// The missed record from the calendar keeps yesterday untaken.
			assertSame(image(DayState.NORMAL), image(pill(page, day(-1))));
			AlertDialog menu = menu(pill(page, day(-1)));
			assertTrue(item(menu, Symptom.Nausea.getActionId()).isChecked());
			// The note cleared in the calendar also reads as absent here.
			assertEquals("Write a note", noteItem(menu));
		}
		// The same note round trip works from the pack screen's own menu.
		note(controller, menu(pill(page(pack, 0), day(-1))), "Dentist");
		assertEquals("Edit note", noteItem(menu(pill(page(pack, 0), day(-1)))));
		note(controller, menu(pill(page(pack, 0), day(-1))), "");
		assertEquals("Write a note", noteItem(menu(pill(page(pack, 0), day(-1)))));
	}

	@Test
	public void pagesFollowTheDayOfTheCycleAndTheTheme() {
		SettingsAttribute.PillPackTheme.setInt(app, 2); // pt3 lays each week out right to left
		// The pack began at day(-20); laid right to left, the first row's first view in layout
		// order is its seventh pill, day(-14), and the first weekday label matches it.
		View page = page(open(0, 21).get(), 0);
		assertEquals("Pill no. 21, last pill in pack", text(page, R.id.packText));
		assertEquals(day(-14), pills(page, new ArrayList<PillView>()).get(0).getDayInfo().date.getTime());
		assertEquals(new SimpleDateFormat("EEE").format(new Date(day(-14))), text(page, R.id.day0));
		// Pill 24 is the third break day after 21 active days, so the new pack begins on day 29, 5
		// days from now.
		assertEquals("At break. New pack in 5 days.", text(page(open(0, 24).get(), 0), R.id.packText));
		View ring = page(open(1, 1).get(), 0);
		assertEquals("Insert a new ring today", text(ring, R.id.detailed_text));
		// On ring day 1 the first menu item is the insert action, and a long press on the ring
		// records it like a taken pill.
		assertEquals("Ring inserted", text(menu(ring.findViewById(R.id.ring)).getListView().getChildAt(0), android.R.id.title));
		assertTrue(ring.findViewById(R.id.ring).performLongClick());
		assertTrue(lastTaken() >= day(0));
		// Ring day 22 is the removal day the ring-page test computes.
		assertEquals("Remove the ring today", text(page(open(1, 22).get(), 0), R.id.detailed_text));
		// Patch day 8 starts patch 2: put on today and replaced at day(7).
		View patch = page(open(2, 8).get(), 0);
		assertEquals("Replace the patch today", text(patch, R.id.detailed_text));
		assertEquals(at(day(0)), text(patch, R.id.insert_value));
		assertEquals(at(day(7)), text(patch, R.id.remove_value));
		// Day 16 falls in patch 3, put on at day(-1); it comes off at day(6), cycle day 22, so the
		// title reads Remove rather than Replace.
		patch = page(open(2, 16).get(), 0);
		assertEquals("Remove", text(patch, R.id.remove_title));
		assertEquals(at(day(6)), text(patch, R.id.remove_value));
	}
}
