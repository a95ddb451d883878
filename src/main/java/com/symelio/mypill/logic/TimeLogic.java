/*
 * Date and time helpers for pack scheduling. Every calendar comes from getCalendar(), day steps go
 * through add(), which snaps the hour back to midnight after a daylight saving shift, and
 * removeTime() strips a date to local midnight. Reminder times combine a chosen date with the time
 * of day stored in the ReminderTime setting. init() must run with a Context before
 * getFriendlyTimeInterval() to get localized unit suffixes; until then the built-in short strings
 * are used. The shared formatters are static and built once when the class loads.
 */
package com.symelio.mypill.logic;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import com.symelio.mypill.R;
import com.symelio.mypill.settings.SettingsAttribute;
import com.bravomex.Utils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TimeLogic {
	private static final String TAG = TimeLogic.class.getSimpleName();
	public static final long milisecondsInSecond = 1000L;
	public static final long milisecondsInMinute = 60000L;
	public static final long milisecondsInHour = 3600000L;
	public static final long milisecondsInDay = 86400000L;
	public static DateFormat dateFormatter = SimpleDateFormat.getDateInstance();
	public static DateFormat shortDateFormatter = SimpleDateFormat.getDateInstance(DateFormat.SHORT);
	public static DateFormat datetimeFormatter = SimpleDateFormat.getDateTimeInstance();
	public static DateFormat shortTimeFormatter = SimpleDateFormat.getTimeInstance(DateFormat.SHORT);
	/**
	 * Must stay below shortDateFormatter: static fields initialize in declaration order, and
	 * getDayMonthDateFormat() reads shortDateFormatter.
	 */
	public static DateFormat dayMonthDateFormat = getDayMonthDateFormat();
	
	/**
	 * Fallback unit suffixes, replaced with localized strings by init().
	 */
	private static String textSeconds = "s";
	private static String textMinutes = "m";
	private static String textHours = "h";
	private static String textNow = "now";	
	
	public static void init(Context context) {
		Resources r = context.getResources();
		textHours = r.getString(R.string.time_short_hours);
		textMinutes = r.getString(R.string.time_short_minutes);
		textSeconds = r.getString(R.string.time_short_seconds);
		textNow = r.getString(R.string.now);
	}
	
	/*
	 * Returns the reminder time on the given date, or on today if the date is null.
	 */
	public static long getReminderTime(Context context, Date forDate) {
		Calendar cal = getCalendar();
		if (forDate != null) {
			cal.setTime(forDate);
		}
		// Day, month and year are read from forDate, or from today, before setTime below replaces
		// the calendar with the stored reminder and its hour and minute.
		int dayOfMonth, month, year;
		dayOfMonth = cal.get(Calendar.DAY_OF_MONTH);
		month = cal.get(Calendar.MONTH);
		year = cal.get(Calendar.YEAR);
		cal.setTime(SettingsAttribute.ReminderTime.getDate(context));
		
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		
		// Only the date fields change here, so the reminder's hour and minute stay. For forDate on
		// 5 March and a stored reminder of 21:30 on any day, the result is 5 March 21:30:00.000
		// local time.
		cal.set(year, month, dayOfMonth);
		return cal.getTimeInMillis();
	}
	
	public static boolean isNowBeforeReminderTime(Context context) {
		long todayReminder = getReminderTime(context, null);
		long now = System.currentTimeMillis();
		return now < todayReminder;
	}
	
	public static Date getPackFirstPill(Context context) {
		Calendar cal = getCalendar();
		// The PackFirstDay setting may carry a time of day, which is dropped so the first pill
		// falls at local midnight.
		cal.setTime(SettingsAttribute.PackFirstDay.getDate(context));
		TimeLogic.removeTime(cal);
		return cal.getTime();
	}	
	
	public static Date getTodayMidnight() {
		Calendar cal = getCalendar();
		TimeLogic.removeTime(cal);
		return cal.getTime();		
	}
	
	public static void nextDay(Calendar cal) {
		add(cal, Calendar.DAY_OF_MONTH, 1);
	}
	
	/** Adds days, taking care of daylight saving time changes */
	public static void addDays(Calendar cal, int days) {
		add(cal, Calendar.DAY_OF_MONTH, days);
	}	
	
	/**
	 * Adds value to the field, then snaps the hour, expecting the caller's calendar to be at
	 * midnight. An hour of 20 or later is taken as a day that fell short and is rolled forward, so
	 * 23:00 becomes 00:00 of the next day. Hours 1 to 19 are set back to 0 on the same day, so
	 * 02:00 becomes 00:00.
	 */
	public static void add(Calendar cal, int what, int value) {
		cal.add(what, value);
		
		// check if we missed DST
		int currentHour = cal.get(Calendar.HOUR_OF_DAY);
		if (currentHour == 0) {
			return;
		} else if (currentHour >= 20) { // ahead of DST, add some hours
			int diff = 24 - currentHour;
			cal.add(Calendar.HOUR_OF_DAY, diff);
			return;
		} else if (currentHour > 0) { // behind DST, zero time
			cal.set(Calendar.HOUR_OF_DAY, 0);
			return;
		}
		
		return;
	}
		
	/**
	 * Both dates are usually midnights, so a daylight saving change can leave the difference an
	 * hour off a whole number of days, and the checks below round it. For example, 23 hours apart
	 * gives 0 days with fracOfDay 23, then 1; 25 hours apart gives 1 with fracOfDay 1, left as is.
	 */
	public static int getDaysBetweenDates(Date firstDate, Date laterDate) {
		long delta = laterDate.getTime() - firstDate.getTime();
		
		long days = delta / milisecondsInDay;
		long remain = delta % milisecondsInDay;
		long hoursInDay = (milisecondsInDay / milisecondsInHour);
		long fracOfDay = remain / milisecondsInHour;
		// a remainder of 20 hours or more counts as a whole day
		if (fracOfDay >= (hoursInDay - 4))
		{
			days++;
		}
		// Mirror rule for a negative delta: minus 23 hours gives days 0 and fracOfDay -23, so the
		// result is -1.
		if (fracOfDay <= -(hoursInDay - 4)) {
			days--;
		}

		return (int) days;
		
	}
	
	/**
	 * Returns a new Date at local midnight of the same day and leaves the argument unchanged.
	 */
	public static Date removeTime(Date date) {
		Calendar cal = getCalendar();
		cal.setTime(date);
		removeTime(cal);
		return cal.getTime();
	}
	
	public static void removeTime(Calendar cal) {
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
	}
	
	/**
	 * Works on a calendar copy through add(), so add()'s hour snapping applies to the result too.
	 */
	public static Date addToDateField(Date original, int dateField, int value) {
		Calendar c = getCalendar();
		c.setTime(original);
		add(c, dateField, value);
		return c.getTime();
	}
	
	public static int getDateField(Date date, int field) {
		Calendar c = getCalendar();
		c.setTime(date);
		return c.get(field);
	}
	
	public static Date now() {
		return new java.util.Date();
	}
	
	public static Calendar getCalendar() {
		if ("".length() > 0)
		{
			return Calendar.getInstance(TimeZone.getTimeZone(""));	
		}
		else
		{
			return Calendar.getInstance();
		}
	}
	
	/**
	 * Moves packFirstPill by whole cycles to the latest cycle start at or before now. For example,
	 * with cycleDays 28, a start of 1 Jan and now on 15 Feb, the first loop reaches 29 Jan and
	 * then 26 Feb, which is past now, and one step back gives 29 Jan. A start after now steps back
	 * until it is no longer after now.
	 */
	public static long fixPackFirstPill(long packFirstPill, PackSetup packSetup) {
		long now = System.currentTimeMillis();
		Calendar cal = TimeLogic.getCalendar();
		cal.setTimeInMillis(packFirstPill);
		// add() expects midnight: a start at 20:00 or later would move a day on.
		TimeLogic.removeTime(cal);
		if (cal.getTimeInMillis() < now) {
			do {
				TimeLogic.addDays(cal, packSetup.cycleDays);
			} while (cal.getTimeInMillis() <= now);
			TimeLogic.addDays(cal, - packSetup.cycleDays);
		} else {
			do {
				TimeLogic.addDays(cal, - packSetup.cycleDays);
			} while (now < cal.getTimeInMillis());
		}
		return cal.getTimeInMillis();
	}
	
	/**
	 * Builds a day-and-month pattern from the locale's short date pattern. It deletes every 'y',
	 * then removes one leftover separator at the end, or else at the start. The separator is the
	 * first non-word character, defaulting to '/'. For example, 'M/d/yy' becomes 'M/d/' and then
	 * 'M/d', and 'yy/MM/dd' becomes '/MM/dd' and then 'MM/dd'.
	 */
	private static DateFormat getDayMonthDateFormat() {
		DateFormat format;
		try {
			String pattern = ((SimpleDateFormat)shortDateFormatter).toLocalizedPattern();
			pattern = pattern.replaceAll("y", "");
			String separator = "/";
			Pattern p = Pattern.compile("[^\\w]");
	        Matcher m = p.matcher(pattern);
	        if (m.find()) {
	        	separator = m.group(0);
	        }
	        if (pattern.substring(pattern.length() - 1).equals(separator))	{
	        	pattern = pattern.substring(0, pattern.length() - 1);
	        } else if (pattern.substring(0, 1).equals(separator)) {
	        	pattern = pattern.substring(1, pattern.length());
	        }
			format = new SimpleDateFormat(pattern);
		}
		catch (Exception e) {
			// Any failure, such as the formatter not being a SimpleDateFormat, falls back to the
			// full short date format.
			Log.d(Utils.getLogTag(TimeLogic.class), "Unexpected error", e);
			format = shortDateFormatter;
		}
		return format;		
	}
	
	/**
	 * Formats how long ago fromTime was. At least 24 hours shows the day and month, at least one
	 * hour shows whole hours, and at least one minute shows whole minutes. Anything less,
	 * including a fromTime in the future, shows textNow. For example, 3.5 hours ago gives '3h'
	 * with the default suffix.
	 */
	public static String getFriendlyTimeInterval(long fromTime) {
		long now = System.currentTimeMillis();
		String res;
		long delta = now - fromTime;
		float hours = delta / milisecondsInHour;
		if (hours >= 24) {
			Date date = new Date(fromTime);
			res = dayMonthDateFormat.format(date);
		} else if (hours >= 1) {
			res = String.valueOf((int)hours) + textHours;
		} else {
			float minutes = delta / milisecondsInMinute;
			if (minutes >= 1) {
				res = String.valueOf((int)minutes) + textMinutes;
			} else {
				res = textNow;
			}
		}
		return res;
	}

	
}
