/*
 * Draws a pill pack as a grid of four weekly rows of seven PillView slots, under a row of weekday
 * headers, with a title line and a themed background. inflatePack binds each day of the pack's day
 * list to a slot, mirroring columns on reverse-order themes, and records which slot each pack
 * index landed in. redrawDay uses that map later to refresh a single pill. setTitleText builds the
 * title from today's pill state, or shows the pack's months when today is not in this pack.
 */
package com.symelio.mypill.pack;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.symelio.mypill.R;
import com.symelio.mypill.dao.DayState;
import com.symelio.mypill.dao.PackTheme;
import com.symelio.mypill.dao.ThemeColor;
import com.symelio.mypill.dao.ThemeColorCategory;
import com.symelio.mypill.logic.ExtendedDayInfo;
import com.symelio.mypill.logic.PackInfo;
import com.symelio.mypill.logic.TimeLogic;
import com.symelio.mypill.utils.Utils;

import java.util.HashMap;
import java.util.Map;

public class PillFragment extends PackFragment {
    /**
     * View ids for the seven header labels, the four week rows and the 28 pill slots; pill ids run
     * row by row, so slot week * 7 + day follows the order of pillsResources.
     */
    private static final int[] weekDaysResources = new int[] { R.id.day0, R.id.day1, R.id.day2, R.id.day3, R.id.day4,
            R.id.day5, R.id.day6 };
    private static final int[] weekViewResources = new int[] { R.id.week0, R.id.week1, R.id.week2, R.id.week3 };
    private static final int[] pillsResources = new int[] { R.id.day00, R.id.day01, R.id.day02, R.id.day03, R.id.day04,
            R.id.day05, R.id.day06, R.id.day10, R.id.day11, R.id.day12, R.id.day13, R.id.day14, R.id.day15, R.id.day16,
            R.id.day20, R.id.day21, R.id.day22, R.id.day23, R.id.day24, R.id.day25, R.id.day26, R.id.day30, R.id.day31,
            R.id.day32, R.id.day33, R.id.day34, R.id.day35, R.id.day36, };
    /**
     * Short weekday names are loaded once and shared by every instance of this fragment.
     */
    private static String[] weekdayNames;
    private static final int daysInWeek = 7;
    /**
     * Maps a day's indexInPack to its slot in pillsResources; it is rebuilt on each inflatePack
     * and read by redrawDay.
     */
    private Map<Integer, Integer> packToViewIndex;

    @Override
    protected int getLayoutResourceId() {
        return R.layout.pack_fragment_pill;
    }

