/*
 * Opens the versioned history database and hands table creation and upgrades to
 * DatabaseSchemaEventsTable; a static helper moves a legacy database file to the current name.
 */
package com.symelio.mypill.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.bravomex.Utils;

import java.io.File;

public class DatabaseSchemaHelper extends SQLiteOpenHelper {

	public static final String OLD_DATABASE_NAME = "PillEventsDatabase";
	public static final String DATABASE_NAME = "history.sqlite";
	public static final String DATABASE_JOURNAL_EXT = "-journal";
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade with the stored version, so
	 * DatabaseSchemaEventsTable.onUpgrade needs a branch for it.
	 */
	public static final int DATABASE_VERSION = 4;

	public DatabaseSchemaHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}



	@Override
	public void onCreate(SQLiteDatabase database) {
		DatabaseSchemaEventsTable.onCreate(database);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		DatabaseSchemaEventsTable.onUpgrade(db, oldVersion, newVersion);
	}

	/**
	 * Renames the legacy database if it still exists, to
	 * make sure we are using the new name.
	 */
	public static void renameLegacyDatabase(Context context) {
		// If legacy DB exists, rename it
		File oldDbName = context.getDatabasePath(OLD_DATABASE_NAME);
		if (oldDbName.exists()) {
			Log.d(Utils.getLogTag(DatabaseSchemaHelper.class), "Renaming database from " + OLD_DATABASE_NAME
					+ " to " + DATABASE_NAME);
			// Runs before the helper opens the file (DatabaseProvider.onCreate calls it first), so
			// the renamed file is then opened and upgraded from its old version; its journal is
			// moved alongside.
			oldDbName.renameTo(context.getDatabasePath(DATABASE_NAME));
			oldDbName = context.getDatabasePath(OLD_DATABASE_NAME + DATABASE_JOURNAL_EXT);
			oldDbName.renameTo(context.getDatabasePath(DATABASE_NAME + DATABASE_JOURNAL_EXT));
		}
	}
}
