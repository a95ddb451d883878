/*
 * Shows the history as a month calendar above a list of history records, either for the selected
 * day or for all records in list mode, where selectedDate is 0 and the calendar is hidden.
 * loadMonthData fills caches of records, day info and mark drawables for a window around the
 * selected month, and CalendarDelegate reads those caches when the calendar asks for marks and
 * symptom icons. The list is fed by a CursorLoader, which updateAdapter restarts whenever the
 * selected date or the history changes, and CustomViewBinder fills each row. Context menus on list
 * rows delete or edit notes. Context menus on calendar days go to DayContextLogic, whose redraw
 * callbacks reload the caches and set flags that the pack screen reads. A successful return from
 * EditNoteActivity triggers the same reload.
 */
package com.symelio.mypill.calendar;

import android.app.ListActivity;
import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.symelio.commons.LocalVariableSettings;
import com.symelio.commons.app.calendar.CalendarControl;
import com.symelio.commons.app.calendar.Day;
import com.symelio.mypill.R;
import com.symelio.mypill.dao.HistoryEventType;
import com.symelio.mypill.dao.Symptom;
import com.symelio.mypill.dao.ThemeColor;
import com.symelio.mypill.dao.ThemeColorCategory;
import com.symelio.mypill.database.DatabaseProvider;
import com.symelio.mypill.database.DatabaseSchemaEventsTable;
import com.symelio.mypill.database.HistoryHelper;
import com.symelio.mypill.database.HistoryRecord;
import com.symelio.mypill.generic.controls.NavigationBar;
import com.symelio.mypill.logic.DayContextLogic;
import com.symelio.mypill.logic.ExtendedDayInfo;
import com.symelio.mypill.logic.PackSetup;
import com.symelio.mypill.logic.PacksLogic;
import com.symelio.mypill.logic.ServiceManager;
import com.symelio.mypill.logic.TimeLogic;
import com.symelio.mypill.reminders.ReminderLogic;
import com.symelio.mypill.settings.LocalVariable;
import com.symelio.mypill.settings.SettingsAttribute;
import com.bravomex.Utils;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class CalendarActivity extends ListActivity implements DayContextLogic.DayContextListener {
	/**
	 * Request code for EditNoteActivity; onActivityResult reloads the history only for this code
	 * together with RESULT_OK.
	 */
	private final static int REQUEST_CODE_SELFNOTE = 1;
	
	/**
	 * History records keyed by day date, covering the window built by loadMonthData; symptom icons
	 * are drawn from them.
	 */
	private Map<Date, List<HistoryRecord>> monthRecords;
	/**
	 * Mark drawable id per day; a day without an entry makes getMarkResourceId return 0.
	 */
	private Map<Date, Integer> monthMarks;
	private HistoryHelper historyHelper;
	private DayContextLogic dayContextLogic;
	private PacksLogic packsLogic;
	private ReminderLogic reminderLogic;
	private ListViewLoaderAdapter listViewLoaderAdapter = new ListViewLoaderAdapter();
	private SimpleCursorAdapter adapter;
	/**
	 * Record of the list row whose context menu was opened last; the delete and edit items act on
	 * it.
	 */
	private HistoryRecord selectedRecord;
	private CalendarControl calendarControl;
	/**
	 * Day info per date for the day context menu; lookups build a Date from the day view's millis,
	 * so they must match the stored key exactly.
	 */
	private Map<Date, ExtendedDayInfo> monthDays;
	/**
	 * Selected day in millis, or 0 for list mode, which lists every event and hides the calendar.
	 */
	private long selectedDate;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Set view
		setContentView(R.layout.calendar_activity);
		ServiceManager.getInstance().initServices(this);

		ViewGroup root = (ViewGroup) findViewById(R.id.calendar_root);
		NavigationBar navigationBar = new NavigationBar(this, root, R.string.History);
		navigationBar.addButton(R.drawable.icon_calendar, null, new NavBarHandler());

		final int bgcolor = getResources().getColor(R.color.history_background);
		final View emptyView = findViewById(android.R.id.empty);
		emptyView.setBackgroundColor(bgcolor);

		// Setup. A screen saved in list mode (date 0) loads the current month, then goes back to
		// list mode below.
		if (savedInstanceState != null && savedInstanceState.getLong("date") != 0) {
			selectedDate = savedInstanceState.getLong("date");
		} else {
			selectedDate = System.currentTimeMillis();
		}
		historyHelper = new HistoryHelper(this);
		dayContextLogic = new DayContextLogic(this, this);
		// The pack logic is built with the configured number of pack pages.
		int numberOfPages = SettingsAttribute.PackPages.getInt(this);
		packsLogic = PacksLogic.createInstance(this, historyHelper, numberOfPages, false);
		reminderLogic = new ReminderLogic(this);

		ListView listView = getListView();
		listView.setBackgroundColor(bgcolor);
		registerForContextMenu(listView);
		// historyHelper must already exist here, because initLoader can call onCreateLoader at
		// once and that reads historyHelper.getDefaultSort().
		initAdapter();

		CalendarControl.ThemeColors themeColors = new CalendarControl.ThemeColors();
		themeColors.normalDayText = ThemeColor.TEXT_COLOR.getColor(ThemeColorCategory.App);
		themeColors.selectedDayBackground = ThemeColor.DARK1.getColor(ThemeColorCategory.App);

		// Display month-related data
		loadMonthData();
		// The caches are filled first, because the delegate set here reads monthMarks and
		// monthRecords.
		calendarControl = (CalendarControl) findViewById(R.id.calendar);
		calendarControl.setDelegate(new CalendarDelegate());
		calendarControl.setTimeZone(TimeLogic.getCalendar().getTimeZone());
		calendarControl.setThemeColors(themeColors);
		calendarControl.setSelectedDate(selectedDate);
		calendarControl.reload();
		// The -1 default keeps a missing key from counting as list mode. selectedDate is now
		// non-zero, so the toggle switches it to 0, hides the calendar and reloads the list.
		if (savedInstanceState != null && savedInstanceState.getLong("date", -1) == 0) {
			new NavBarHandler().onClick(null);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		ServiceManager.getInstance().activityResumed(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every result is forwarded to the services, whatever its request code.
		ServiceManager.getInstance().onActivityResult(requestCode, resultCode, data);
		// A saved or cleared note changes its day's menu item, here and on the pack screen.
		if (requestCode == REQUEST_CODE_SELFNOTE && resultCode == RESULT_OK) {
			historyChanged(LocalVariable.PackConfigChangedFlag);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putLong("date", selectedDate);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// Both list rows and calendar Day views are registered for context menus, so the branch is
		// chosen by view type.
		if (v instanceof ListView) {
			AdapterView.AdapterContextMenuInfo info;
			// If menuInfo is not adapter info, the error is logged and no menu is shown.
			try {
				info = (AdapterView.AdapterContextMenuInfo) menuInfo;
			} catch (ClassCastException e) {
				Log.e(Utils.getLogTag(this), "bad menuInfo", e);
				return;
			}

			// The row may be scrolled off screen; in that case the adapter binds a fresh view, so
			// its tag still holds the record.
			View rowView = getViewByPosition(info.position, (ListView) v);
			selectedRecord = (HistoryRecord) rowView.getTag();
			if (selectedRecord != null) {
				getMenuInflater().inflate(R.menu.calendar_event, menu);
				MenuItem menuItem = menu.findItem(R.id.edit_event);
				// Only notes can be edited; every record gets the delete item.
				menuItem.setVisible(selectedRecord.event == HistoryEventType.Note);
			}
		} else if (v instanceof Day) {
			// Day views carry their date millis as their tag. Days outside the loaded window are
			// not in monthDays and get no menu.
			Long date = (Long) v.getTag();
			ExtendedDayInfo day = monthDays.get(new Date(date));
			if (day != null) {
				dayContextLogic.createContextMenu(day, packsLogic, getMenuInflater(), menu);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// True for this screen's own items. Other items go to DayContextLogic and then to super,
		// and false is returned only if neither handles them.
		boolean result = true;
		switch (item.getItemId()) {
		case R.id.delete_event:
			Log.d(Utils.getLogTag(CalendarActivity.this), "Delete note chosen");
			// selectedRecord was set when the row's menu was created in onCreateContextMenu.
			historyHelper.deleteEvent(selectedRecord.id);
			historyChanged(LocalVariable.MissedPillRemovedFlag);
			break;
		case R.id.edit_event:
			Log.d(Utils.getLogTag(CalendarActivity.this), "Edit note event chosen");
			Intent editNoteIntent = new Intent(this, EditNoteActivity.class);
			// The note's date is passed on, so EditNoteActivity loads the note stored for that
			// date.
			editNoteIntent.putExtra("startDate", selectedRecord.date);
			startActivityForResult(editNoteIntent, REQUEST_CODE_SELFNOTE);
			break;
		default:
			boolean res = dayContextLogic.contextItemSelected(item, packsLogic, reminderLogic);
			if (!res && !super.onContextItemSelected(item)) {
				result = false;
			}
		}
		return result;
	}

	/**
	 * The day menu's changes reach the pack screen through PackConfigChangedFlag: it rebuilds its packs
	 * from the history when it resumes or the app starts again (MissedPillRemovedFlag would resync only
	 * the missed pills of its first pack).
	 */
	@Override
	public void redrawDay(ExtendedDayInfo day) {
		historyChanged(LocalVariable.PackConfigChangedFlag);
	}

	@Override
	public void redrawPacks(boolean onlyFirst) {
		// Unlike historyChanged, this reloads the whole calendar and not only the selected day.
		LocalVariableSettings.setBoolean(LocalVariable.PackConfigChangedFlag, this, true);
		loadMonthData();
		calendarControl.reload();
		updateAdapter();
	}

	/**
	 * Sets the flag that makes the pack screen take the history change, and reloads the month cache,
	 * the selected day (only that day is redrawn) and the list, whose cursor does not see the changed
	 * history. In list mode (selectedDate 0) there is no month to load: the hidden calendar loads
	 * today's month when it shows again.
	 */
	private void historyChanged(LocalVariable packsFlag) {
		LocalVariableSettings.setBoolean(packsFlag, this, true);
		if (selectedDate != 0) {
			loadMonthData();
			calendarControl.reloadSelectedDay();
		}
		updateAdapter();
	}

	/**
	 * Visible rows are taken from the list's children; other positions are rendered fresh.
	 * Example: the first visible position is 10 and there are 5 children, so positions 10 to 14
	 * are visible, and position 12 is child 2.
	 */
	private View getViewByPosition(int pos, ListView listView) {
		final int firstListItemPosition = listView.getFirstVisiblePosition();
		final int lastListItemPosition = firstListItemPosition + listView.getChildCount() - 1;

		if (pos < firstListItemPosition || pos > lastListItemPosition) {
			return listView.getAdapter().getView(pos, null, listView);
		} else {
			final int childIndex = pos - firstListItemPosition;
			return listView.getChildAt(childIndex);
		}
	}

	private void initAdapter() {
		// The three columns map in order to the date, event name and text views of the row;
		// CustomViewBinder fills them.
		String[] from = new String[] { "timestamp", "event", "text" };
		// Loader id 0 is the same id that updateAdapter restarts. The adapter starts with no
		// cursor until onLoadFinished swaps one in.
		getLoaderManager().initLoader(0, null, listViewLoaderAdapter);
		adapter = new SimpleCursorAdapter(this, R.layout.calendar_list_row, null, from, new int[] { R.id.calendar_list_date, R.id.calendar_list_eventname,
				R.id.calendar_list_text }, 0);
		adapter.setViewBinder(new CustomViewBinder());
		setListAdapter(adapter);
	}

	private void updateAdapter() {
		Log.v(Utils.getLogTag(this), "Updating adapter data for date " + selectedDate);
		// Restarting makes onCreateLoader run again, so the query uses the current selectedDate.
		getLoaderManager().restartLoader(0, null, listViewLoaderAdapter);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// A plain click opens the same context menu as a long press.
		v.showContextMenu();
	}

	private void loadMonthData() {
		// The window runs from 7 days before the 1st of the selected month to the 8th of the next
		// month, so days shown from the neighbouring months are covered. Example: for the 15th of
		// a month, go back to the 1st, minus 7 days gives start; plus 14 gives the 8th, and plus
		// one month gives end.
		Calendar cal = TimeLogic.getCalendar();
		cal.setTimeInMillis(selectedDate);
		TimeLogic.removeTime(cal);
		cal.set(Calendar.DATE, 1);
		cal.add(Calendar.DATE, -7);
		Date start = cal.getTime();
		cal.add(Calendar.DATE, 14);
		TimeLogic.add(cal, Calendar.MONTH, 1);
		Date end = cal.getTime();

		monthRecords = historyHelper.getEvents(start, end, true, null);
		Log.v(Utils.getLogTag(CalendarActivity.this), "Loaded month symptoms cache for dates " + start + " to " + end);

		monthMarks = new HashMap<Date, Integer>();
		monthDays = new HashMap<Date, ExtendedDayInfo>();
		// The last pill time and today's midnight decide whether a day counts as taken and which
		// image it gets.
		long lastPillTaken = LocalVariableSettings.getLong(LocalVariable.LastPillTaken, CalendarActivity.this);
		long todayMillis = TimeLogic.getTodayMidnight().getTime();
		// At midnight, as the packs count it: the stored first day may keep minutes of the time it
		// was set, and day 1 would then fall before it.
		Date packFirstDay = TimeLogic.getPackFirstPill(this);

		final PackSetup packSetup = new PackSetup(this);
		// If the pack starts after the window, no days are built and the caches stay empty.
		if (end.getTime() > packFirstDay.getTime()) {
			// The walk starts at the window start, even before the pack's first day; those early
			// days get day info but no mark.
			ExtendedDayInfo day = new ExtendedDayInfo(start, packFirstDay, packSetup);
			do {
				day.setHistoryInfo(monthRecords.get(day.date));
				day.chooseImage(lastPillTaken, todayMillis);
				// A copy is stored because the same day object is moved on by nextDay.
				monthDays.put(day.date, new ExtendedDayInfo(day));

				// Marks go only to reminder days from the pack's first day on.
				if (day.date.getTime() >= packFirstDay.getTime() && day.hasReminder()) {
					// Pill: taken, placebo or pill mark. Ring: insertion on day 1, removal
					// otherwise. Patch: apply on day 1, remove on the first break day, replace
					// otherwise.
					switch (packSetup.contraceptionType) {
					case Pill:
						if (day.wasTaken(lastPillTaken, todayMillis)) {
							monthMarks.put(day.date, R.drawable.mark_taken);
						} else if (day.isPlacebo) {
							monthMarks.put(day.date, R.drawable.mark_pill_placebo);
						} else {
							monthMarks.put(day.date, R.drawable.mark_pill);
						}
						break;
					case Ring:
						if (day.dayNumber == 1) {
							monthMarks.put(day.date, R.drawable.mark_ring);
						} else {
							monthMarks.put(day.date, R.drawable.mark_ring_remove);
						}
						break;
					case Patch:
						if (day.dayNumber == 1) {
							monthMarks.put(day.date, R.drawable.mark_patch);
						} else if (day.isFirstBreakDay) {
							monthMarks.put(day.date, R.drawable.mark_patch_remove);
						} else {
							monthMarks.put(day.date, R.drawable.mark_patch_replace);
						}
						break;
					}

				}

				// The loop includes end itself, because the test runs after each step.
				day.nextDay(todayMillis);
			} while (day.date.getTime() <= end.getTime());
		}
	}

	private class CustomViewBinder implements SimpleCursorAdapter.ViewBinder {
		/**
		 * Walks up the parents until it reaches item_root, and returns null if the top is reached
		 * without finding it.
		 */
		private View findItemRoot(View view) {
			while (view.getId() != R.id.item_root && view.getParent() != null) {
				view = (View) view.getParent();
			}
			if (view.getId() != R.id.item_root) {
				view = null;
			}
			return view;
		}

		@Override
		public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
			boolean handled = true;
			View rootView = findItemRoot(view);
			if (rootView == null) {
				throw new RuntimeException("Missing ListView item root with id item_root");
			}
			// The record is built for column 1 and shared with the other columns through the row's tag
			HistoryRecord record;
			// Other columns read the record from the tag, so in each row column 1 must be bound
			// before them.
			if (columnIndex == 1) {
				record = new HistoryRecord(cursor);
				rootView.setTag(record);
				rootView.setBackgroundColor(getResources().getColor(R.color.history_item));
			} else {
				record = (HistoryRecord) rootView.getTag();
			}

			// Columns are matched by name, so the order of the columns in the cursor does not
			// matter here.
			if (columnIndex == cursor.getColumnIndex("timestamp")) {
				TextView tv = (TextView) view;
				tv.setText(TimeLogic.shortDateFormatter.format(record.date));
				ThemeColor.setTextAttributes(tv, ThemeColorCategory.App, true);
			} else if (columnIndex == cursor.getColumnIndex("text")) {
				TextView tv = (TextView) view;
				// Text is shown only for non-empty notes; in every other case the view is removed
				// from the layout.
				if (record.text != null && record.text.length() > 0 && record.event == HistoryEventType.Note) {
					tv.setVisibility(View.VISIBLE);
					tv.setText(record.text);
					ThemeColor.setTextAttributes(tv, ThemeColorCategory.App, false);
				} else {
					tv.setVisibility(View.GONE);
				}
			} else if (columnIndex == cursor.getColumnIndex("event")) {
				TextView tv = (TextView) view;
				String text = getResources().getString(record.event.getTextResId());
				// For a pill taken, the record's text is appended to the event name.
				if (record.event == HistoryEventType.PillTaken) {
					text += " - " + record.text;
				}
				tv.setText(text);
				ThemeColor.setTextAttributes(tv, ThemeColorCategory.App, false);
			} else {
				// Returning false lets the adapter bind the column in its default way.
				handled = false;
			}
			return handled;
		}

	}

	private class ListViewLoaderAdapter implements LoaderManager.LoaderCallbacks<Cursor> {

		@Override
		public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
			Uri uri;
			// 0 queries every event, otherwise only the events of the selected day.
			if (selectedDate == 0) {
				uri = DatabaseProvider.getUriForEvent();
			} else {
				uri = DatabaseProvider.getUriForEventsForDay(new Date(selectedDate));
			}
			Log.v(Utils.getLogTag(this), "Creating cursor for list view loader");
			return new CursorLoader(CalendarActivity.this, uri, DatabaseSchemaEventsTable.ALL_COLUMNS, null, null, historyHelper.getDefaultSort());
		}

		@Override
		public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
			// The loader owns the cursors, so the old one is swapped out and not closed here.
			adapter.swapCursor(cursor);
		}

		@Override
		public void onLoaderReset(Loader<Cursor> cursorLoader) {
			// The adapter drops its cursor before the loader releases it.
			adapter.swapCursor(null);
		}
	}

	private class CalendarDelegate implements CalendarControl.Delegate {
		@Override
		public void registerForContextMenu(View v) {
			CalendarActivity.this.registerForContextMenu(v);
		}

		@Override
		public void showContextMenu(View v) {
			CalendarActivity.this.openContextMenu(v);
		}

		@Override
		public void onMonthWillChange() {
			// Rebuilds the month caches from the current selectedDate before the month is redrawn.
			loadMonthData();
		}

		@Override
		public void onMonthChanged() {
		}

		@Override
		public void onSelectedDayChanged(long date) {
			// Choosing a day switches the list to that day's events.
			selectedDate = date;
			updateAdapter();
		}

		@Override
		public int getMarkResourceId(long date) {
			Integer mark = monthMarks.get(new Date(date));
			return mark != null ? mark : 0;
		}

		@Override
		public int[] getSymptomResourceIds(long date) {
			// One icon for each record that maps to a symptom; other records are skipped, and a
			// day without records gives an empty array.
			List<Integer> ids = new LinkedList<Integer>();
			List<HistoryRecord> events = monthRecords.get(new Date(date));
			if (events != null) {
				for (HistoryRecord event : events) {
					Symptom s = Symptom.fromHistoryEvent(event.event);
					if (s != null) {
						ids.add(s.getIconSelectedResId());
					}
				}
			}
			int[] res = new int[ids.size()];
			for (int i = 0; i < ids.size(); ++i) {
				res[i] = ids.get(i);
			}
			return res;
		}

	}

	private class NavBarHandler implements View.OnClickListener {

		@Override
		public void onClick(View view) {
			// Toggles between list mode (selectedDate 0, calendar hidden) and day mode, which
			// starts on the current time, with today's month loaded and redrawn.
			boolean show = selectedDate == 0;
			if (show) {
				selectedDate = System.currentTimeMillis();
				loadMonthData();
			} else {
				selectedDate = 0;
			}
			calendarControl.setSelectedDate(selectedDate);
			calendarControl.reload();
			calendarControl.setVisibility(show ? View.VISIBLE : View.GONE);
			updateAdapter();
		}
	}

}
