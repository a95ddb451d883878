package com.symelio.commons.app.calendar;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.symelio.commons.app.R;
import com.symelio.commons.app.Utils;

import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Calendar views handling.</br>
 * Uses {@link Calendar} for computation, and custom time zone is set only when 
 * {@link #setTimeZone(TimeZone)} is called. If not, default time zone is used 
 * (please see {@link Calendar#getInstance()}).</br>
 * 
 * Usage:</br>
 *  * {@link #setDelegate(com.symelio.commons.app.calendar.CalendarControl.Delegate)}</br>
 *  * {@link #reload()}
 */
public class CalendarControl extends LinearLayout {
	
	/**
	 * Shared by every instance; only used to print dates in DayInfo.toString log output.
	 */
	private static final DateFormat debugDateFormat = SimpleDateFormat.getDateInstance(DateFormat.SHORT);
	/**
	 * The pattern "E" gives a short weekday name in the device locale current when the class
	 * loads; later locale changes are not picked up.
	 */
	private static final DateFormat weekdaysFormat = new SimpleDateFormat("E", Locale.getDefault());
	
	/**
	 * Seven weekday caption views, indexed by column. The first and last also act as previous and
	 * next month buttons (see assignViews).
	 */
	private int[] dayIds = { R.id.day0, R.id.day1, R.id.day2, R.id.day3, R.id.day4, R.id.day5, R.id.day6 };
	/**
	 * Six rows are enough for any month: 31 days starting on the last column span six weeks.
	 */
	private int[] rowIds = { R.id.row0, R.id.row1, R.id.row2, R.id.row3, R.id.row4, R.id.row5 };
	
	private TextView[] dayViews;
	private ViewGroup[] rowViews;
	private ImageView prevMonth;
	private ImageView nextMonth;
	private TextView titleView;
	
	private TimeZone timeZone = null;
	private Delegate delegate = null;
	private DayInfo selectedDayInfo;
	private DayInfo todayDayInfo;
	/**
	 * Zero means no selection. getCalendar then uses today and overwrites this with today's
	 * midnight.
	 */
	private long selectedDate = 0;
	private long todayDate;
	private int selectedDay;
	private int selectedMonth;
	private int selectedYear;
	private int todayDay;
	private int todayMonth;
	private int todayYear;
	
	
	private ThemeColors themeColors = new ThemeColors();
	/**
	 * Flag indicating that weekdays captions were already set up.
	 */
	private boolean weekdaysInitiated = false;
	private DayEventsHandler dayEventsHandler = new DayEventsHandler();

	public CalendarControl(final Context context) {
		this(context, null);
	}
	
	public CalendarControl(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		Log.v(Utils.getLogTag(this), "Inflating calendar control");
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.calendar, this);
		buildCalendar();
	}

	public CalendarControl(final Context context, final AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		Log.v(Utils.getLogTag(this), "Inflating calendar control");
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.calendar, this);
		buildCalendar();
	}
	
	/**
	 * Forces complete update of calendar view (recalculates all days)
	 */
	public void reload() {
		updateViews();
	}
	
	/**
	 * Forces update of currently selected day info
	 */
	public void reloadSelectedDay() {
		updateDay(selectedDayInfo);
	}

	// Setters
	
	public void setDelegate(final Delegate delegate) {
		this.delegate = delegate;
		if (delegate != null) {
			// rowViews is only built by the inflating constructors, so this needs the layout to be
			// inflated first.
			for (ViewGroup vg : rowViews) {
				for (int i = 0; i < 7; i++) {
					delegate.registerForContextMenu(vg.getChildAt(i));
				}
			}
		}
	}
	
	public void setSelectedDate(final long selectedDate) {
		this.selectedDate = selectedDate;
	}
	
	public long getSelectedDate() {
		return selectedDate;
	}
	
	public void setThemeColors(final ThemeColors themeColors) {
		this.themeColors = themeColors;
	}
	
	public void setTimeZone(final TimeZone timeZone) {
		this.timeZone = timeZone;
	}

	// Getters
	
	/**
	 * Returns currently selected day by user. When there were no day selected,
	 * selected day will be equal to today day
	 */
	public int getSelectedDay() {
		return selectedDay;
	}

	/**
	 * Returns currently selected month by user. When there were no day selected,
	 * selected month will be equal to today's.
	 */
	public int getSelectedMonth() {
		return selectedMonth;
	}

	/**
	 * Returns currently selected year by user. When there were no day selected,
	 * selected year will be equal to today's
	 */
	public int getSelectedYear() {
		return selectedYear;
	}

	/**
	 * Today's day
	 */
	public int getTodayDay() {
		return todayDay;
	}
	
	/**
	 * Today's month
	 */
	public int getTodayMonth() {
		return todayMonth;
	}
	
	/**
	 * Today's year
	 */
	public int getTodayYear() {
		return todayYear;
	}
	
	// Internal calendar logic methods
	
	private void buildCalendar() {
		Log.v(Utils.getLogTag(this), "Building calendar control");

		assignViews();
		updateViews();
	}

	private void assignViews() {
		// days
		dayViews = new TextView[dayIds.length];
		int i;
		for (i = 0; i < dayIds.length; i++) {
			dayViews[i] = (TextView) findViewById(dayIds[i]);
		}
		
		// rows
		rowViews = new ViewGroup[rowIds.length];
		for (i = 0; i < rowIds.length; i++) {
			rowViews[i] = (ViewGroup) findViewById(rowIds[i]);
		}
		
		// prev month button
		OnClickListener l = new PagingButtonsHandler(false, false);
		prevMonth = (ImageView) findViewById(R.id.arrow_left);
		prevMonth.setOnClickListener(l);
		dayViews[0].setClickable(true);
		dayViews[0].setOnClickListener(l);
		
		// next month button
		l = new PagingButtonsHandler(true, false);
		nextMonth = (ImageView) findViewById(R.id.arrow_right);
		nextMonth.setOnClickListener(l);
		dayViews[dayViews.length - 1].setClickable(true);
		dayViews[dayViews.length - 1].setOnClickListener(l);
		
		// title button
		l = new PagingButtonsHandler(false, true);
		titleView = (TextView) findViewById(R.id.title);
		titleView.setClickable(true);
		titleView.setOnClickListener(l);
	}

	/**
	 * Has side effects: refreshes all today and selected fields and trims selectedDate to
	 * midnight. Returns a calendar on the selected day at 00:00.
	 */
	private Calendar getCalendar() {
		Calendar cal = Calendar.getInstance();
		if (timeZone != null) {
			cal.setTimeZone(timeZone);
		}
		// today
		todayDay = cal.get(Calendar.DATE);
		todayMonth = cal.get(Calendar.MONTH);
		todayYear = cal.get(Calendar.YEAR);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		todayDate = cal.getTimeInMillis();

		// Today's fields must be read before the calendar is moved to the selected date.
		if (selectedDate != 0) {
			cal.setTimeInMillis(selectedDate);
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND, 0);
		}

		// selected day
		selectedDay = cal.get(Calendar.DATE); 
		selectedMonth = cal.get(Calendar.MONTH);
		selectedYear = cal.get(Calendar.YEAR);

		// Stored at midnight so it compares equal to DayInfo.date in isSelected.
		selectedDate = cal.getTimeInMillis();
		
		return cal;
 	}

	private void updateViews() {
		final Calendar cal = getCalendar();
		// The grid is built from the 1st of the selected month.
		cal.set(Calendar.DATE, 1);
		
		final int firstDayOfWeek = cal.getFirstDayOfWeek();
		int weekday = cal.get(Calendar.DAY_OF_WEEK);
		Log.v(Utils.getLogTag(this), cal.getTime() + " - weekday=" + weekday + ", firstDayOfWeek=" + firstDayOfWeek);
		// move calendar till first weekday from firstDayOfWeek
		while (weekday != firstDayOfWeek) {
			addDays(cal, Calendar.DATE, -1);
			weekday = cal.get(Calendar.DAY_OF_WEEK);
		}
		
		// update title view
		String titleText = getMonthName(selectedMonth);
		if (selectedYear != todayYear) {
			titleText += " " + selectedYear;
		}
		titleView.setText(titleText);
		
		// A single cursor moves through the grid. Each cell gets a copy, because updateDay and Day
		// keep the reference they are given.
		DayInfo dayInfo = new DayInfo(cal.getTimeInMillis(), cal.get(Calendar.DATE), true);
		// show previous month's tail in first row
		while (cal.get(Calendar.MONTH) != selectedMonth) {
			updateDay(new DayInfo(dayInfo));
			addDays(cal, Calendar.DATE, 1);
			dayInfo.increase(cal.getTimeInMillis(), cal.get(Calendar.DATE), true);
		}
		dayInfo.otherMonth = false;
		// show selected month
		do {
			updateDay(new DayInfo(dayInfo));
			addDays(cal, Calendar.DATE, 1);
			dayInfo.increase(cal.getTimeInMillis(), cal.get(Calendar.DATE), false);
		} while (dayInfo.number != 1);
		// show next month's head in last row
		dayInfo.otherMonth = true;
		// Fills the last row up to the week end. If the next month starts on the first weekday,
		// nothing is drawn.
		while (cal.get(Calendar.DAY_OF_WEEK) != firstDayOfWeek) {
			updateDay(new DayInfo(dayInfo));
			addDays(cal, Calendar.DATE, 1);
			dayInfo.increase(cal.getTimeInMillis(), cal.get(Calendar.DATE), true);
		}
		
		// When the grid ends, increase has wrapped col to 0, so row equals the number of filled
		// rows. For example, a 28-day February starting on the first weekday fills rows 0 to 3;
		// rows 4 and 5 are hidden.
		for (int i = 0; i < rowViews.length; i++) {
			rowViews[i].setVisibility(i < dayInfo.row ? View.VISIBLE : View.GONE);
		}
	}
	
	/**
	 * Updates day in a row and column represented by dayInfo param
	 */
	private void updateDay(final DayInfo dayInfo) {
		// References are kept so that a click can repaint the old selection without a full reload.
		if (dayInfo.isToday()) {
			todayDayInfo = dayInfo;
		}
		if (dayInfo.isSelected()) {
			selectedDayInfo = dayInfo;
		}
		final ViewGroup vg = rowViews[dayInfo.row];
		final Day day = (Day) vg.getChildAt(dayInfo.col);
		day.update(dayInfo, themeColors, dayEventsHandler);
		// Captions come from the dates in row 0. The flag is set by the first cell of a later row,
		// so captions are written only during the first full layout.
		if (!weekdaysInitiated) {
			// we update weekdays only once, when on first row
			if (dayInfo.row == 0) {
				dayViews[dayInfo.col].setText(weekdaysFormat.format(new Date(dayInfo.date)));
			} else {
				weekdaysInitiated = true;
			}
		}
	}
	
	private String getMonthName(final int month) {
		// Calendar.MONTH is zero-based, matching the index into getMonths().
		return new DateFormatSymbols().getMonths()[month];
	}
	
	/**
	 * Adds/substracts specified amount of days to/from cal.<br/>
	 * <strong>Please note!</strong> cal is modified by this method - the hour is
	 * moved to midnight when a daylight saving shift left it off zero.
	 */
	public static void addDays(final Calendar cal, int field, int days) {
		// Across a daylight saving change, a midnight plus whole days can land at 23:00 or 01:00.
		// The code below pulls it back to midnight, so DayInfo dates stay comparable.
		cal.add(field, days);
		
		// cal is here modified 
		
		final int hour = cal.get(Calendar.HOUR_OF_DAY);
		if (hour == 0) {
			return;
		}

		if (hour >= 20) {
			// hour is in 20-24 range, so we add hours to get to 24
			cal.add(Calendar.HOUR_OF_DAY, 24 - hour);
		} else if (hour > 0) {
			// hour is in 1-19 range, so we substract hours to get to 0
			cal.set(Calendar.HOUR_OF_DAY, 0);
		}
	}

	// - Internal utility classes
	
	class DayInfo {
		/**
		 * Midnight, in milliseconds, of the day shown in this cell.
		 */
		public long date;
		public int row = 0;
		public int col = 0;
		public int number;
		public boolean otherMonth;
		
		private DayInfo(long date, int number, boolean otherMonth) {
			this.date = date;
			this.number = number;
			this.otherMonth = otherMonth;
		}
		private DayInfo(final DayInfo dayInfo) {
			date = dayInfo.date;
			row = dayInfo.row;
			col = dayInfo.col;
			number = dayInfo.number;
			otherMonth = dayInfo.otherMonth;
		}

		/**
		 * Moves to the next column and wraps to a new row after column 6.
		 */
		private void increase(long date, int number, boolean otherMonth) {
			this.number = number;
			this.otherMonth = otherMonth;
			this.date = date;
			
			col++;
			if (col == 7) { 
				col = 0;
				row ++;
			}
		}
		
		public boolean isSelected() {
			// Reads the outer control's current selectedDate. Both values are midnights in the
			// same zone.
			return selectedDate == date;
		}
		
		public boolean isToday() {
			return todayDate == date;
		}
		
		@Override
		public String toString() {
			return "DayIndex {row=" + row + ", col=" + col + ", date=" + debugDateFormat.format(new Date(date)) + "}";
		}
	}

	/**
	 * Used inside Day to notify CalendarControl about events on day controls. 
	 *
	 */
	private class DayEventsHandler implements Day.EventListener {
		@Override
		public void onClick(DayInfo dayInfo, View v) {
			Log.d(Utils.getLogTag(this), "Selected " + dayInfo);
			// selectedDate is changed before repainting, so updateDay(selectedDayInfo) redraws the
			// old cell as unselected, and updateDay(dayInfo) then makes the clicked cell the new
			// selectedDayInfo.
			if (selectedDate != dayInfo.date) {
				setSelectedDate(dayInfo.date);
				// Recomputes the selected day, month and year fields before the delegate is told.
				getCalendar();
				if (delegate != null) {
					delegate.onSelectedDayChanged(selectedDate);
				}
				// A day from a neighbouring month changes selectedMonth, so the whole grid is
				// rebuilt.
				if (dayInfo.otherMonth) {
					if (delegate != null) {
						delegate.onMonthWillChange();
					}
					updateViews();
					if (delegate != null) {
						delegate.onMonthChanged();
					}
				} else {
					if (selectedDayInfo != null) {
						if (selectedDayInfo.isToday() && todayDayInfo != null) {
							updateDay(todayDayInfo);
						}
						updateDay(selectedDayInfo);
					}
					updateDay(dayInfo);
				}
			} else if (delegate != null) {
				delegate.showContextMenu(v);
			}
		}
		@Override
		public int getMarkResourceId(long date) {
			if (delegate != null) {
				return delegate.getMarkResourceId(date);
			}
			// Zero means no mark; Day then hides the mark view.
			return 0;
		}
		@Override
		public int[] getSymptomResourceIds(long date) {
			if (delegate != null) {
				return delegate.getSymptomResourceIds(date);
			}
			// An empty array shows no symptom icons.
			return new int[0];
		}
	}
	
	private class PagingButtonsHandler implements OnClickListener {
		
		boolean nextMonthButton;
		boolean todayButton;
		
		private PagingButtonsHandler(boolean nextMonthButton, boolean todayButton) {
			super();
			this.nextMonthButton = nextMonthButton;
			this.todayButton = todayButton;
		} 
		
		@Override
		public void onClick(View view) {
			if (todayButton) {
				// getCalendar below trims this to today's midnight.
				setSelectedDate(System.currentTimeMillis());
			}
			
			Calendar cal = getCalendar();
			if (!todayButton) {
				// Starting from the 1st keeps month arithmetic from overflowing. For example, Jan
				// 31 plus one month would not give the 1st. From the 1st, minus one day gives the
				// last day of the previous month, and plus one month gives the 1st of the next.
				cal.set(Calendar.DATE, 1);
				if (nextMonthButton) {
					addDays(cal, Calendar.MONTH, 1);
				} else {
					addDays(cal, Calendar.DATE, -1);
				}
				setSelectedDate(cal.getTimeInMillis());
			}
			// Delegate order: selection change, then onMonthWillChange, then the rebuild, then
			// onMonthChanged. This happens even when the month does not change.
			if (delegate != null) {
				delegate.onSelectedDayChanged(selectedDate);
				delegate.onMonthWillChange();
			}
			updateViews();
			if (delegate != null) {
				delegate.onMonthChanged();
			}
		}
	}

	public static class ThemeColors {
		/**
		 * Opaque ARGB grays used unless a theme overrides them.
		 */
		public int selectedDayBackground = 0xFF777777;
		public int normalDayText = 0xFF444444;
	}
	
	public interface Delegate {
		public void onMonthWillChange();
		public void onMonthChanged();
		public void onSelectedDayChanged(long newDate);
		public int getMarkResourceId(final long date);
		public int[] getSymptomResourceIds(final long date);
		/**
		 * Registers individual day views for a context menu
		 */
		public void registerForContextMenu(final View view);
		/** 
		 * Forwards call to {@link View#showContextMenu()}
		 * @see View#showContextMenu()
		 */
		public void showContextMenu(View v);
	}

}
