/*
 * Tests the history calendar under Robolectric, with history rows written through HistoryHelper
 * before each screen starts. setUp waits past midnight if less than a minute of the day is left,
 * resets the app with AppHost, and runs MainActivity once so the defaults are stored. Helpers walk
 * the view tree: days collects the shown Day views in grid order, each tagged with its midnight in
 * milliseconds; mark and symptoms read the resource ids that the day's images were created from;
 * listed reads the event names of the list rows that are laid out. The list's cursor loader
 * delivers from a background thread, so each step is followed by idle. Dates are built with the
 * app's TimeLogic so they equal the tags.
 */
package com.symelio.mypill.calendar;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.symelio.commons.LocalVariableSettings;
import com.symelio.commons.app.calendar.CalendarControl;
import com.symelio.commons.app.calendar.Day;
import com.symelio.mypill.AppHost;
import com.symelio.mypill.MainActivity;
import com.symelio.mypill.R;
import com.symelio.mypill.dao.ContraceptionType;
import com.symelio.mypill.dao.HistoryEventType;
import com.symelio.mypill.database.HistoryHelper;
import com.symelio.mypill.database.HistoryRecord;
import com.symelio.mypill.logic.TimeLogic;
import com.symelio.mypill.settings.LocalVariable;
import com.symelio.mypill.settings.SettingsAttribute;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/** The history calendar, started as the pack screen's calendar menu item starts it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp")
public class CalendarActivityTest {

	private Application app;
	private HistoryHelper history;
	/**
	 * Kept as a field so a test can recreate the current activity, as on a screen turn.
	 */
	private ActivityController<CalendarActivity> controller;

	@Before
	public void setUp() throws Exception {
		// The app's clock cannot be set: days counted from today start away from midnight.
		Calendar next = TimeLogic.getCalendar();
		TimeLogic.removeTime(next);
		next.add(Calendar.DATE, 1);
		// Milliseconds left until the next midnight.
		long left = next.getTimeInMillis() - System.currentTimeMillis();
		// With under a minute left, the test sleeps until one second past midnight, so "today"
		// stays one day throughout. Example: at 23:59:30, left is 30000 and the sleep lasts 31000
		// ms; otherwise it sleeps 0.
		Thread.sleep(left < 60000 ? left + 1000 : 0);
		app = AppHost.start();
		// Writes straight to the history store that the calendar reads.
		history = new HistoryHelper(app);
		// The app was opened before: the first start has stored its defaults.
		Robolectric.buildActivity(MainActivity.class).setup();
	}

	private CalendarActivity start() throws InterruptedException {
		controller = Robolectric.buildActivity(CalendarActivity.class, new Intent(app, CalendarActivity.class)).setup();
		// Waits so the first load has delivered before the activity is returned.
		idle();
		return controller.get();
	}

	/** Lets the list's cursor loader finish on its background thread and deliver. */
	private static void idle() throws InterruptedException {
		// A fixed wait of 20 rounds of 20 ms, about 400 ms, that runs the looper between sleeps.
		// It does not check any condition.
		for (int i = 0; i < 20; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	/** The shown days of the grid, in order. */
	private static List<Day> days(View view) {
		List<Day> days = new ArrayList<Day>();
		// Hidden days are skipped, and a Day's own children are not searched, so no day is
		// collected twice.
		if (view instanceof Day && view.isShown()) {
			days.add((Day) view);
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				days.addAll(days(((ViewGroup) view).getChildAt(i)));
			}
		}
		return days;
	}

	private static Day day(CalendarActivity activity, Date date) {
		for (Day day : days(activity.findViewById(R.id.calendar))) {
			// Compares the unboxed tag with the date as long values, so the date must be exactly a
			// midnight made by midnight().
			if ((Long) day.getTag() == date.getTime()) {
				return day;
			}
		}
		throw new AssertionError("no day " + date);
	}

	private static int res(View image) {
		// Identifies an icon by the resource id its drawable was created from, which Robolectric's
		// shadow records.
		return shadowOf(((ImageView) image).getDrawable()).getCreatedFromResId();
	}

	private static int mark(Day day) {
		View mark = day.findViewById(R.id.mark);
		// A hidden mark counts as 0, the same value the expectations use for "no mark".
		return mark.getVisibility() == View.VISIBLE ? res(mark) : 0;
	}

	private static List<Integer> symptoms(Day day) {
		ViewGroup icons = (ViewGroup) day.findViewById(R.id.symptoms);
		List<Integer> ids = new ArrayList<Integer>();
		for (int i = 0; i < icons.getChildCount(); i++) {
			ids.add(res(icons.getChildAt(i)));
		}
		return ids;
	}

	private static void tap(Day day) throws InterruptedException {
		day.findViewById(R.id.background).performClick();
		idle();
	}

	private static String title(CalendarActivity activity) {
		return ((TextView) activity.findViewById(R.id.title)).getText().toString();
	}

	private static List<String> listed(CalendarActivity activity) {
		ListView list = activity.getListView();
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			// Reads only rows that are laid out as children of the list, not every adapter item.
			texts.add(((TextView) list.getChildAt(i).findViewById(R.id.calendar_list_eventname)).getText().toString());
		}
		return texts;
	}

	/** Taps an item of the context menu that is showing. */
	private static void choose(int itemId) throws InterruptedException {
		// The context menu shows as an AlertDialog whose adapter items are MenuItems. The item is
		// found by id, not by position.
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		ListAdapter items = menu.getListView().getAdapter();
		for (int i = 0; i < items.getCount(); i++) {
			if (((MenuItem) items.getItem(i)).getItemId() == itemId) {
				shadowOf(menu).clickOnItem(i);
				idle();
				return;
			}
		}
		throw new AssertionError("menu item not shown");
	}

	private static Date midnight(int daysFromToday) {
		Calendar cal = TimeLogic.getCalendar();
		// Built with TimeLogic like the grid itself, so the result equals a day's tag.
		TimeLogic.removeTime(cal);
		TimeLogic.addDays(cal, daysFromToday);
		return cal.getTime();
	}

	private static Date otherDayThisMonth(Date today) {
		// Yesterday, or tomorrow on the 1st.
		return midnight(TimeLogic.getDateField(today, Calendar.DAY_OF_MONTH) == 1 ? 1 : -1);
	}

	@Test
	public void theHistoryShowsTheMonthAndTheSelectedDaysEventsAndEditsThem() throws Exception {
		Date today = midnight(0);
		Date other = otherDayThisMonth(today);
		// The note is at 01:00 and the headache at 02:00, both today. Only the headache shows as a
		// symptom icon.
		Date noteTime = new Date(today.getTime() + 3600000);
		history.addEvent(new HistoryRecord(HistoryEventType.Note, noteTime, "Dentist"));
		history.addUniqueEvent(new Date(today.getTime() + 7200000), HistoryEventType.Headache);
		history.addUniqueEvent(other, HistoryEventType.Bleeding);

		CalendarActivity activity = start();
		// The title is the full month name of the default locale. Calendar.MONTH counts from 0,
		// matching the getMonths array.
		String month = new DateFormatSymbols().getMonths()[TimeLogic.getDateField(today, Calendar.MONTH)];
		assertEquals(month, title(activity));
		assertEquals(asList(R.drawable.symptom_headache_s), symptoms(day(activity, today)));
		assertEquals(asList(app.getString(R.string.Headache), app.getString(R.string.Selfnote)), listed(activity));

		// A tap selects a day and lists its events; a tap on the selected day opens the day menu.
		tap(day(activity, other));
		assertEquals(asList(app.getString(R.string.Bleeding)), listed(activity));
		// A second tap on the day that is already selected opens the day menu instead of selecting
		// again.
		tap(day(activity, other));
		AlertDialog dayMenu = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dayMenu.isShowing());
		assertNotNull(dayMenu.getListView().getAdapter());
		dayMenu.dismiss();

		// Next month, and the title back to today.
		activity.findViewById(R.id.arrow_right).performClick();
		idle();
		Date next = TimeLogic.addToDateField(today, Calendar.MONTH, 1);
		// Checks only the start, so text after the month name does not matter.
		assertTrue(title(activity).startsWith(new DateFormatSymbols().getMonths()[TimeLogic.getDateField(next, Calendar.MONTH)]));
		// Tapping the title goes back to today's month and lists today's two events again.
		activity.findViewById(R.id.title).performClick();
		idle();
		assertEquals(month, title(activity));
		assertEquals(2, listed(activity).size());

		// The navigation bar button lists every event, and goes back.
		View navButton = ((ViewGroup) activity.findViewById(R.id.navigation_bar_buttons)).getChildAt(0);
		navButton.performClick();
		idle();
		assertEquals(View.GONE, activity.findViewById(R.id.calendar).getVisibility());
		// All three events are listed: today's headache and note, and the other day's bleeding.
		assertEquals(3, listed(activity).size());
		navButton.performClick();
		idle();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.calendar).getVisibility());

		// A note is edited from the list; deleting an event reloads the list and the month.
		activity.getListView().getChildAt(1).performLongClick();
		choose(R.id.edit_event);
		Intent edit = shadowOf(app).getNextStartedActivity();
		assertEquals(EditNoteActivity.class.getName(), edit.getComponent().getClassName());
		// The startDate extra carries the note's own time, which is how the editor finds the row
		// to change.
		assertEquals(noteTime, edit.getSerializableExtra("startDate"));
		EditNoteActivity editor = Robolectric.buildActivity(EditNoteActivity.class, edit).setup().get();
		((TextView) editor.findViewById(R.id.edtNoteText)).setText("Dentist at 9");
		editor.findViewById(R.id.navigation_bar_buttons).findViewWithTag("save").performClick();
		// The editor's result is passed back by hand through the shadow, and this makes the
		// calendar reload its list.
		shadowOf(activity).receiveResult(edit, shadowOf(editor).getResultCode(), null);
		idle();
		assertEquals("Dentist at 9", ((TextView) activity.getListView().getChildAt(1).findViewById(R.id.calendar_list_text)).getText().toString());
		// Row 0 is the headache. Deleting it empties today's icons and sets MissedPillRemovedFlag.
		activity.getListView().getChildAt(0).performLongClick();
		choose(R.id.delete_event);
		assertEquals(asList(app.getString(R.string.Selfnote)), listed(activity));
		assertEquals(0, symptoms(day(activity, today)).size());
		assertTrue(LocalVariableSettings.getBoolean(LocalVariable.MissedPillRemovedFlag, app));
	}

	@Test
	public void theListOfAllEventsComesBackToTodayDeletesWithoutAMonthAndStaysWhenTurned() throws Exception {
		Date today = midnight(0);
		Date other = otherDayThisMonth(today);
		history.addUniqueEvent(today, HistoryEventType.Headache);
		history.addUniqueEvent(other, HistoryEventType.Bleeding);
		CalendarActivity activity = start();
		View navButton = ((ViewGroup) activity.findViewById(R.id.navigation_bar_buttons)).getChildAt(0);

		// Back from the list, today is selected as well as listed, whichever day was before.
		tap(day(activity, other));
		navButton.performClick();
		navButton.performClick();
		idle();
		assertEquals(asList(app.getString(R.string.Headache)), listed(activity));
		// Today's date text uses the selected-day colour, so today is selected as well as listed.
		assertEquals(app.getResources().getColor(R.color.selected_day_text),
				((TextView) day(activity, today).findViewById(R.id.date)).getCurrentTextColor());

		// Deleting from the list of all events, and turning the screen there.
		navButton.performClick();
		idle();
		// The row is found by its name, since the order of the all-events list is not assumed.
		activity.getListView().getChildAt(listed(activity).indexOf(app.getString(R.string.Headache))).performLongClick();
		choose(R.id.delete_event);
		assertEquals(asList(app.getString(R.string.Bleeding)), listed(activity));
		// Recreating the activity is like turning the screen. The list mode and the deletion must
		// both survive it.
		controller.recreate();
		idle();
		assertEquals(View.GONE, controller.get().findViewById(R.id.calendar).getVisibility());
		assertEquals(asList(app.getString(R.string.Bleeding)), listed(controller.get()));
	}

	/** A calendar made in code with only a context shows the month; a tap on another day of it selects that day. */
	@Test
	public void aCalendarMadeInCodeSelectsTheTappedDayOfItsMonth() throws Exception {
		// A plain Activity hosts the control, so nothing but a context is given to it.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		CalendarControl control = new CalendarControl(activity);
		activity.setContentView(control);
		control.reload();
		Date other = otherDayThisMonth(midnight(0));
		for (Day day : days(control)) {
			// Only the day whose tag equals the chosen date is tapped.
			if ((Long) day.getTag() == other.getTime()) tap(day);
		}
		// The selected day is the day of the month, and the selected month is the Calendar.MONTH
		// index.
		assertEquals(TimeLogic.getDateField(other, Calendar.DAY_OF_MONTH), control.getSelectedDay());
		assertEquals(TimeLogic.getDateField(other, Calendar.MONTH), control.getSelectedMonth());
	}

	/** The first weekday on or before (step -1) or after (step 1) the 1st of a month: where a grid starts or ends. */
	private static Calendar weekFrom1st(int monthsFromToday, int step) {
		Calendar cal = TimeLogic.getCalendar();
		TimeLogic.removeTime(cal);
		// The day is set to the 1st before months are added, so the addition never clips. Adding
		// one month to 31 January would otherwise land at the end of February.
		cal.set(Calendar.DATE, 1);
		cal.add(Calendar.MONTH, monthsFromToday);
		// Steps until the locale's first weekday. For a Wednesday 1st and Sunday-first weeks, step
		// -1 goes back 3 days and step 1 goes forward 4 days.
		while (cal.get(Calendar.DAY_OF_WEEK) != cal.getFirstDayOfWeek()) {
			TimeLogic.addDays(cal, step);
		}
		return cal;
	}

	@Test
	public void eachContraceptionTypeMarksItsReminderDaysCountedFromThePacksFirstDay() throws Exception {
		// The first pill was taken at 10:30 one cycle before the grid; the app moves that on by whole
		// cycles up to now (to 00:30 of the day).
		Calendar first = weekFrom1st(0, -1);
		// The first pill is 28 days, one full cycle, before the first cell of this month's grid.
		TimeLogic.addDays(first, -28);
		first.set(Calendar.HOUR_OF_DAY, 10);
		first.set(Calendar.MINUTE, 30);
		SettingsAttribute.PackFirstDay.setLong(app, first.getTimeInMillis());
		SettingsAttribute.HasPlacebo.setBoolean(app, true);
		// Marking a pill taken now lets the expectations treat every day up to today as taken,
		// except the missed one.
		LocalVariableSettings.setLong(LocalVariable.LastPillTaken, app, System.currentTimeMillis());
		long today = midnight(0).getTime();
		long missed = midnight(-1).getTime();
		// Yesterday's missed pill must show a pill mark rather than the taken mark.
		history.addUniqueEvent(new Date(missed), HistoryEventType.MissedPill);

		for (ContraceptionType type : ContraceptionType.values()) {
			// The type is stored as its ordinal.
			SettingsAttribute.ContraceptionType.setInt(app, type.ordinal());
			CalendarActivity activity = start();
			// Read back after start, because the app moves the first day on by whole cycles. Its
			// midnight is where cycle days are counted from.
			long firstDay = TimeLogic.removeTime(SettingsAttribute.PackFirstDay.getDate(app)).getTime();
			for (Day day : days(activity.findViewById(R.id.calendar))) {
				long date = (Long) day.getTag();
				// Rounding absorbs 23- and 25-hour days at daylight-saving changes. A 25-hour gap
				// gives about 1.04, which rounds to 1.
				long n = Math.round((date - firstDay) / (double) TimeLogic.milisecondsInDay);
				// Gives cycle days 1 to 28 for n of 0 or more. For example, n = 29 gives day 2.
				long cycleDay = n % 28 + 1;
				int expected = 0;
				if (n < 0) {
					// Before the pack's first day: no mark.
				} else if (type == ContraceptionType.Pill) {
					// Every day has a reminder: 21 pills, then placebos.
					boolean taken = date <= today && date != missed;
					expected = taken ? R.drawable.mark_taken : cycleDay <= 21 ? R.drawable.mark_pill : R.drawable.mark_pill_placebo;
				} else if (cycleDay == 1) {
					expected = type == ContraceptionType.Ring ? R.drawable.mark_ring : R.drawable.mark_patch;
				} else if (cycleDay == 22) {
					expected = type == ContraceptionType.Ring ? R.drawable.mark_ring_remove : R.drawable.mark_patch_remove;
				} else if (type == ContraceptionType.Patch && (cycleDay == 8 || cycleDay == 15)) {
					expected = R.drawable.mark_patch_replace;
				}
				assertEquals(type + " on " + new Date(date), expected, mark(day));
			}
		}
	}

	@Test
	public void theMonthsLoadedWindowCoversTheNeighbouringDaysTheGridShows() throws Exception {
		// Two months ahead every day of the grid is a future day of the packs, with a mark.
		SettingsAttribute.HasPlacebo.setBoolean(app, true);
		// The first cell of the grid two months ahead. It can fall in the month before that one.
		Date lead = weekFrom1st(2, -1).getTime();
		Calendar cal = weekFrom1st(3, 1);
		// One millisecond before the next grid would start: the last moment of this grid's final
		// day, which can fall in the following month.
		Date lastMillisecond = new Date(cal.getTimeInMillis() - 1);
		history.addUniqueEvent(lead, HistoryEventType.Cramps);
		// Events at both edges check that the loaded window spans the whole grid, not just the
		// month.
		history.addUniqueEvent(lastMillisecond, HistoryEventType.Acne);

		CalendarActivity activity = start();
		activity.findViewById(R.id.arrow_right).performClick();
		// Two taps on the right arrow move forward two months.
		activity.findViewById(R.id.arrow_right).performClick();
		idle();
		List<Day> grid = days(activity.findViewById(R.id.calendar));
		Day first = grid.get(0);
		Day last = grid.get(grid.size() - 1);
		assertEquals(lead.getTime(), (long) (Long) first.getTag());
		assertEquals(TimeLogic.removeTime(lastMillisecond).getTime(), (long) (Long) last.getTag());
		assertEquals(asList(R.drawable.symptom_cramps_s), symptoms(first));
		assertEquals(asList(R.drawable.symptom_acne_s), symptoms(last));
		// Both edge days are future days of the packs, so each has a mark.
		assertTrue(mark(first) != 0 && mark(last) != 0);
	}
}
