package com.symelio.mypill.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.util.Log;

import com.symelio.mypill.dao.HistoryEventType;
import com.symelio.mypill.logic.TimeLogic;
import com.symelio.mypill.utils.Consts;
import com.bravomex.Utils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * This is a helper class which takes a ContentProvider and handles the database management
 */
public class HistoryHelper {
	
	private final Context context;
	
	public HistoryHelper(Context context) {
		this.context = context;
	}
	
	/**
	 * Add a event. Text may be null.
	 *
	 * @param entry New history data
	 */
	public long addEvent(HistoryRecord entry) {
		ContentValues cv = new ContentValues();
		long dbEntry = -1;

		/* Get all the data from the input arguments and put the into our data structure */
		cv.put(DatabaseSchemaEventsTable.COLUMN_TIMESTAMP, entry.date.getTime());
		cv.put(DatabaseSchemaEventsTable.COLUMN_TIMEZONE, entry.timezoneId);
		// Stored as the enum ordinal, matching what the provider queries and the migration write.
		cv.put(DatabaseSchemaEventsTable.COLUMN_EVENT_TYPE, entry.event.ordinal());
		cv.put(DatabaseSchemaEventsTable.COLUMN_TEXT, entry.text);

	    /* Store values at the events content provider */
		context.getContentResolver().insert(DatabaseProvider.getUriForEvent(), cv);
		Log.d(Utils.getLogTag(this), "Added history record " + entry + " to database.");
		return dbEntry;
	}
	
	/**
	 * Adds a date event (for events with only one instance a day, e.g. taken or break).
	 */
	public void addUniqueEvent(Date date, HistoryEventType type) {
		// No check for an existing row on that day; keeping one per day is up to callers, e.g. via
		// uniqueEventExists.
		HistoryRecord entry = new HistoryRecord(type, date);
		addEvent(entry);
	}
	
	public String getDefaultSort() {
		// Newest first. The single-record lookups below take the first row, so they return the
		// latest match.
		return DatabaseSchemaEventsTable.COLUMN_TIMESTAMP + " DESC";
	}

    /**
	 * Get a complete history.
	 *
	 * @return A linked list of the history records.
	 */
	public List<HistoryRecord> getAllEvents() {
		
		/* Initialize pill records list and get value from database */
		List<HistoryRecord> list;
		try {
			// The plain event URI with no selection returns the whole table.
			Cursor c = context.getContentResolver().query(DatabaseProvider.getUriForEvent(),
					DatabaseSchemaEventsTable.ALL_COLUMNS, null, null, getDefaultSort());
			
			list = readEventsFlat(c);
		} catch (SQLException ex) {
			Log.e(Utils.getLogTag(this), "Failed reading events for range", ex);
			throw ex;
		}
		return list;
	}

	/**
	 * Get a time range of data. The result is a hashmap with date as the key and the value is a linked list of pill
	 * records.
	 *
	 * @param from From date
	 * @param to   To date
	 * @return Pill history in the specified range
	 */
	public Map<Date, List<HistoryRecord>> getEvents(Date from, Date to, boolean removeTime, HistoryEventType eventType) {
		
		/* Initialize pill records list and get value from database */
		Map<Date, List<HistoryRecord>> events;
		try {
			Uri uri = DatabaseProvider.getUriForEventsInRange(from, to, removeTime);
			String selection = null;
			String[] selectionArgs = null;
			// A null eventType leaves the selection empty and returns every type.
			if (eventType != null) {
				selection = DatabaseSchemaEventsTable.COLUMN_EVENT_TYPE + "=?";
				selectionArgs = new String[]{String.valueOf(eventType.ordinal())};
			}
			Log.d(Utils.getLogTag(this), "Sending getEvents query to " + uri);
			Cursor c = context.getContentResolver().query(uri,
					DatabaseSchemaEventsTable.ALL_COLUMNS, selection, selectionArgs, getDefaultSort());
			
			// Keys are the local-midnight Dates from readEvents. The map is a HashMap, so day
			// order is lost, while each day's list keeps the DESC order.
			events = readEvents(c);
		} catch (SQLException ex) {
			Log.e(Utils.getLogTag(this), "Failed reading events for range", ex);
			events = new HashMap<Date, List<HistoryRecord>>();
		}
		return events;
	}
	
	/**
	 * Get all day events on a date
	 */
	public List<HistoryRecord> getEvents(Date date) {
		
		try {
			Cursor c = context.getContentResolver().query(DatabaseProvider.getUriForEventsForDay(date),
					DatabaseSchemaEventsTable.ALL_COLUMNS, null, null, getDefaultSort());
			
			Map<Date, List<HistoryRecord>> rowsMap = readEvents(c);
			
			// The day URI spans one day, so a single key is expected and the first map value is
			// taken. No rows gives an empty list.
			if (rowsMap.size() > 0) {
				return rowsMap.values().iterator().next();
			}
			
		} catch (SQLException ex) {
			Log.e(Utils.getLogTag(this), "Failed reading events for range", ex);
		}
		
		return new LinkedList<HistoryRecord>();
	}

