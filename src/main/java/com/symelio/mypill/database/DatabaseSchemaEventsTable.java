/*
 * Creates the history table and, when upgrading from a schema below version 4, builds it, copies
 * rows of the old events table into it, and drops the old table. Old date strings become midnight
 * timestamps in the device's current zone, old event names become enum ordinals, and rows that
 * fail to parse are logged and skipped. DatabaseSchemaHelper calls both methods from its
 * open-helper callbacks.
 */
package com.symelio.mypill.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.symelio.mypill.dao.HistoryEventType;
import com.bravomex.Utils;

import java.util.TimeZone;

import org.joda.time.LocalDate;

/**
 * Describes the Pill Events table
 */
public class DatabaseSchemaEventsTable {
	// Name of the old table in the database
	public static final String OLD_TABLE_NAME = "PillEventsTable";

	// Name of the table in the database
	public static final String TABLE_NAME = "history";

	private static final String TAG = "HistoryEventsTable";

	// Names of columns in the DB [OLD]
	public static final String _COLUMN_DATE = "date";

	// Names of columns in the DB
	public static final String COLUMN_ROWID = "_id";
	public static final String COLUMN_TIMESTAMP = "timestamp";
	public static final String COLUMN_TIMEZONE = "timezone";
	/**
	 * Stores HistoryEventType.ordinal(), both here and in HistoryHelper queries, so reordering
	 * that enum changes what existing rows mean.
	 */
	public static final String COLUMN_EVENT_TYPE = "event";
	public static final String COLUMN_TEXT = "text";

	// A list of all columns, used for projections
	public static final String[] ALL_COLUMNS = {
			COLUMN_ROWID,
			COLUMN_TIMESTAMP,
			COLUMN_EVENT_TYPE,
			COLUMN_TEXT,
			COLUMN_TIMEZONE
	};

	/**
	 * Database creation SQL statement
	 */
	public static void onCreate(SQLiteDatabase database) {
		// Must stay identical to the CREATE statement in onUpgrade, which builds the same table
		// for upgraded databases.
		String sql = "CREATE TABLE " + TABLE_NAME + " (" +
				COLUMN_ROWID +
				" INTEGER PRIMARY KEY AUTOINCREMENT, " +
				COLUMN_TIMESTAMP + " LONG NOT NULL, " +
				COLUMN_TIMEZONE + " STRING NOT NULL, " +
				COLUMN_EVENT_TYPE + " INTEGER NOT NULL, " +
				COLUMN_TEXT + " TEXT" +
				");";
		database.execSQL(sql);
	}

	public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Only upgrades from below version 4 do anything; an upgrade starting at 4 or higher
		// leaves the schema untouched.
		if (oldVersion < 4) {
			db.execSQL("CREATE TABLE " + TABLE_NAME + " (" +
					COLUMN_ROWID +
					" INTEGER PRIMARY KEY AUTOINCREMENT, " +
					COLUMN_TIMESTAMP + " LONG NOT NULL, " +
					COLUMN_TIMEZONE + " STRING NOT NULL, " +
					COLUMN_EVENT_TYPE + " INTEGER NOT NULL, " +
					COLUMN_TEXT + " TEXT" +
					");"
			);

			try {
				// Migrate existing data into history, skipping TAKEN and BREAK rows.
				Cursor cursor = db.query(OLD_TABLE_NAME, new String[]{"_id", "text", "date", "event"}, "event NOT IN (?, ?)",
						new String[]{"TAKEN", "BREAK"}, null, null, null);
				if (cursor != null && cursor.isBeforeFirst()) {
					try {
						// All copied rows go in one transaction, so they commit together at
						// endTransaction.
						db.beginTransaction();
						int iRow = cursor.getColumnIndex("_id");
						int iDate = cursor.getColumnIndex(_COLUMN_DATE);
						int iEvent = cursor.getColumnIndex("event");
						int iText = cursor.getColumnIndex("text");
						while (cursor.moveToNext()) {
							int id = cursor.getInt(iRow);
							// A per-row catch lets one unparsable row be skipped without aborting
							// the loop or the transaction.
							try {
								LocalDate date = new LocalDate(cursor.getString(iDate));
								String eventStr = cursor.getString(iEvent);
								HistoryEventType event = HistoryEventType.parseOldEvent(eventStr);
								String text = cursor.getString(iText);
								if (event == null) {
									Log.e(Utils.getLogTag(DatabaseSchemaEventsTable.class), "Could not parse event " + eventStr + ", skipping row");
								} else {
									ContentValues cv = new ContentValues();
									// LocalDate.toDate() yields midnight of that day in the
									// default zone, so every migrated row gets a day-start
									// timestamp with that zone's ID stored beside it.
									cv.put(COLUMN_TIMESTAMP, date.toDate().getTime());
									cv.put(COLUMN_TIMEZONE, TimeZone.getDefault().getID());
									cv.put(COLUMN_EVENT_TYPE, event.ordinal());
									cv.put(COLUMN_TEXT, text);
									db.insert(TABLE_NAME, null, cv);
								}
							} catch (Exception ex) {
								Log.e(Utils.getLogTag(DatabaseSchemaEventsTable.class), "Unexpected error while migrating row with id " + id + ", skipping row", ex);
							}
						}
						// Reached even when rows were skipped; an exception escaping the loop
						// skips this call instead, and endTransaction then rolls back all inserts.
						db.setTransactionSuccessful();
					} finally {
						cursor.close();
						db.endTransaction();
					}
				}
			} catch (SQLException ex) {
				Log.e(Utils.getLogTag(DatabaseSchemaEventsTable.class), "Failed to open database for reading", ex);
			}
			// Runs whether or not the copy block above threw, since that block's SQLException is
			// caught.
			try {
				// delete the old table, and we're done
				db.execSQL("DROP TABLE " + OLD_TABLE_NAME + ";");
				Log.d(Utils.getLogTag(DatabaseSchemaEventsTable.class), "Finished migrating database to version 4!");
			} catch (SQLException ex) {
				Log.e(Utils.getLogTag(DatabaseSchemaEventsTable.class), "Unexpected error while migrating to DB version 4", ex);
			}
		}
	}
}