    @Override
    @SuppressLint("UseSparseArrays")
    public void inflatePack(PackActivity activity) {
        if (weekdayNames == null)
            weekdayNames = Utils.getShortWeekdays(activity);

        PackInfo pack = getPackInfo();
        Log.i(Utils.getLogTag(this), "Inflating pack " + pack.packIndex);
        PackTheme theme = getPillPackTheme();
        Resources res = activity.getResources();
        packToViewIndex = new HashMap<Integer, Integer>();

        // add the week days
        if (pack.days != null && pack.days.size() >= daysInWeek) {
            ViewGroup viewGroupDays = (ViewGroup) getViewWithId(R.id.days, rootView);
            for (int dayIndex = 0; dayIndex < daysInWeek; dayIndex++) {
                // Mirrored like the pills below it on reverse-order themes.
                TextView tvDay = (TextView) getViewWithId(weekDaysResources[theme.isReverseOrder() ? daysInWeek - dayIndex - 1 : dayIndex], viewGroupDays);
                // Headers take their weekday from the pack's first seven days, so a pack that
                // starts on a Wednesday starts its header row there; names longer than three
                // characters are cut to three.
                int weekday = pack.days.get(dayIndex).weekday;
                String weekdayName = weekdayNames[weekday];
                ThemeColor.setTextAttributes(tvDay, ThemeColorCategory.Pack, false);
                if (weekdayName.length() > 3)
                    weekdayName = weekdayName.substring(0, 3);
                tvDay.setText(weekdayName);
                tvDay.setTextColor(theme.getColor(DayState.LABELS, res));
            }
        }

        // add the pill info
        for (int week = 0; week < weekViewResources.length; week++) {
            ViewGroup viewGroupWeek = (ViewGroup) getViewWithId(weekViewResources[week], rootView);
            for (int day = 0; day < daysInWeek; day++) {
                int pillInfoIndex = week * daysInWeek + day;
                // Reverse-order themes mirror the column within the same row; e.g. week 1, day 2
                // is pill 9 but goes to slot 7 + (7 - 2 - 1) = 11.
                int pillViewIndex = week * daysInWeek + (theme.isReverseOrder() ? (daysInWeek - day - 1) : day);
                PillView pv = (PillView) getViewWithId(pillsResources[pillViewIndex], viewGroupWeek);
                pv.setBackgroundColor(Color.TRANSPARENT);
                // Slots past the end of the pack, e.g. slots 21 to 27 for a 21-day pack, are made
                // invisible but keep their place in the grid.
                if (pillInfoIndex < pack.days.size()) {
                    ExtendedDayInfo pill = pack.days.get(pillInfoIndex);
                    packToViewIndex.put(pill.indexInPack, pillViewIndex);
                    pv.setVisibility(View.VISIBLE);
                    pv.setPill(pill, viewGroupWeek, activity, theme);
                } else
                    pv.setVisibility(View.INVISIBLE);
            }
        }

        TextView titleView = (TextView) getViewWithId(R.id.packText, rootView);
        ThemeColor.setTextAttributes(titleView, ThemeColorCategory.Pack, false);
        titleView.setTextColor(theme.getColor(DayState.LABELS, res));
        setTitleText(titleView, pack, activity);
        View bgView = getViewWithId(R.id.pillBack, rootView);
        // The background comes from the static PillView.themeImagesCache, which has to be assigned
        // before this runs.
        bgView.setBackgroundDrawable(PillView.themeImagesCache.getBitmapFromMemCache(DayState.BACKGROUND));
        Log.v(Utils.getLogTag(this), "Finished inflating pack " + pack.packIndex);
    }

    @Override
    public void redrawDay(ExtendedDayInfo dayInfo, PackActivity activity) {
        try {
            // The row follows from the pack index alone, because mirroring only swaps columns
            // within a row.
            int week = dayInfo.indexInPack / daysInWeek;
            ViewGroup viewGroupWeek = (ViewGroup) getViewWithId(weekViewResources[week], rootView);
            // Falls back to the unmirrored index when the day was not mapped; any failure, such as
            // an index outside the slot arrays, is logged instead of thrown.
            Integer pillViewIndex = packToViewIndex.get(dayInfo.indexInPack);
            if (pillViewIndex == null)
                pillViewIndex = dayInfo.indexInPack;
            PillView pv = (PillView) getViewWithId(pillsResources[pillViewIndex], viewGroupWeek);
            pv.update(dayInfo, activity.getResources());
        } catch (Exception e) {
            Log.e(Utils.getLogTag(this), "Failed redrawing pill!", e);
        }
    }

    private View getViewWithId(int resId, View inView) {
        return inView.findViewById(resId);
    }

    protected void setTitleText(TextView titleView, PackInfo pack, Activity activity) {
        String packText;
        ExtendedDayInfo pill = pack.getTodayPill();
        if (pill != null) {
            if (!pill.isActive) {
                packText = activity.getString(R.string.Atbreak_Newpackin_ddays_, pill.newPackInDays);
            } else {
                if (pill.activeDaysLeft == 0) {
                    packText = activity.getString(R.string.pillno__dlastpillinpack, pill.dayNumber);
                } else {
                    long todayMillis = TimeLogic.getTodayMidnight().getTime();
                    // When today's pill has not been taken yet, it is counted among those left, so
                    // activeDaysLeft 5 shows as 6.
                    int breakOffset = pill.wasTaken(getLastPillTaken(), todayMillis) ? 0 : 1;
                    packText = activity.getString(R.string.pillno__dleft_datpack, pill.dayNumber, pill.activeDaysLeft
                            + breakOffset);
                }
            }
        } else
            // pack is not active
            packText = pack.getPackMonths();

        titleView.setText(packText);
    }
}
