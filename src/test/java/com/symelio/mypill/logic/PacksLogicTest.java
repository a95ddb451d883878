/*
 * Robolectric tests for the pack rules under the pack screen, run in the zone PackActivityTest
 * supplies, with the first pack day set eight days back. packs builds a PacksLogic and updates it,
 * as each app start does, and reading the packs back again shows what was saved. The tests cover
 * the missed-pill scan, a new day and a config change redrawing the saved packs, finding a day and
 * stepping to the next, marking pills taken or missed, DayInfo's counts for patch and pill cycles,
 * and day arithmetic across clock changes. The default time zone is changed for each test and
 * restored afterwards.
 */
package com.symelio.mypill.logic;

import static com.symelio.mypill.pack.PackActivityTest.day;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.symelio.commons.LocalVariableSettings;
import com.symelio.mypill.AppHost;
import com.symelio.mypill.dao.DayState;
import com.symelio.mypill.dao.HistoryEventType;
import com.symelio.mypill.database.HistoryHelper;
import com.symelio.mypill.database.HistoryRecord;
import com.symelio.mypill.logic.PacksLogic.RedrawResult;
import com.symelio.mypill.pack.PackActivityTest;
import com.symelio.mypill.settings.LocalVariable;
import com.symelio.mypill.settings.SettingsAttribute;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

/** The rules under the pack screen: PacksLogic, DayInfo and TimeLogic. */
@RunWith(RobolectricTestRunner.class)
public class PacksLogicTest {

	private static final long HOUR = TimeLogic.milisecondsInHour;
	/**
	 * The zone in force before the test, restored in tearDown, since setUp and one test replace
	 * the default.
	 */
	private final TimeZone zone = TimeZone.getDefault();
	private Application app;
	private HistoryHelper history;

	@Before
	public void setUp() throws Exception {
		TimeZone.setDefault(PackActivityTest.noonZone());
		app = AppHost.start();
		history = new HistoryHelper(app);
		// With the first pack day at day(-8), today is index 8 of the first pack and day(-1) is
		// index 7.
		SettingsAttribute.PackFirstDay.setLong(app, day(-8));
	}

	@After
	public void tearDown() {
		TimeZone.setDefault(zone);
	}

	/** Reads (or builds) and updates the packs, as the app does at each start. */
	private PacksLogic packs() {
		// Three packs of 28 days from day(-8) reach day(75), which is day index 83.
		PacksLogic logic = PacksLogic.createInstance(app, history, 3, false);
		logic.updatePacks();
		return logic;
	}

	private long lastTaken() {
		return LocalVariableSettings.getLong(LocalVariable.LastPillTaken, app);
	}

	private List<Long> dates(HistoryEventType type) {
		List<Long> dates = new ArrayList<Long>();
		for (HistoryRecord record : history.getAllEvents()) {
			// Sorted dates of one event type, so lists can be compared however the history returns
			// them.
			if (record.event == type) dates.add(record.date.getTime());
		}
		Collections.sort(dates);
		return dates;
	}

	@Test
	public void theMissedPillScanMarksTheDaysSinceTheLastPillForAtMostFiveDays() {
		// The last pill is at day(-6), so days -5 to -1 are the five days since it, and each is
		// marked missed.
		LocalVariableSettings.setLong(LocalVariable.LastPillTaken, app, day(-6) + 9 * HOUR);
		PacksLogic logic = packs();
		List<Long> missed = new ArrayList<Long>();
		for (int i = -5; i < 0; i++) {
			missed.add(day(i));
			assertTrue(logic.findPill(day(i), null).getHasMissedPillRecord());
		}
		assertEquals(missed, dates(HistoryEventType.MissedPill));
		assertFalse(logic.findPill(day(-6), null).getHasMissedPillRecord());
		// After the scan, the last pill time moves to one second before today's midnight, and the
		// first pack must be redrawn.
		assertEquals(day(0) - 1000, lastTaken());
		assertEquals(RedrawResult.RedrawFirst, logic.getRedrawResult());
		// A second update records no duplicate missed days.
		packs();
		assertEquals(missed, dates(HistoryEventType.MissedPill));

		history.deleteAllEvents();
		// With the last pill at day(-7), six days would be missed, more than five, so none is
		// recorded.
		LocalVariableSettings.setLong(LocalVariable.LastPillTaken, app, day(-7) + 9 * HOUR);
		packs();
		assertTrue(dates(HistoryEventType.MissedPill).isEmpty());
	}