	/**
	 * Get a unique event for a date. Returns null if there is no such unique even.
	 */
	public HistoryRecord getUniqueEvent(Date date, HistoryEventType eventType) {
		try {
			Cursor c = context.getContentResolver().query(DatabaseProvider.getUriForEventsForDay(date),
					DatabaseSchemaEventsTable.ALL_COLUMNS, DatabaseSchemaEventsTable.COLUMN_EVENT_TYPE + "=?",
					new String[]{String.valueOf(eventType.ordinal())}, getDefaultSort());

			List<HistoryRecord> rows = readEventsFlat(c);

			// With duplicates on one day, the newest is returned because of the DESC sort; no row
			// returns null.
			if (rows.size() > 0) {
				return rows.get(0);
			}

		} catch (SQLException ex) {
			Log.e(Utils.getLogTag(this), "Failed reading events for range", ex);
		}

		return null;
	}

	/**
	 * Get event by its id
	 */
	public HistoryRecord getEvent(int id) {
		try {
			Cursor c = context.getContentResolver().query(DatabaseProvider.getUriForEvent(),
					DatabaseSchemaEventsTable.ALL_COLUMNS, DatabaseSchemaEventsTable.COLUMN_ROWID + "=?",
					new String[]{String.valueOf(id)}, getDefaultSort());

			// _id is the primary key, so at most one row matches; none gives null.
			List<HistoryRecord> rows = readEventsFlat(c);

			if (rows.size() > 0) {
				return rows.get(0);
			}

		} catch (SQLException ex) {
			Log.e(Utils.getLogTag(this), "No event with id " + id, ex);
		}

		return null;
	}

	/**
	 * Updates an event in the database. Usually used to set subjective event type and text.
	 *
	 * @param entry Updated event, has ID set.
	 */
	public int updateEvent(HistoryRecord entry) {
		int rowsUpdated = 0;
		ContentValues cv = new ContentValues();

		/* Get all the data from the input arguments and put the into our data structure
		 * Note we don't update other columns like date, it is an 'override' routine.
		 */
		cv.put(DatabaseSchemaEventsTable.COLUMN_EVENT_TYPE, entry.event.ordinal());
		cv.put(DatabaseSchemaEventsTable.COLUMN_TEXT, entry.text);

		/* Update database */
		try {
			// The row is chosen by entry.id. If no row has it, 0 is returned and nothing changes.
			rowsUpdated = context.getContentResolver().update(DatabaseProvider.getUriForEvent(), cv,
					DatabaseSchemaEventsTable.COLUMN_ROWID + "=?", new String[]{String.valueOf(entry.id)});
			Log.d(Utils.getLogTag(this), "Updated " + rowsUpdated + " rows at database for history record " + entry + ".");
		} catch (SQLException ex) {
			Log.e(Utils.getLogTag(this), "Error updating row with id " + entry.id, ex);
		}
		return rowsUpdated;
	}

	/**
	 * Delete history row with given id
	 */
	public int deleteEvent(int rowId) {
		int rowsDeleted = 0;
		try {
			rowsDeleted = context.getContentResolver().delete(DatabaseProvider.getUriForEvent(),
					DatabaseSchemaEventsTable.COLUMN_ROWID + "=?",
					new String[]{String.valueOf(rowId)});
			Log.d(Utils.getLogTag(this), "Deleted " + rowsDeleted + " rows at database for history record with ID " + rowId + ".");
		} catch (SQLException ex) {
			Log.e(Utils.getLogTag(this), "Error deleting row with id " + rowId, ex);
		}
		return rowsDeleted;
	}

	/**
	 * Delete all events
	 */
	public int deleteAllEvents() {
		int rowsDeleted = 0;
		try {
			// A null selection on the event URI makes the provider delete every row.
			rowsDeleted = context.getContentResolver().delete(DatabaseProvider.getUriForEvent(),
					null, null);
			Log.d(Utils.getLogTag(this), "Deleted " + rowsDeleted + " history records at database (all).");
		} catch (SQLException ex) {
			Log.e(Utils.getLogTag(this), "Error deleting all events", ex);
		}
		return rowsDeleted;
	}

