/*
 * Defines shared intent extra keys, the values used for the originator extra, and the export file
 * paths. The export paths sit in a "mypill" folder on external storage.
 */
package com.symelio.mypill.utils;

import android.os.Environment;

/**
 * Generic constants.
 * 
 *
 */
public class Consts {

	public static final String EXTRA_DEFAULT_VALUE = "defaultValue";
	public static final String EXTRA_REQUEST_CODE = "requestCode";
	public static final String EXTRA_DATE = "startDate";
	public static final String EXTRA_TIME = "startTime";
	
	public static final String EXTRA_ORIGINATOR = "originator";
	public static final String ORIGINATOR_SPLASH = "splash";
	public static final String ORIGINATOR_WIZARD = "wizard";
	public static final String ORIGINATOR_UNKNOWN = "unknown";
	
	/**
	 * These paths are computed once, when the class loads, from the external storage directory at
	 * that moment.
	 */
	public static final String EXPORT_DATA_FOLDER = Environment.getExternalStorageDirectory().getAbsolutePath() + "/mypill/";
	public static final String EXPORT_DATA_FILE = EXPORT_DATA_FOLDER + "mypilldata.csv";
	public static final String EXPORT_SETTINGS_FILE = EXPORT_DATA_FOLDER + "mypillsettings.txt";
}
