/*
 * Shows a ring pack as one summary view instead of a grid. inflatePack looks up the title, day,
 * detail and insert/remove text views, gives them the pack text style with a shadow, and hands
 * them to assignText. assignText describes today's state when today lies in this pack, and
 * otherwise shows the pack's months. It always fills in the insert date (pack start) and the
 * removal date (first break day) with the reminder time. PatchFragment overrides assignText and
 * reuses the rest.
 */
package com.symelio.mypill.pack;

import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.symelio.mypill.R;
import com.symelio.mypill.dao.ThemeColor;
import com.symelio.mypill.dao.ThemeColorCategory;
import com.symelio.mypill.logic.ExtendedDayInfo;
import com.symelio.mypill.logic.PackInfo;
import com.symelio.mypill.logic.TimeLogic;
import com.symelio.mypill.utils.Utils;

public class RingFragment extends PackFragment {

    @Override
    protected int getLayoutResourceId() {
        return R.layout.pack_fragment_ring;
    }

    @Override
    public void inflatePack(PackActivity activity) {
        TextView insertTitle = (TextView) rootView.findViewById(R.id.insert_title);
        TextView insertValue = (TextView) rootView.findViewById(R.id.insert_value);
        TextView removeTitle = (TextView) rootView.findViewById(R.id.remove_title);
        TextView removeValue = (TextView) rootView.findViewById(R.id.remove_value);
        TextView dayTitle = (TextView) rootView.findViewById(R.id.day_title);
        TextView dayValue = (TextView) rootView.findViewById(R.id.day_value);
        TextView title = (TextView) rootView.findViewById(R.id.title_text);
        TextView detailedTitle = (TextView) rootView.findViewById(R.id.detailed_text);
        ImageView contraceptionImage = (ImageView) rootView.findViewById(R.id.bg_image);

        // The large day title and number get a longer shadow distance (6) than the smaller labels
        // (3).
        setTextAttributes(insertTitle, 3.0f);
        setTextAttributes(insertValue, 3.0f);
        setTextAttributes(removeTitle, 3.0f);
        setTextAttributes(removeValue, 3.0f);
        setTextAttributes(dayTitle, 6.0f);
        setTextAttributes(dayValue, 6.0f);
        setTextAttributes(title, 3.0f);
        setTextAttributes(detailedTitle, 3.0f);

        PackInfo pack = getPackInfo();
        // rootView is passed in as packView so an override can look up further views inside it.
        assignText(activity, pack, rootView, dayTitle, dayValue, title, detailedTitle, insertValue, removeValue,
                contraceptionImage);
    }

    protected void assignText(PackActivity activity, PackInfo pack, View packView, TextView dayTitle, TextView dayValue,
            TextView titleView, TextView detailedTitle, TextView insertValue, TextView removeValue,
            ImageView contraceptionImage) {
        ExtendedDayInfo todayInfo = pack.getTodayPill();
        if (todayInfo != null) {
            Log.d(Utils.getLogTag(this), "Assigning ring text to pack with day " + todayInfo.dayNumber);
            dayTitle.setVisibility(View.VISIBLE);
            dayValue.setVisibility(View.VISIBLE);
            detailedTitle.setVisibility(View.VISIBLE);
            dayValue.setAlpha(1.0f);
            // The whole ring view is the click, long-click and context-menu target, and it is
            // tagged with today's day info for those handlers.
            View root = packView.findViewById(R.id.ring);
            activity.registerForContextMenu(root);
            root.setOnClickListener(activity);
            root.setOnLongClickListener(activity);
            root.setTag(todayInfo);
            titleView.setText(R.string.Today);

            // Tested in this order: first pack day, first break day, any later break day, and
            // otherwise a day of wearing the ring.
            if (todayInfo.dayNumber == 1) { // first day
                dayTitle.setText(R.string.Insert);
                dayValue.setText(String.valueOf(todayInfo.dayNumber));
                detailedTitle.setText(R.string.widgetStartRing);
            } else {
                if (todayInfo.isFirstBreakDay) { // first break day
                    dayTitle.setText(R.string.Remove);
                    dayValue.setText("");
                    detailedTitle.setText(R.string.widgetStopRing);
                } else {
                    if (!todayInfo.isActive) {
                        dayTitle.setText(R.string.BREAK);
                        dayValue.setText(R.string.zzz);
                        dayValue.setAlpha(0.5f);
                        detailedTitle.setText("");
                    } else { // during a ring
                        dayTitle.setText(R.string.DAY);
                        dayValue.setText(String.valueOf(todayInfo.dayNumber));
                        // Days until removal; when the contraception type reminds on the first
                        // break day, that day is counted as well, so 4 active days left becomes 5.
                        int removeIn = todayInfo.activeDaysLeft
                                + (pack.setup.contraceptionType.isFirstBreakDayReminder() ? 1 : 0);
                        detailedTitle.setText(String.format(activity.getString(R.string.widgetDuringRing), removeIn));
                    }
                }
            }
        } else {
            // pack is not active
            dayTitle.setVisibility(View.INVISIBLE);
            dayValue.setVisibility(View.INVISIBLE);
            detailedTitle.setVisibility(View.INVISIBLE);
            titleView.setText(pack.getPackMonths());
        }

        ExtendedDayInfo info;
        // Removal falls on the day at index activeDays, the first non-active day, e.g. activeDays
        // 21 of 28 gives the 22nd day. A pack with no break days uses the next pack's first day
        // instead.
        if (pack.setup.activeDays < pack.days.size())
            info = pack.days.get(pack.setup.activeDays);
        else
            info = pack.nextPackFirstDay;
        String useTime = TimeLogic.shortTimeFormatter.format(getReminderTime());
        insertValue.setText(TimeLogic.shortDateFormatter.format(pack.packFirstDay.date) + " " + useTime);
        removeValue.setText(TimeLogic.shortDateFormatter.format(info.date) + " " + useTime);
    }

    /**
     * Every label uses the light pack text colour with a black shadow at the given distance.
     */
    private void setTextAttributes(TextView tv, float shadowDist) {
        ThemeColor.setTextAttributes(tv, ThemeColorCategory.Pack, ThemeColor.TEXT_LIGHT_COLOR, ThemeColor.BLACK,
                shadowDist);
    }

    @Override
    public void redrawDay(ExtendedDayInfo dayInfo, PackActivity activity) {
        // The view only summarises today, so redrawing any day rebuilds all of it; before the view
        // exists, the request is logged and dropped.
        if (rootView != null)
            inflatePack(activity);
        else
            Log.w(Utils.getLogTag(this), "packView is null, can't redraw pill");
    }
}
