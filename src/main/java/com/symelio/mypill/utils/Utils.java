package com.symelio.mypill.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface.OnClickListener;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.text.Html;

import com.symelio.mypill.R;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The app's utilities. Log tags, JSON files, slurp and the clipboard come from the commons Utils.
 */
public class Utils extends com.symelio.commons.app.Utils {

	private static final String GEETOK_TAG = "GT ";

	/**
	 * Application context kept by init, used where callers pass no context (attachments).
	 */
	private static Context appContext;

	public static String getGTLogTag(Class<?> clazz) {
		return GEETOK_TAG + clazz.getSimpleName();
	}

	public static String getGTLogTag(Object object) {
		return GEETOK_TAG + object.getClass().getSimpleName();
	}

	public static void init(Context context) {
		appContext = context.getApplicationContext();
	}

	public static Uri getDefaultAlarmSoundUri() {
		return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
	}

	/**
	 * The title of the sound at url, or "" when no ringtone can be made from it.
	 */
	public static String getAlarmSoundName(Context context, String url) {
		Ringtone ringtone = RingtoneManager.getRingtone(context, Uri.parse(url));
		return ringtone != null ? ringtone.getTitle(context) : "";
	}

	public static void showYesNoAlert(Context context, int title, int message, OnClickListener yes, OnClickListener no) {
		new AlertDialog.Builder(context).setTitle(title).setMessage(message)
				.setPositiveButton(R.string.OK, yes).setNegativeButton(R.string.Cancel, no).show();
	}

	public static void showOkAlert(Context context, int title, int message, OnClickListener ok) {
		new AlertDialog.Builder(context).setTitle(title).setMessage(message)
				.setPositiveButton(R.string.OK, ok).show();
	}

	/**
	 * Copies the stream into the external cache dir (or the external files dir), where a mail app
	 * can read it, as name.txt or, zipped, as name.zip holding name.txt. Needs init to have run.
	 */
	public static File prepareAttachment(InputStream in, String name, boolean zip) throws IOException {
		File dir = appContext.getExternalCacheDir();
		if (dir == null) {
			dir = appContext.getExternalFilesDir(null);
		}
		File file = new File(dir, name + (zip ? ".zip" : ".txt"));

		OutputStream out = new FileOutputStream(file);
		try {
			if (zip) {
				ZipOutputStream zipOut = new ZipOutputStream(out);
				out = zipOut;
				zipOut.putNextEntry(new ZipEntry(name + ".txt"));
			}
			byte[] buffer = new byte[4096];
			int read;
			while ((read = in.read(buffer)) >= 0) {
				out.write(buffer, 0, read);
			}
		} finally {
			in.close();
			// Closing the zip stream also writes its central directory.
			out.close();
		}
		return file;
	}

	/**
	 * Old preferences hold the reminder as text like "10:00 AM". The result is that time today.
	 */
	public static DateTime parseOldDateTime(String time) {
		return DateTimeFormat.forPattern("h:mm a").withLocale(Locale.US).parseLocalTime(time).toDateTimeToday();
	}

	/**
	 * Nested objects become maps, arrays lists and JSON null a null value.
	 */
	public static Map<String, Object> jsonObjectToMap(JSONObject object) throws JSONException {
		Map<String, Object> map = new HashMap<String, Object>();
		Iterator<String> keys = object.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			map.put(key, jsonValue(object.get(key)));
		}
		return map;
	}

	private static Object jsonValue(Object value) throws JSONException {
		if (value instanceof JSONObject) {
			return jsonObjectToMap((JSONObject) value);
		} else if (value instanceof JSONArray) {
			JSONArray array = (JSONArray) value;
			List<Object> list = new ArrayList<Object>();
			for (int i = 0; i < array.length(); i++) {
				list.add(jsonValue(array.get(i)));
			}
			return list;
		} else if (value == JSONObject.NULL) {
			return null;
		}
		return value;
	}

	/**
	 * Preference summaries may hold simple HTML markup, which is turned into styled text.
	 */
	@SuppressWarnings("deprecation")
	public static CharSequence getSpannableString(String text) {
		return Html.fromHtml(text);
	}

	/**
	 * Short weekday names of the context's locale, indexed by Calendar.DAY_OF_WEEK (1 = Sunday;
	 * index 0 is empty).
	 */
	@SuppressWarnings("deprecation")
	public static String[] getShortWeekdays(Context context) {
		Locale locale = context.getResources().getConfiguration().locale;
		return new DateFormatSymbols(locale).getShortWeekdays();
	}

	/**
	 * Hands the key bytes on as text; no decoding is done here.
	 */
	public static String getKey(byte[] bytesKey) {
		return new String(bytesKey);
	}

	public static Typeface getCustomFont() {
		return Typeface.create("sans-serif", Typeface.NORMAL);
	}

	/**
	 * Decodes the resource down-sampled by a power of two, so it is still at least reqWidth by
	 * reqHeight.
	 */
	public static Bitmap decodeSampledBitmapFromResource(Resources res, int resId, int reqWidth, int reqHeight) {
		// First pass reads only the size
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(res, resId, options);

		int inSampleSize = 1;
		int halfHeight = options.outHeight / 2;
		int halfWidth = options.outWidth / 2;
		while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
			inSampleSize *= 2;
		}

		options.inSampleSize = inSampleSize;
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeResource(res, resId, options);
	}
}
