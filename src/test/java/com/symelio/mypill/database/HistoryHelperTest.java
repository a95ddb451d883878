package com.symelio.mypill.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.symelio.mypill.AppHost;
import com.symelio.mypill.dao.HistoryEventType;
import com.symelio.mypill.logic.TimeLogic;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/** HistoryHelper through DatabaseProvider, as the calendar, the note editor and the packs use it. */
@RunWith(RobolectricTestRunner.class)
public class HistoryHelperTest {

	private static final long HOUR = 3600000L;
	private final TimeZone zone = TimeZone.getDefault();
	private HistoryHelper history;

	@Before
	public void setUp() throws Exception {
		// A zone with daylight saving time, so days of 23 and 25 hours can be asked for.
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
		history = new HistoryHelper(AppHost.start());
	}

	@After
	public void restoreZone() {
		TimeZone.setDefault(zone);
	}

	private static Date midnight(int year, int month, int day) {
		Calendar cal = TimeLogic.getCalendar();
		cal.clear();
		cal.set(year, month, day);
		return cal.getTime();
	}

	private static List<HistoryEventType> types(List<HistoryRecord> records) {
		List<HistoryEventType> types = new ArrayList<HistoryEventType>();
		for (HistoryRecord record : records) {
			types.add(record.event);
		}
		return types;
	}

	@Test
	public void aDayRunsFromItsMidnightToItsLastMillisecond() {
		// An ordinary day, the 23-hour day of the spring change and the 25-hour day of the autumn one.
		for (Date day : Arrays.asList(midnight(2021, Calendar.JANUARY, 15), midnight(2021, Calendar.MARCH, 28),
				midnight(2021, Calendar.OCTOBER, 31))) {
			Date next = TimeLogic.addToDateField(day, Calendar.DAY_OF_MONTH, 1);
			history.addUniqueEvent(new Date(day.getTime() - 1), HistoryEventType.Spotting);
			history.addUniqueEvent(day, HistoryEventType.Headache);
			history.addUniqueEvent(new Date(next.getTime() - 1), HistoryEventType.Cramps);
			history.addUniqueEvent(next, HistoryEventType.Acne);

			// Any time of the day asks for the whole day; newest first.
			assertEquals(day.toString(), Arrays.asList(HistoryEventType.Cramps, HistoryEventType.Headache),
					types(history.getEvents(new Date(day.getTime() + 10 * HOUR))));

			// A range of days keys each event by its day; its end is that day's midnight.
			Map<Date, List<HistoryRecord>> range = history.getEvents(new Date(day.getTime() + 10 * HOUR),
					new Date(next.getTime() + 10 * HOUR), true, null);
			assertEquals(2, range.size());
			assertEquals(Arrays.asList(HistoryEventType.Cramps, HistoryEventType.Headache), types(range.get(day)));
			assertEquals(Arrays.asList(HistoryEventType.Acne), types(range.get(next)));
			// Exact bounds, and one type only.
			assertEquals(1, history.getEvents(day, new Date(next.getTime() - 1), false, null).size());
			range = history.getEvents(new Date(day.getTime() - 1), next, false, HistoryEventType.Spotting);
			assertEquals(Arrays.asList(HistoryEventType.Spotting), types(range.get(TimeLogic.removeTime(new Date(day.getTime() - 1)))));
			assertEquals(1, range.size());

			history.deleteAllEvents();
		}
	}

	@Test
	public void uniqueEventsAreFoundAndDeletedByDayAndType() {
		Date day = midnight(2021, Calendar.OCTOBER, 31);
		Date next = midnight(2021, Calendar.NOVEMBER, 1);
		history.addUniqueEvent(new Date(day.getTime() + 8 * HOUR), HistoryEventType.Bleeding);
		history.addUniqueEvent(new Date(next.getTime() - 1), HistoryEventType.Bleeding);
		history.addUniqueEvent(next, HistoryEventType.Bleeding);
		history.addEvent(new HistoryRecord(HistoryEventType.Note, day, "Dentist"));

		// The newest of a day's duplicates; other types and days do not count.
		assertEquals(new Date(next.getTime() - 1), history.getUniqueEvent(day, HistoryEventType.Bleeding).date);
		assertEquals("Dentist", history.getUniqueEvent(new Date(next.getTime() - 1), HistoryEventType.Note).text);
		assertTrue(history.uniqueEventExists(next, HistoryEventType.Bleeding));
		assertFalse(history.uniqueEventExists(day, HistoryEventType.Spotting));
		assertFalse(history.uniqueEventExists(next, HistoryEventType.Note));

		// Deleting a day's event of one type removes all of that day's duplicates and nothing else.
		assertEquals(2, history.deleteUniqueEvent(new Date(day.getTime() + 20 * HOUR), HistoryEventType.Bleeding));
		assertFalse(history.uniqueEventExists(day, HistoryEventType.Bleeding));
		assertTrue(history.uniqueEventExists(next, HistoryEventType.Bleeding));

		// Deleting by id removes that row only.
		HistoryRecord note = history.getUniqueEvent(day, HistoryEventType.Note);
		assertEquals(1, history.deleteEvent(note.id));
		assertEquals(0, history.deleteEvent(note.id));
		assertEquals(Arrays.asList(HistoryEventType.Bleeding), types(history.getAllEvents()));
	}
}
