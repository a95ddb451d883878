/*
 * Fills the patch version of the ring-style pack screen: RingFragment's inflatePack finds and
 * styles the views, then calls this assignText override. When today falls in this pack, it picks
 * the day label, detail text, "Patch n/m" title and background image from today's place in the
 * cycle. It also works out the put and replace/remove dates from today's reminder pulse. Otherwise
 * it keeps Start/End labels with the pack's first day and first break day. Both dates are shown
 * with the reminder time from getReminderTime().
 */
package com.symelio.mypill.pack;

import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.symelio.mypill.R;
import com.symelio.mypill.logic.ExtendedDayInfo;
import com.symelio.mypill.logic.PackInfo;
import com.symelio.mypill.logic.TimeLogic;
import com.symelio.mypill.utils.Utils;

import java.util.Calendar;
import java.util.Date;

public class PatchFragment extends RingFragment {

    @Override
    protected void assignText(PackActivity activity, PackInfo pack, View packView, TextView dayTitle, TextView dayValue,
            TextView titleView, TextView detailedTitle, TextView insertValue, TextView removeValue,
            ImageView contraceptionImage) {
        Log.v(Utils.getLogTag(this), "Assigning patch values to fragment " + getPosition());
        ExtendedDayInfo todayInfo = pack.getTodayPill();

        // determine what the next insert or removal date is
        ExtendedDayInfo firstBreakDay;
        // The day at index activeDays is this pack's first non-active day, e.g. activeDays 21 in a
        // 28-day pack gives days.get(21), the 22nd day. When the pack has no break days, removal
        // falls on the next pack's first day instead.
        if (pack.setup.activeDays < pack.days.size())
            firstBreakDay = pack.days.get(pack.setup.activeDays);
        else
            firstBreakDay = pack.nextPackFirstDay;

        // These defaults stay in place when today is not in this pack, or when a break state
        // clears setPatchDates: plain background, Start/End labels, the pack's start date and the
        // first break day.
        int bgimage = R.drawable.patch_bg;
        int insertTitleText, removeTitleText;
        insertTitleText = R.string.Start;
        removeTitleText = R.string.End;
        Date putDate = pack.packFirstDay.date;
        Date removeDate = firstBreakDay.date;

        contraceptionImage.setAlpha(.6f);

        if (todayInfo != null) {
            Log.v(Utils.getLogTag(this), "Today's patch fragment is day number " + todayInfo.dayNumber);
            dayTitle.setVisibility(View.VISIBLE);
            dayValue.setVisibility(View.VISIBLE);
            detailedTitle.setVisibility(View.VISIBLE);
            dayValue.setAlpha(1.0f);
            View root = packView.findViewById(R.id.ring);
            activity.registerForContextMenu(root);
            root.setOnClickListener(activity);
            root.setOnLongClickListener(activity);
            root.setTag(todayInfo);

            boolean setPatchDates = true;
            // reminderPulse counts days within the current patch, starting from 1; with a 7-day
            // gap and pulse 3, the patch is replaced in 7 - 3 + 1 = 5 days.
            int daysUntilReplace = pack.setup.remindersGap - todayInfo.reminderPulse + 1;
            // Patch number comes from the 1-based day number; with gap 7 and activeDays 21, day 10
            // gives 9 / 7 + 1 = 2 of 3. Break days give a number past the count, e.g. day 22 gives
            // 4, so it is clamped to the last patch.
            int patchNo = (todayInfo.dayNumber - 1) / pack.setup.remindersGap + 1;
            int patchCount = pack.setup.activeDays / pack.setup.remindersGap;
            if (patchNo > patchCount)
                patchNo = patchCount;
            String titleText = String.format(activity.getString(R.string.Patch_d_d), patchNo, patchCount);
            // Cases are tested in this order: first pack day, first break day, replace day (pulse
            // 1), any later break day, then an ordinary day of wearing a patch.
            if (todayInfo.dayNumber == 1) {
                // first day - insert patch
                dayTitle.setText(R.string.Put);
                dayValue.setText(String.valueOf(todayInfo.reminderPulse));
                detailedTitle.setText(R.string.widgetStartPatch);
                bgimage = R.drawable.patch_peel;
            } else {
                if (todayInfo.isFirstBreakDay) {
                    // first break day - remove patches
                    dayTitle.setText(R.string.Remove);
                    dayValue.setText("");
                    detailedTitle.setText(R.string.widgetStopPatch);
                    setPatchDates = false;
                    bgimage = R.drawable.patch_peel;
                } else {
                    if (todayInfo.reminderPulse == 1) {
                        // replace day
                        dayTitle.setText(R.string.Replace);
                        dayValue.setText(String.valueOf(todayInfo.reminderPulse));
                        detailedTitle.setText(R.string.widgetReplacePatch);
                        bgimage = R.drawable.patch_peel;
                    } else {
                        if (!todayInfo.isActive) {
                            // break
                            dayTitle.setText(R.string.BREAK);
                            dayValue.setText(R.string.zzz);
                            dayValue.setAlpha(0.5f);
                            detailedTitle.setText("");
                            contraceptionImage.setAlpha(.6f);
                            titleText = "";
                            setPatchDates = false;
                        } else {
                            // during a patch
                            dayTitle.setText(R.string.DAY);
                            dayValue.setText(String.valueOf(todayInfo.reminderPulse));
                            detailedTitle.setText(String.format(activity.getString(R.string.widgetDuringPatch),
                                    daysUntilReplace));
                        }
                    }
                }
            }

            // determine the times for the insertion and removal dates
            if (setPatchDates) {
                // Before the last patch, the right-hand date is the next replacement day; on the
                // last patch it stays the first break day found above, labelled Remove.
                if (patchNo < patchCount) {
                    removeTitleText = R.string.Replace;
                    removeDate = TimeLogic.addToDateField(todayInfo.date, Calendar.DAY_OF_MONTH, daysUntilReplace);
                } else {
                    removeTitleText = R.string.Remove;
                }

                insertTitleText = R.string.Put;
                // Stepping back pulse - 1 days gives the day the current patch went on, e.g. pulse
                // 3 gives today minus 2 days.
                putDate = TimeLogic.addToDateField(todayInfo.date, Calendar.DAY_OF_MONTH,
                        1 - todayInfo.reminderPulse);
            }
            titleView.setText(titleText);
        } else {
            // pack is not active
            dayTitle.setVisibility(View.INVISIBLE);
            dayValue.setVisibility(View.INVISIBLE);
            detailedTitle.setVisibility(View.INVISIBLE);
            titleView.setText(pack.getPackMonths());
        }

        // Both dates share one time of day, the reminder time, formatted once for both.
        String useTime = TimeLogic.shortTimeFormatter.format(getReminderTime());
        insertValue.setText(new StringBuilder(TimeLogic.shortDateFormatter.format(putDate)).append(" ").append(useTime)
                .toString());
        removeValue.setText(new StringBuilder(TimeLogic.shortDateFormatter.format(removeDate)).append(" ")
                .append(useTime).toString());

        TextView removeTitle = (TextView) packView.findViewById(R.id.remove_title);
        TextView insertTitle = (TextView) packView.findViewById(R.id.insert_title);
        removeTitle.setText(removeTitleText);
        insertTitle.setText(insertTitleText);
        contraceptionImage.setImageResource(bgimage);
    }

}
