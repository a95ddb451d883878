/*
 * Drives EditNoteActivity through Robolectric for one fixed day: each test seeds HistoryHelper if
 * needed, opens the editor with that day as the startDate extra, edits its text field and presses
 * save or cancel. It then checks the result code the editor finished with and the Note event
 * stored for the day. open() reads the stored note when the activity is set up, so records must be
 * added before it is called.
 */
package com.symelio.mypill.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.EditText;

import com.symelio.mypill.AppHost;
import com.symelio.mypill.R;
import com.symelio.mypill.dao.HistoryEventType;
import com.symelio.mypill.database.HistoryHelper;
import com.symelio.mypill.database.HistoryRecord;
import com.symelio.mypill.logic.TimeLogic;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.Date;

/** The note editor, started with the date extra the day menu and the history list give it. */
@RunWith(RobolectricTestRunner.class)
public class EditNoteActivityTest {

	private Application app;
	private HistoryHelper history;
	private Date day;

	@Before
	public void setUp() throws Exception {
		app = AppHost.start();
		history = new HistoryHelper(app);
		// The day is 15 January 2021 with its time removed, so it is that day's midnight; later
		// lookups by this date match any event on the same day.
		Calendar cal = TimeLogic.getCalendar();
		cal.set(2021, Calendar.JANUARY, 15);
		TimeLogic.removeTime(cal);
		day = cal.getTime();
	}

	private EditNoteActivity open() {
		Intent intent = new Intent(app, EditNoteActivity.class).putExtra("startDate", day);
		return Robolectric.buildActivity(EditNoteActivity.class, intent).setup().get();
	}

	private static EditText text(EditNoteActivity editor) {
		return (EditText) editor.findViewById(R.id.edtNoteText);
	}

	/** Presses a navigation bar button ("save" or "cancel") and returns the result the editor finished with. */
	private static int press(EditNoteActivity editor, String button) {
		editor.findViewById(R.id.navigation_bar_buttons).findViewWithTag(button).performClick();
		// Both buttons must finish the editor; the result code is then read from its shadow.
		assertTrue(editor.isFinishing());
		return shadowOf(editor).getResultCode();
	}

	private String note() {
		// getUniqueEvent finds the day's Note event by day and type, so a note stored an hour
		// after midnight is still found; no note maps to null text.
		HistoryRecord note = history.getUniqueEvent(day, HistoryEventType.Note);
		return note == null ? null : note.text;
	}

	@Test
	public void aNewNoteIsStoredOnItsDay() {
		EditNoteActivity editor = open();
		// A day with no note opens with an empty field.
		assertEquals("", text(editor).getText().toString());
		text(editor).setText("Started antibiotics");
		assertEquals(Activity.RESULT_OK, press(editor, "save"));
		assertEquals("Started antibiotics", note());
		// The stored note carries the date passed as the extra, here the day's midnight.
		assertEquals(day, history.getUniqueEvent(day, HistoryEventType.Note).date);
	}

	@Test
	public void saveReportsAChangeOnlyWhenTheStoredNoteChanged() {
		// An empty new note stores nothing.
		assertEquals(Activity.RESULT_CANCELED, press(open(), "save"));
		// RESULT_CANCELED and no rows at all: an empty new note is not stored as a blank event.
		assertEquals(0, history.getAllEvents().size());

		// The note is dated one hour into the day, and a Headache on the same day checks that
		// later saves and deletes touch only the Note.
		history.addEvent(new HistoryRecord(HistoryEventType.Note, new Date(day.getTime() + 3600000), "Dentist"));
		history.addUniqueEvent(day, HistoryEventType.Headache);

		// Shown, and saved unchanged.
		EditNoteActivity editor = open();
		assertEquals("Dentist", text(editor).getText().toString());
		// Saving the same text reports no change.
		assertEquals(Activity.RESULT_CANCELED, press(editor, "save"));

		// Cancel keeps the stored note.
		editor = open();
		text(editor).setText("Dentist at 9");
		assertEquals(Activity.RESULT_CANCELED, press(editor, "cancel"));
		assertEquals("Dentist", note());

		editor = open();
		text(editor).setText("Dentist at 9");
		assertEquals(Activity.RESULT_OK, press(editor, "save"));
		assertEquals("Dentist at 9", note());
		// Still two events, so the edited note replaced the old one rather than being added beside
		// it.
		assertEquals(2, history.getAllEvents().size());

		// Clearing the text deletes the note, and only the note.
		editor = open();
		text(editor).setText("");
		assertEquals(Activity.RESULT_OK, press(editor, "save"));
		assertNull(note());
		// The only event left is the Headache, so an empty save deletes the Note row alone.
		assertEquals(HistoryEventType.Headache, history.getAllEvents().get(0).event);
		assertEquals(1, history.getAllEvents().size());
	}
}