	@Test
	public void aNewDayMovesTodayInTheFirstPackAndAConfigChangeRebuildsAll() throws Exception {
		history.addUniqueEvent(new Date(day(-1)), HistoryEventType.Headache);
		packs().clearRedrawResult();
		// the saved packs as they were built yesterday
		ArrayNode saved = (ArrayNode) new ObjectMapper().readTree(app.openFileInput(PacksLogic.PACKS_FILENAME));
		ObjectNode first = (ObjectNode) saved.get(0);
		first.put("ti", 7);
		((ObjectNode) first.get("p").get(7)).put("pi", DayState.NORMAL_TODAY.ordinal());
		OutputStream out = app.openFileOutput(PacksLogic.PACKS_FILENAME, 0);
		out.write(saved.toString().getBytes("UTF-8"));
		out.close();
		LocalVariableSettings.setLong(LocalVariable.PacksBuildDate, app, day(-1));

		// Yesterday's day keeps its headache but is now shown as taken, today moves to index 8,
		// and the build date becomes today.
		PacksLogic logic = packs();
		assertEquals(RedrawResult.RedrawFirst, logic.getRedrawResult());
		assertEquals(day(0), logic.getTodayInfo().date.getTime());
		assertEquals(DayState.NORMAL_TODAY, logic.getTodayInfo().dayState);
		assertEquals(DayState.TAKEN, logic.findPill(day(-1), null).dayState);
		assertEquals(1, logic.findPill(day(-1), null).symptoms.size());
		assertEquals(day(0), LocalVariableSettings.getLong(LocalVariable.PacksBuildDate, app).longValue());

		// a first day two cycles back moves to the current cycle
		logic.clearRedrawResult();
		// A first day 56 days back, two 28-day cycles, moves forward to day(-8).
		SettingsAttribute.PackFirstDay.setLong(app, day(-64));
		logic.updatePacks();
		assertEquals(RedrawResult.RedrawAll, logic.getRedrawResult());
		assertEquals(day(-8), SettingsAttribute.PackFirstDay.getLong(app).longValue());

		logic.clearRedrawResult();
		SettingsAttribute.ActiveDays.setInt(app, 24);
		SettingsAttribute.BreakDays.setInt(app, 4);
		LocalVariableSettings.setBoolean(LocalVariable.PackConfigChangedFlag, app, true);
		logic.updatePacks();
		assertEquals(RedrawResult.RedrawAll, logic.getRedrawResult());
		// With 24 active days, day(15), which is index 23 from day(-8), is still active after the
		// rebuild.
		assertTrue(logic.findPill(day(15), null).isActive);
	}

	@Test
	public void findPillFindsTheDayOfADateAndStepsToTheNextDay() {
		packs();
		PacksLogic logic = packs(); // read back from the saved packs
		// day(-9) lies before the first pack, so no day is found.
		assertNull(logic.findPill(day(-9), null));
		ExtendedDayInfo last = logic.findPill(day(19) + 23 * HOUR, null);
		assertEquals(0, last.packIndex);
		assertEquals(27, last.indexInPack);
		// Passing the previous day lets the search step on; day(20), index 28, is the first day of
		// the second pack.
		ExtendedDayInfo next = logic.findPill(day(20), last);
		assertEquals(day(20), next.date.getTime());
		assertEquals(1, next.packIndex);
		ExtendedDayInfo end = logic.findPill(day(75), null);
		assertEquals(83, end.daysSinceFirst);
		// day(76) would be index 84, past the three packs, so the search returns null with or
		// without a previous day.
		assertNull(logic.findPill(day(76), end));
		assertNull(logic.findPill(day(76), null));
	}

	@Test
	public void markTakenAndMarkMissedChangeTheDayTheHistoryAndTheLastPill() {
		SettingsAttribute.TrackTakeTime.setBoolean(app, true);
		PacksLogic logic = packs();
		ExtendedDayInfo today = logic.findPill(day(0), null), past = logic.findPill(day(-2), null);
		try {
			// A null day is rejected with an exception.
			logic.markTakenPill(null);
			fail();
		} catch (IllegalArgumentException expected) {
		}

		logic.markMissedPill(past);
		// Marking the same day missed twice records one event, and the past day's state stays
		// normal.
		logic.markMissedPill(past);
		assertEquals(Collections.singletonList(day(-2)), dates(HistoryEventType.MissedPill));
		assertEquals(DayState.NORMAL, past.dayState);
		assertEquals(day(0) - 1000, lastTaken());

		assertTrue(logic.markTakenPill(today));
		// The second mark on the same day returns false and adds no event.
		assertFalse(logic.markTakenPill(today));
		assertEquals(1, dates(HistoryEventType.PillTaken).size());
		assertEquals(DayState.TAKEN_TODAY, today.dayState);

		// Marking a missed past day taken returns false, yet removes its missed event and shows it
		// as taken.
		assertFalse(logic.markTakenPill(past));
		assertTrue(dates(HistoryEventType.MissedPill).isEmpty());
		assertEquals(DayState.TAKEN, past.dayState);

		logic.markMissedPill(today);
		assertEquals(day(0) - 1000, lastTaken());
		assertEquals(DayState.NORMAL_TODAY, today.dayState);
		// Missing today, with take times tracked, puts the event after midnight, and a reread
		// finds it.
		assertTrue(dates(HistoryEventType.MissedPill).get(0) > day(0));
		assertTrue(packs().findPill(day(0), null).getHasMissedPillRecord());
	}

