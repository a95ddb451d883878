/*
 * Builds and handles the context menu for a calendar day. createContextMenu stores the chosen day
 * in selectedPill, and contextItemSelected then acts on that stored day, so it relies on
 * createContextMenu having run first. Each action changes data through PacksLogic and then asks
 * the listener to redraw one day, redraw the packs or start the note editor. The menu is inflated
 * only for patch, ring and pill types; for any other type it is left empty.
 */
package com.symelio.mypill.logic;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.symelio.commons.LocalVariableSettings;
import com.symelio.mypill.R;
import com.symelio.mypill.calendar.EditNoteActivity;
import com.symelio.mypill.dao.ContraceptionType;
import com.symelio.mypill.dao.Symptom;
import com.symelio.mypill.reminders.ReminderLogic;
import com.symelio.mypill.settings.LocalVariable;
import com.symelio.mypill.utils.Utils;

public class DayContextLogic {

    public interface DayContextListener {
        public void startActivityForResult(Intent intent, int requestCode);

        public void redrawDay(ExtendedDayInfo day);

        public void redrawPacks(boolean onlyFirst);

    }

    private DayContextListener listener;
    /**
     * Set by createContextMenu and read later by contextItemSelected and by the new-pack dialog
     * callback; null until a menu has been built.
     */
    private ExtendedDayInfo selectedPill;
    private Context context;

    public DayContextLogic(Context context, DayContextListener listener) {
        this.listener = listener;
        this.context = context;
    }

    public void createContextMenu(ExtendedDayInfo selectedDay, PacksLogic packsLogic, MenuInflater menuInflater,
            ContextMenu menu) {

        Log.v(Utils.getLogTag(this), "Context menu selected for contraception type " + packsLogic.packSetup.contraceptionType);
        selectedPill = selectedDay;

        int pillTakenText = R.string.Pilltaken;
        // Patch and Ring have no break and fall into the Pill case, so they share its menu; they
        // only change the taken label on reminder-pulse-1 days. With remindersGap 7, days 1, 8 and
        // 15 have pulse 1.
        switch (packsLogic.packSetup.contraceptionType) {
        case Patch:
        case Ring:
            if (selectedDay.reminderPulse == 1) {
                pillTakenText = packsLogic.getTakenButtonText(selectedDay);
            }
        case Pill:
            menuInflater.inflate(R.menu.pill, menu);

            boolean showPillTaken = false;
            boolean showMissedPill = false;
            // Both items stay hidden for future days and days without a reminder. Otherwise
            // exactly one is shown: "taken" when a missed-pill record exists or today is not taken
            // yet, else "missed".
            if (selectedDay.hasReminder() && !selectedDay.isFuture) {
                // Offer "taken" when a missed pill record exists or today's pill has not been taken yet
                long lastPillTaken = LocalVariableSettings.getLong(LocalVariable.LastPillTaken, context);
                long todayMillis = TimeLogic.getTodayMidnight().getTime();
                // For today, wasTaken checks lastPillTaken against midnight: a taken time from
                // yesterday is below todayMillis, so today counts as not taken and "taken" is
                // offered.
                if (selectedDay.getHasMissedPillRecord() || (selectedDay.isToday && !selectedDay.wasTaken(lastPillTaken, todayMillis))) {
                    showPillTaken = true;
                } else showPillTaken = false;
                if (!showPillTaken) {
                    showMissedPill = true;
                } else {
                    showMissedPill = false;
                }
            }

            menu.setHeaderTitle(TimeLogic.dateFormatter.format(selectedDay.date));

            MenuItem menuItem = menu.findItem(R.id.action_pilltaken);
            menuItem.setTitle(pillTakenText);
            menuItem.setVisible(showPillTaken);
            // The missed-pill item is shown only for the Pill type, even when showMissedPill is
            // true.
            boolean supportsMissedPill = packsLogic.packSetup.contraceptionType == ContraceptionType.Pill;
            menuItem = menu.findItem(R.id.action_missedpill);
            menuItem.setVisible(showMissedPill && supportsMissedPill);
            menuItem = menu.findItem(R.id.action_writenote);
            menuItem.setTitle(selectedDay.hasNoteRecord ? R.string.Editnote : R.string.Writeanote);
            // Each symptom has its own menu item, visible only for past days and today and checked
            // when the day's list contains it. findItem returns null for an id not in the menu,
            // and the catch keeps one such failure from stopping the other symptoms.
            for (Symptom s : Symptom.values()) {
                try {
                    menuItem = menu.findItem(s.getActionId());
                    menuItem.setVisible(!selectedDay.isFuture);
                    menuItem.setCheckable(true);
                    menuItem.setChecked(selectedDay.symptoms.contains(s));
                } catch (Exception exc) {
                    Log.e(Utils.getLogTag(this), "Unexpected error", exc);
                }
            }
            menuItem = menu.findItem(R.id.action_startpack);
            menuItem.setVisible(!selectedDay.isFuture && selectedDay.dayNumber > 1); // cannot create a new pack on first day
            break;
        default:
            break;
        }
    }

    public boolean contextItemSelected(MenuItem item, final PacksLogic packsLogic, ReminderLogic remindersLogic) {
        // Stays true for every known action; only an id that is neither an action nor a symptom
        // returns false, so the caller can handle it.
        boolean handled = true;
        switch (item.getItemId()) {
        case R.id.action_missedpill:
            Log.d(Utils.getLogTag(this), "Missed a pill chosen");
            packsLogic.markMissedPill(selectedPill);
            listener.redrawDay(selectedPill);
            break;
        case R.id.action_pilltaken:
            Log.d(Utils.getLogTag(this), "Pill taken chosen");
            // markTakenPill reports whether reminders need rescheduling; the day is redrawn before
            // the reminders are changed.
            boolean rescheduleReminders = packsLogic.markTakenPill(selectedPill);
            listener.redrawDay(selectedPill);
            if (rescheduleReminders) remindersLogic.handlePillTaken(packsLogic);
            break;
        case R.id.action_writenote:
            Log.d(Utils.getLogTag(this), "Write a note chosen");
            Intent editNoteIntent = new Intent(context, EditNoteActivity.class);
            editNoteIntent.putExtra("startDate", selectedPill.date);
            // The note editor is started with request code 1 and gets the day's date as its
            // "startDate" extra.
            listener.startActivityForResult(editNoteIntent, 1);
            break;
        case R.id.action_startpack:
            Log.d(Utils.getLogTag(this), "Start a new pack chosen");
            // The pack is only started after the user confirms; the negative button has no
            // listener, so it just closes the dialog.
            Utils.showYesNoAlert(context, R.string.Startnewpack_title, R.string.Didyoustartanewpackatthisdate_question,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            packsLogic.startNewPack(selectedPill);
                            // false asks for all packs to be redrawn, not only the first, since a
                            // new pack changes the later days.
                            listener.redrawPacks(false);
                        }
                    }, null);
            break;
        default:
            // The break sits inside the if, so an id with no matching symptom falls through to
            // handled = false.
            Symptom s = Symptom.fromActionId(item.getItemId());
            if (s != null) {
                Log.d(Utils.getLogTag(this), "Add symptom chosen: " + s.name());
                packsLogic.toggleSymptom(selectedPill, s);
                listener.redrawDay(selectedPill);
                break;
            }

            handled = false;
        }
        return handled;
    }
}
