/*
 * Edits the single note stored for a date. onCreate takes the date from the "startDate" extra, or
 * the current time if it is missing, and loads the note for that date or prepares a new one. The
 * check button saves by adding, updating or deleting the record, and the cross button closes
 * without saving. RESULT_OK is set only when stored data changed, and the caller uses it to reload
 * its history.
 */
package com.symelio.mypill.calendar;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.actionbarsherlock.app.SherlockActivity;
import com.symelio.mypill.R;
import com.symelio.mypill.dao.HistoryEventType;
import com.symelio.mypill.dao.ThemeColor;
import com.symelio.mypill.dao.ThemeColorCategory;
import com.symelio.mypill.database.HistoryHelper;
import com.symelio.mypill.database.HistoryRecord;
import com.symelio.mypill.generic.controls.NavigationBar;
import com.symelio.mypill.logic.ServiceManager;
import com.symelio.mypill.logic.TimeLogic;

import java.util.Date;

public class EditNoteActivity extends SherlockActivity implements View.OnClickListener {
	private NavigationBar navigationBar;
	private HistoryHelper historyHelper;
	private HistoryRecord record;
	/**
	 * True when no note was stored for the date, so saving must add the record instead of updating
	 * it.
	 */
	private boolean newNote;
	private Date date;
	private EditText editText;
	private InputMethodManager imm;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_note);
		ServiceManager.getInstance().initServices(this);

		ViewGroup root = (ViewGroup) findViewById(R.id.edit_note_root);
		navigationBar = new NavigationBar(this, root, R.string.Editnote);
		navigationBar.addButton(R.drawable.navbar_cross, "cancel", this);
		navigationBar.addButton(R.drawable.navbar_check, "save", this);

		historyHelper = new HistoryHelper(this);
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

		date = (Date) getIntent().getSerializableExtra("startDate");
		if (date == null) {
			date = TimeLogic.now();
		}
		record = historyHelper.getUniqueEvent(date, HistoryEventType.Note);
		if (record == null) {
			newNote = true;
			record = new HistoryRecord(HistoryEventType.Note, date);
		}

		editText = (EditText) findViewById(R.id.edtNoteText);
		editText.setText(record.text);
		ThemeColor.setTextAttributes(editText, ThemeColorCategory.App, false);
	}

	private void saveAndClose() {
		String newText = editText.getText().toString();
		// A new record may have null text, and equals(null) is false, so an empty entry still
		// counts as changed here until the check below.
		boolean changed = !newText.equals(record.text);
		if (changed) {
			record.text = newText;
			if (newNote) {
				// An empty new note stores nothing, so changed is reset and no RESULT_OK is sent.
				if (record.text.length() > 0) {
					historyHelper.addEvent(record);
				} else {
					changed = false;
				}
			} else {
				if (record.text.length() > 0) {
					historyHelper.updateEvent(record);
				} else {
					// Clearing an existing note deletes it instead of storing empty text.
					historyHelper.deleteUniqueEvent(date, HistoryEventType.Note);
				}
			}
		}
		// Without RESULT_OK the calendar does not reload its history.
		if (changed) {
			setResult(RESULT_OK);
		}
		finish();
	}

	@Override
	public void onClick(View v) {
		String tag = (String) v.getTag();
		// The keyboard is hidden before either action closes the screen.
		imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
		if ("save".equals(tag)) {
			saveAndClose();
		} else if ("cancel".equals(tag)) {
			finish();
		}
	}
}
