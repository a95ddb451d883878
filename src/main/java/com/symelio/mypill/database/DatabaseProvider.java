package com.symelio.mypill.database;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.util.Log;

import com.symelio.mypill.logic.TimeLogic;
import com.symelio.mypill.utils.Utils;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

/**
 * Android ContentProvider for send database queries over the ContentResolver
 */
public class DatabaseProvider extends ContentProvider {

	// used for the UriMatcher
	private static final int MATCHER_EVENTS_RANGE = 10;
	private static final int MATCHER_EVENTS_DAY = 20;
	private static final int MATCHER_EVENT = 30;

	/**
	 * Each # is matched by UriMatcher as a run of digits only; the getUriFor* helpers below fill
	 * these templates by replacing #.
	 */
	public static final String URL_EVENTS_RANGE = "/events/#/#";
	public static final String URL_EVENTS_DAY = "/events/#";
	public static final String URL_EVENT = "/event";
	
	// Constants
	static final String AUTHORITY = "com.symelio.mypill.database.DatabaseProvider";
	static final String BASE_PATH = "history";
	
	public static final String CONTENT_URL = "content://" + AUTHORITY
	      + "/" + BASE_PATH;
	public static final Uri CONTENT_URI = Uri.parse(CONTENT_URL);
	/**
	 * Paths are BASE_PATH plus a template, e.g. history/events/#/#. Anything else gives NO_MATCH,
	 * and every operation then throws IllegalArgumentException.
	 */
	private static final UriMatcher sURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		sURIMatcher.addURI(AUTHORITY, BASE_PATH + URL_EVENTS_RANGE, MATCHER_EVENTS_RANGE);
		sURIMatcher.addURI(AUTHORITY, BASE_PATH + URL_EVENTS_DAY, MATCHER_EVENTS_DAY);
		sURIMatcher.addURI(AUTHORITY, BASE_PATH + URL_EVENT, MATCHER_EVENT);
	}

	// db helper
	private DatabaseSchemaHelper database;

	@Override
	public boolean onCreate() {
		Log.d(Utils.getLogTag(this), "Creating HistoryProvider");
		// The legacy file is renamed before the helper is built. The first open then finds it
		// under the new name, so onUpgrade migrates it instead of onCreate making an empty
		// database.
		DatabaseSchemaHelper.renameLegacyDatabase(getContext());
		database = new DatabaseSchemaHelper(getContext());
		return false;
	}

	/**
	 * Generic query function
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
	                    String[] selectionArgs, String sortOrder) {
		// Using SQLiteQueryBuilder instead of query() method
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();

		// Check if the caller has requested a column which does not exists
		checkColumns(projection);

		// Set the table
		queryBuilder.setTables(DatabaseSchemaEventsTable.TABLE_NAME);

		long from, to;

		int uriType = sURIMatcher.match(uri);
		switch (uriType) {
			case MATCHER_EVENTS_RANGE:
				List<String> path = uri.getPathSegments();
				// Segments are history, events, from, to, so the last two are the bounds, both
				// inclusive in BETWEEN. parseLong keeps the WHERE text numeric; a digit run too
				// long for a long throws NumberFormatException.
				from = Long.parseLong(path.get(path.size() - 2));
				to = Long.parseLong(path.get(path.size() - 1));
				queryBuilder.appendWhere(DatabaseSchemaEventsTable.COLUMN_TIMESTAMP + " BETWEEN "
						+ from + " AND " + to);
				break;
			case MATCHER_EVENTS_DAY:
				from = Long.parseLong(uri.getLastPathSegment());
				// Up to the next midnight minus a millisecond, so the next midnight is excluded: a
				// day of 23 or 25 hours (daylight saving changes) gets its own length.
				to = TimeLogic.addToDateField(new Date(from), Calendar.DAY_OF_MONTH, 1).getTime() - 1;
				queryBuilder.appendWhere(DatabaseSchemaEventsTable.COLUMN_TIMESTAMP + " BETWEEN "
						+ from + " AND " + to);
				break;
			// No WHERE is added here. The caller's selection alone filters, and a null selection
			// returns every row.
			case MATCHER_EVENT:
				break;
			default:
				throw new IllegalArgumentException("Unknown URI: " + uri);
		}

		SQLiteDatabase dataBase = database.getWritableDatabase();
		Cursor cursor = queryBuilder.query(dataBase, projection, selection,
				selectionArgs, null, null, sortOrder);
		// make sure that potential listeners are getting notified
		cursor.setNotificationUri(getContext().getContentResolver(), uri);

		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	/**
	 * Insert an event to the database. Returns an URI to the row that was inserted.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		int uriType = sURIMatcher.match(uri);
		long id;
		SQLiteDatabase sqlDB = database.getWritableDatabase();
		switch (uriType) {
			case MATCHER_EVENT:
				id = sqlDB.insert(DatabaseSchemaEventsTable.TABLE_NAME, null, values);
				getContext().getContentResolver().notifyChange(uri, null);
				// Returns a relative history/<id> URI; SQLiteDatabase.insert gives -1 as the id
				// when the row was not inserted.
				return Uri.parse(DatabaseSchemaEventsTable.TABLE_NAME + "/" + id);
			default:
				throw new IllegalArgumentException("Unknown URI: " + uri);
		}
	}

	/**
	 * Delete an event from the database
	 *
	 * @param selection -- use as an additional filter
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int uriType = sURIMatcher.match(uri);
		long dayStart;
		int rowsDeleted;
		SQLiteDatabase sqlDB = database.getWritableDatabase();
		switch (uriType) {
			case MATCHER_EVENTS_DAY:
				dayStart = Long.parseLong(uri.getLastPathSegment());
				long dayEnd = TimeLogic.addToDateField(new Date(dayStart), Calendar.DAY_OF_MONTH, 1).getTime() - 1;
				String dateSelection = DatabaseSchemaEventsTable.COLUMN_TIMESTAMP + " BETWEEN " + dayStart + " AND " + dayEnd;
				// The caller's selection is joined with AND. The date part has no ? placeholders,
				// so selectionArgs bind only to the caller's selection. An empty selection counts
				// as none.
				if (selection != null && selection.length() > 0) {
					dateSelection += " AND " + selection;
				}
				rowsDeleted = sqlDB.delete(DatabaseSchemaEventsTable.TABLE_NAME, dateSelection, selectionArgs);
				break;
			case MATCHER_EVENT:
				// A null selection deletes every row; deleteAllEvents relies on this.
				rowsDeleted = sqlDB.delete(DatabaseSchemaEventsTable.TABLE_NAME, selection, selectionArgs);
				break;
			default:
				throw new IllegalArgumentException("Unknown URI: " + uri);
		}
		// Notifies on the request URI in both branches, even when no row was deleted.
		getContext().getContentResolver().notifyChange(uri, null);
		return rowsDeleted;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
	                  String[] selectionArgs) {
		int uriType = sURIMatcher.match(uri);
		int rowsUpdated;
		SQLiteDatabase sqlDB = database.getWritableDatabase();
		switch (uriType) {
			// Only the plain event URI supports updates; day and range URIs throw.
			case MATCHER_EVENT:
				rowsUpdated = sqlDB.update(DatabaseSchemaEventsTable.TABLE_NAME,
						values,
						selection,
						selectionArgs);
				getContext().getContentResolver().notifyChange(uri, null);
				break;
			default:
				throw new IllegalArgumentException("Unknown URI: " + uri);
		}
		return rowsUpdated;
	}

	/**
	 * Checks that the columns requested are valid.
	 */
	private void checkColumns(String[] projection) {
		// A null projection means all columns and passes unchecked; duplicate names collapse in
		// the sets.
		if (projection != null) {
			HashSet<String> requestedColumns = new HashSet<String>(Arrays.asList(projection));
			// ALL_COLUMNS is the whitelist: a column added to the table but not listed there is
			// rejected here.
			HashSet<String> availableColumns = new HashSet<String>(Arrays.asList(DatabaseSchemaEventsTable.ALL_COLUMNS));
			// check if all columns which are requested are available
			if (!availableColumns.containsAll(requestedColumns)) {
				throw new IllegalArgumentException("Unknown columns in projection");
			}
		}
	}

	/**
	 * Get a URI for the history. Use this to write to the history.
	 */
	public static Uri getUriForEvent() {
		return Uri.parse(DatabaseProvider.CONTENT_URI.toString() + DatabaseProvider.URL_EVENT);
	}

	/**
	 * Get a URI for the history at a particular date. Use this to read the history.
	 */
	public static Uri getUriForEventsForDay(Date date) {
		// The day URI carries the midnight returned by TimeLogic.removeTime, in milliseconds, e.g.
		// history/events/86400000.
		Date timelessDate = TimeLogic.removeTime(date);
		return Uri.parse(DatabaseProvider.CONTENT_URI.toString() + DatabaseProvider.URL_EVENTS_DAY
				.replace("#", String.valueOf(timelessDate.getTime())));
	}

	/**
	 * Get a URI for the history for a range of days. Use this to read the history.
	 */
	public static Uri getUriForEventsInRange(Date dateFrom, Date dateTo) {
		return getUriForEventsInRange(dateFrom, dateTo, true);
	}

	/**
	 * Get a URI for the history for a range of days. Use this to read the history.
	 */
	public static Uri getUriForEventsInRange(Date dateFrom, Date dateTo, boolean removeTime) {
		// With removeTime, dateTo becomes its own midnight, so BETWEEN ends there and later events
		// on that day fall outside. Pass false to keep the exact bounds.
		Date timelessFromDate = removeTime ? TimeLogic.removeTime(dateFrom) : dateFrom;
		Date timelessToDate = removeTime ? TimeLogic.removeTime(dateTo) : dateTo;
		// replaceFirst runs twice: the first # takes the from value, the second the to value. A
		// time before 1970 is negative; its minus sign does not match #, so the provider throws
		// Unknown URI.
		return Uri.parse(DatabaseProvider.CONTENT_URI.toString() + DatabaseProvider.URL_EVENTS_RANGE
				.replaceFirst("#", String.valueOf(timelessFromDate.getTime()))
				.replaceFirst("#", String.valueOf(timelessToDate.getTime())));
	}
}