	@Test
	public void dayInfoCountsTheDayNumberReminderPulseAndPackIndex() {
		Date first = new Date(day(0));
		SettingsAttribute.ContraceptionType.setInt(app, 2); // patch, 3 patches of 7 days
		PackSetup patch = new PackSetup(app);
		DayInfo replace = new DayInfo(new Date(day(7)), first, patch);
		// Day numbers count from 1, so day(7) is day 8.
		assertEquals(8, replace.dayNumber);
		assertEquals(1, replace.reminderPulse);
		assertTrue(replace.hasReminder());
		DayInfo during = new DayInfo(new Date(day(9)), first, patch);
		assertEquals(3, during.reminderPulse);
		assertFalse(during.hasReminder());
		DayInfo remove = new DayInfo(new Date(day(21)), first, patch);
		assertTrue(remove.isFirstBreakDay && remove.hasReminder());
		// day(-3) falls in the cycle before, 3 days short of 28, so it is day 26.
		assertEquals(26, new DayInfo(new Date(day(-3)), first, patch).dayNumber);

		// a 42-day pill cycle fills packs of 28 and 14 days
		SettingsAttribute.ContraceptionType.setInt(app, 0);
		SettingsAttribute.ActiveDays.setInt(app, 35);
		PackSetup pill = new PackSetup(app);
		DayInfo second = new DayInfo(new Date(day(30)), first, pill);
		// Active days of 35 give a 42-day cycle; day(30) is day 31, in the 14-day second pack at
		// index 2.
		assertEquals(31, second.dayNumber);
		assertEquals(1, second.packIndex);
		assertEquals(2, second.indexInPack);
		assertEquals(14, second.daysInPack);
		DayInfo third = new DayInfo(new Date(day(44)), first, pill);
		// day(44) is 44 minus 42, so day 3 of the next cycle, in its first pack, which is pack
		// index 2.
		assertEquals(3, third.dayNumber);
		assertEquals(2, third.packIndex);
		assertEquals(2, third.indexInPack);
		// its pack starts on the second cycle's first day, and a copy moves on by itself
		assertEquals(day(42), third.getVisiblePackStartDate(0).getTime());
		// Stepping a copy leaves the original at day(44); only the original's own step moves it to
		// day(45).
		new DayInfo(third).nextDay(day(0));
		third.nextDay(day(0));
		assertEquals(day(45), third.date.getTime());
	}

	@Test
	public void daysBetweenDatesAndTheCycleStartHoldAcrossDaylightSaving() {
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
		// 29 March 2026 has 23 hours, 25 October 2026 has 25
		assertEquals(2, TimeLogic.getDaysBetweenDates(date(2026, 2, 28), date(2026, 2, 30)));
		assertEquals(-2, TimeLogic.getDaysBetweenDates(date(2026, 2, 30), date(2026, 2, 28)));
		assertEquals(2, TimeLogic.getDaysBetweenDates(date(2026, 9, 24), date(2026, 9, 26)));

		PackSetup setup = new PackSetup(app);
		Calendar start = TimeLogic.getCalendar();
		TimeLogic.removeTime(start);
		start.add(Calendar.DAY_OF_YEAR, -400); // a year and more back: past some clock changes
		// A first day 400 days back moves to the latest cycle start at or before now: a local
		// midnight a whole number of 28-day cycles later.
		long fixed = TimeLogic.fixPackFirstPill(start.getTimeInMillis(), setup);
		Calendar cycle = TimeLogic.getCalendar();
		cycle.setTimeInMillis(fixed);
		assertEquals(0, cycle.get(Calendar.HOUR_OF_DAY));
		assertEquals(0, TimeLogic.getDaysBetweenDates(start.getTime(), cycle.getTime()) % 28);
		assertTrue(fixed <= System.currentTimeMillis());
		cycle.add(Calendar.DAY_OF_MONTH, 28);
		assertTrue(cycle.getTimeInMillis() > System.currentTimeMillis());

		// a pack started today in the evening starts today
		Calendar evening = TimeLogic.getCalendar();
		evening.set(Calendar.HOUR_OF_DAY, 21);
		// A start time in today's evening is moved back to today's midnight.
		assertEquals(TimeLogic.getTodayMidnight().getTime(), TimeLogic.fixPackFirstPill(evening.getTimeInMillis(), setup));
	}

	private static Date date(int year, int month, int day) {
		// Builds the date at local midnight in the default zone, which the test has already set.
		return new GregorianCalendar(year, month, day).getTime();
	}
}