	/**
	 * Delete unique event
	 */
	public int deleteUniqueEvent(Date date, HistoryEventType historyEventType) {
		int rowsDeleted = 0;
		try {
			// Deletes every row of that type in the day window, not just one, so duplicates are
			// cleared too.
			rowsDeleted = context.getContentResolver().delete(DatabaseProvider.getUriForEventsForDay(date),
					DatabaseSchemaEventsTable.COLUMN_EVENT_TYPE + "=?",
					new String[]{String.valueOf(historyEventType.ordinal())});
			Log.d(Utils.getLogTag(this), "Deleted " + rowsDeleted + " rows at database for unique-event history record at date " + date + " and type " + historyEventType + ".");
		} catch (SQLException ex) {
			Log.e(Utils.getLogTag(this), "Error deleting unique event " + historyEventType + " for date " + date, ex);
		}
		return rowsDeleted;
	}

	/**
	 * Returns if a unique event entry exists in the DB
	 */
	public boolean uniqueEventExists(HistoryRecord entry) {
		return uniqueEventExists(entry.date, entry.event);
	}
	
	/**
	 * Returns if a unique event entry exists in the DB
	 */
	public boolean uniqueEventExists(Date date, HistoryEventType eventType) {
		HistoryRecord unique = getUniqueEvent(date, eventType);
		return unique != null;
	}
	
	/**
	 * Helper function. Use cursor's result to create a HashMap containing the wanted data.
	 *
	 * @param cursor Cursor to use as the result
	 * @return HashMap with the result.
	 */
	private Map<Date, List<HistoryRecord>> readEvents(Cursor cursor) {

		/* Initialize pill records list and save it */
		Map<Date, List<HistoryRecord>> rows = new HashMap<Date, List<HistoryRecord>>();

		// One Calendar is reused; setTime resets it for each row before the time is cut.
		Calendar cal = TimeLogic.getCalendar();
		if (cursor != null) {
			while (cursor.moveToNext()) {
				HistoryRecord entry = new HistoryRecord(cursor);
				// we compute a key for masking the timestamp (and timezone out)
				cal.setTime(entry.date);
				// Entries of the same local day share one key: any timestamp during that day maps
				// to its midnight.
				TimeLogic.removeTime(cal);
				Date key = cal.getTime();
				Log.v(Utils.getLogTag(this), "Read event - " + entry + " / key = " + TimeLogic.datetimeFormatter.format(cal.getTime()));
				if (!rows.containsKey(key)) {
					rows.put(key, new LinkedList<HistoryRecord>());
				}
                rows.get(key).add(entry);
			}

			// The cursor is closed here, so callers must not reuse it. A null cursor yields an
			// empty result.
			cursor.close();
		}

		return rows;
	}
	
	/**
	 * Helper function. Creates a flat list from a result.
	 */
	private List<HistoryRecord> readEventsFlat(Cursor cursor) {
		
		/* Initialize pill records list and save it */
		List<HistoryRecord> rows = new LinkedList<HistoryRecord>();
		
		if (cursor != null) {
			while (cursor.moveToNext()) {
				HistoryRecord row = new HistoryRecord(cursor);
				rows.add(row);
			}
			
			cursor.close();
		}
		
		return rows;
	}
	
	// ---------------------------------------------------------------------------------------------------
	// csv export
	// ---------------------------------------------------------------------------------------------------
	
	public File exportDatabaseToCSV() {
		FileWriter fw = null;
		BufferedWriter out = null;
		File file = null;

		StringBuilder info = new StringBuilder();
		// Header row. Each record adds the date in double quotes (it holds commas), the event name,
		// then the text in double quotes (empty quotes when text is null).
		info.append("Date").append(",").append("Event").append(",").append("Text").append("\n");
		try {
			DateFormat df = SimpleDateFormat.getDateTimeInstance();
			List<HistoryRecord> events = getAllEvents();
			for (HistoryRecord ev: events) {
				String date = df.format(ev.date);
				info.append("\"").append(date).append("\",")
						.append(ev.event.toString())
						.append(",\"");
				if (ev.text != null) {
					info.append(ev.text.replace("\"", "\"\""));
				}
				info.append("\"\n");
			}


			// The whole CSV is built in memory first, so a read failure leaves any existing file
			// untouched.
			File folder = new File(Consts.EXPORT_DATA_FOLDER);
			//noinspection ResultOfMethodCallIgnored
			folder.mkdirs();
			file = new File(Consts.EXPORT_DATA_FILE);
			fw = new FileWriter(file);
			out = new BufferedWriter(fw);
			out.write(info.toString());
			out.close();
			Log.d(Utils.getLogTag(this), "Exported history events " + fw.toString());

		} catch (Exception e) {
			Log.e(Utils.getLogTag(this), "Export to CSV failed", e);
			// Any failure returns null, even when the file was partly written.
			file = null;
		} finally {
			// out was already closed on success; closing again here only matters on the error
			// path.
			try {
				if (out != null) out.close();
			} catch (Exception ignore) {}
			try {if (fw != null) fw.close();
			} catch (Exception ignore) {}
		}

		return file;
	}
}
