/*
 * Renders one calendar cell. CalendarControl calls update with a DayInfo, theme colors and an
 * EventListener, and the cell then sets its number, its text and background colors, a mark image,
 * and a row of symptom icons taken from the listener. Only the two- and three-argument
 * constructors inflate the layout and look up the child views. A tap on the background view is
 * passed back to the listener along with the DayInfo from the last update.
 */
package com.symelio.commons.app.calendar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.symelio.commons.app.R;

/**
 * Handles single day view.<br/>
 * Builds layout from R.layout.day, using {@link CalendarControl} layout
 */
public class Day extends LinearLayout implements View.OnClickListener {

	interface EventListener {
		public void onClick(CalendarControl.DayInfo dayInfo, View view);
		public int getMarkResourceId(final long date);
		public int[] getSymptomResourceIds(final long date);
	}
	
	/**
	 * These colors are static, so they are shared by every cell. They are read from resources
	 * once, using the Context of the first inflating cell, and later cells reuse them.
	 */
	private static boolean resourceRead = false;
	private static int grayedDayTextColor;
	private static int normalDayBackground;
	private static int selectedDayTextColor;
	private static int todayDayBackground;
	
	private View root;
	private View backgroundView;
	private TextView numberView;
	private ImageView markView;
	private ViewGroup symptomsViewGroup;
	
	private EventListener listener;
	private CalendarControl.DayInfo dayInfo;
	private Context context;

	public Day(Context context) {
		super(context);
	}
	
	public Day(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		root = inflater.inflate(R.layout.day, this);
		assignViews(context);
	}

	public Day(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		root = inflater.inflate(R.layout.day, this);
		assignViews(context);
	}	
	
	private void assignViews(Context context) {
		if (!resourceRead) {
			resourceRead = true;
			grayedDayTextColor = context.getResources().getColor(R.color.grayed_day_text);
			selectedDayTextColor = context.getResources().getColor(R.color.selected_day_text);
			normalDayBackground = context.getResources().getColor(R.color.normal_day_background);
			todayDayBackground = context.getResources().getColor(R.color.today_day_background);
		}
		this.context = context;
		backgroundView = root.findViewById(R.id.background);
		backgroundView.setClickable(true);
		backgroundView.setOnClickListener(this);
		numberView = (TextView) root.findViewById(R.id.date);
		markView = (ImageView) root.findViewById(R.id.mark);
		symptomsViewGroup = (ViewGroup) root.findViewById(R.id.symptoms);
		symptomsViewGroup.removeAllViews();
	}
	
	public void update(final CalendarControl.DayInfo dayInfo, CalendarControl.ThemeColors themeColors, final EventListener listener) {
		this.listener = listener;
		this.dayInfo = dayInfo;
		// The tag holds the day's midnight millis as a Long, so code holding only the view can
		// recover its date.
		setTag(dayInfo.date);
		numberView.setText(String.valueOf(dayInfo.number));
		// Text color order: an other-month day is always grayed, even when it is selected. Within
		// the month, a selected day gets the selected color and any other day gets the theme's
		// normal color.
		if (dayInfo.otherMonth) {
			numberView.setTextColor(grayedDayTextColor);
		} else {
			if (dayInfo.isSelected()) {
				numberView.setTextColor(selectedDayTextColor);
			} else {
				numberView.setTextColor(themeColors.normalDayText);
			}
		}
		// Background order: selected beats today, which beats normal. For example, tapping today's
		// cell shows the selected background, not the today background.
		if (dayInfo.isSelected()) {
			backgroundView.setBackgroundColor(themeColors.selectedDayBackground);
		} else if (dayInfo.isToday()) {
			backgroundView.setBackgroundColor(todayDayBackground);
		} else {
			backgroundView.setBackgroundColor(normalDayBackground);
		}
		final int resId = listener.getMarkResourceId(dayInfo.date);
		// A resource id of 0 means there is no mark. INVISIBLE keeps the mark's space, so the cell
		// layout does not shift between days.
		if (resId != 0) {
			markView.setImageResource(resId);
			markView.setVisibility(View.VISIBLE);
		} else {
			markView.setVisibility(View.INVISIBLE);
		}

		final int[] symptomsResIds = listener.getSymptomResourceIds(dayInfo.date);
		// Cells are reused whenever the month is redrawn, so icons from the previous update are
		// cleared first.
		symptomsViewGroup.removeAllViews();
		// Each icon gets an equal share of the width; for example, three ids give each a weight of
		// 1/3. With an empty array the loop adds no icons, so the weight is never applied.
		final float weight = 1f / symptomsResIds.length; 
		for (final int symptomResId : symptomsResIds) {
			final ImageView iv = new ImageView(context);
			final ViewGroup.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, weight);
			iv.setLayoutParams(params);
			iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
			iv.setImageResource(symptomResId);
			// Icons on other-month days are drawn at half opacity to match their grayed number.
			iv.setAlpha(dayInfo.otherMonth ? 0.5f : 1);
			symptomsViewGroup.addView(iv);
		}
	}
	
	@Override
	public void onClick(View view) {
		// The listener is set only by update, so a tap before the first update does nothing.
		if (listener != null) {
			listener.onClick(dayInfo, this);
		}
	}
}
