/*
 * Describes one calendar day within a repeating contraceptive cycle. The stored inputs are the
 * date fields and daysSinceFirst; recalcAll derives cycle day, pack position, active and placebo
 * state and reminder pulse from them and the PackSetup. A day is built from a date, from JSON
 * written by toJson (which holds only the raw fields), or as a copy, and nextDay moves it forward
 * in place. recalcDayChange sorts it into past, today or future against a midnight timestamp and
 * runs at the end of every recalcAll.
 */
package com.symelio.mypill.logic;

import com.symelio.mypill.generic.JsonSerializable;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;

public class DayInfo implements JsonSerializable, Serializable {
    /**
     * 1-based position within the cycle, from 1 to cycleDays.
     */
    public int dayNumber; // call it a cycle pill
    public int packIndex;
    public int indexInPack;
    public int activeDaysLeft;
    public int newPackInDays;
    public int weekday;
    public boolean isActive;
    public boolean isPlacebo;
    public boolean isToday, isPast, isFuture;
    public int reminderPulse;
    public boolean isFirstBreakDay;

    public Date date;
    protected long dateMillis;
    public int month;
    public int dayOfMonth;

    public int daysInPack;
    public int daysSinceFirst;

    public boolean wasTaken;

    protected PackSetup packSetup;
    /**
     * nextDay advances this calendar. The JSON constructor keeps the passed calendar without
     * setting it to the stored date, so nextDay continues from whatever time that calendar holds.
     */
    protected Calendar cal;

    public DayInfo(ObjectNode o, PackSetup packSetup, Calendar cal, long todayMillis) {
        this.cal = cal;
        this.packSetup = packSetup;
        weekday = o.get("w").asInt();
        dateMillis = o.get("d").asLong();
        date = new Date(dateMillis);
        month = o.get("m").asInt();
        dayOfMonth = o.get("dm").asInt();
        daysSinceFirst = o.get("ds").asInt();
        // Only the raw fields come from JSON; all derived fields are recomputed by recalcAll
        // against the caller's today.
        wasTaken = o.get("pt").asBoolean();

        recalcAll(todayMillis);
    }

    public DayInfo(Date forDate, Date configuredPackFirstPill, PackSetup packSetup) {
        this.packSetup = packSetup;
        daysSinceFirst = TimeLogic.getDaysBetweenDates(configuredPackFirstPill, forDate);
        // Moves days before the first pill into the cycle range: -3 with cycleDays 28 becomes 25,
        // which gives dayNumber 26. The loop needs cycleDays above 0.
        while (daysSinceFirst < 0)
            daysSinceFirst += packSetup.cycleDays;

        // The time is stripped so dateMillis can equal the midnight value used by recalcDayChange.
        date = TimeLogic.removeTime(forDate);
        dateMillis = date.getTime();

        cal = TimeLogic.getCalendar();
        cal.setTime(date);

        weekday = cal.get(Calendar.DAY_OF_WEEK);
        month = cal.get(Calendar.MONTH);
        dayOfMonth = cal.get(Calendar.DAY_OF_MONTH);

        long todayMillis = TimeLogic.getTodayMidnight().getTime();

        recalcAll(todayMillis);
    }

    public DayInfo(DayInfo other) {
        dayNumber = other.dayNumber;
        indexInPack = other.indexInPack;
        packIndex = other.packIndex;
        activeDaysLeft = other.activeDaysLeft;
        newPackInDays = other.newPackInDays;
        weekday = other.weekday;
        isActive = other.isActive;
        isPlacebo = other.isPlacebo;
        isFuture = other.isFuture;
        isToday = other.isToday;
        date = other.date;
        dateMillis = other.dateMillis;
        month = other.month;
        dayOfMonth = other.dayOfMonth;
        daysInPack = other.daysInPack;
        daysSinceFirst = other.daysSinceFirst;
        reminderPulse = other.reminderPulse;
        isFirstBreakDay = other.isFirstBreakDay;
        wasTaken = other.wasTaken;
        isPast = other.isPast;

        packSetup = other.packSetup;
        cal = (Calendar) other.cal.clone();
    }

    public void recalcAll(long todayMillis) {
        // E.g. cycleDays 28, activeDays 21 and daysSinceFirst 30 give dayNumber 3, activeDaysLeft
        // 18, isActive true and newPackInDays 26.
        dayNumber = daysSinceFirst % packSetup.cycleDays + 1;
        activeDaysLeft = packSetup.activeDays - dayNumber;

        isActive = dayNumber <= packSetup.activeDays;
        isPlacebo = !isActive && packSetup.hasPlacebo;

        newPackInDays = packSetup.cycleDays - dayNumber + 1;

        // With remindersGap 7, days 1, 8 and 15 have pulse 1; with gap 1 every day does.
        // hasReminder uses pulse 1.
        reminderPulse = (dayNumber - 1) % packSetup.remindersGap + 1;

        // E.g. day 22 when activeDays is 21.
        isFirstBreakDay = (dayNumber == packSetup.activeDays + 1);

        // Packs are counted over all of daysSinceFirst, not per cycle, and a pack is cut short
        // where the cycle ends. With cycleDays 28 and daysInPack 21, packs run 21, 7, 21, 7, so
        // daysSinceFirst 30 steps 30→9→2 and gives packIndex 2, indexInPack 2. A daysInPack of 0
        // would never end the loop.
        packIndex = 0;
        indexInPack = daysSinceFirst;

        int daysLeftInCycle = packSetup.cycleDays;
        daysInPack = Math.min(daysLeftInCycle, packSetup.daysInPack);
        while (indexInPack >= daysInPack) {
            packIndex++;
            indexInPack -= daysInPack;
            daysLeftInCycle -= daysInPack;
            if (daysLeftInCycle == 0)
                daysLeftInCycle = packSetup.cycleDays;
            daysInPack = Math.min(daysLeftInCycle, packSetup.daysInPack);
        }

        recalcDayChange(todayMillis);
    }

    public void recalcDayChange(long todayMillis) {
        // Equality holds only when both values are the same stripped midnight.
        isFuture = dateMillis > todayMillis;
        isToday = dateMillis == todayMillis;
        isPast = !isFuture && !isToday;
    }

    public void nextDay(long todayMillis) {
        daysSinceFirst++;
        // Copies made by the copy constructor hold their own cal, so advancing it here moves
        // only this day.
        TimeLogic.nextDay(cal);
        date = cal.getTime();
        dateMillis = date.getTime();
        weekday = cal.get(Calendar.DAY_OF_WEEK);
        month = cal.get(Calendar.MONTH);
        dayOfMonth = cal.get(Calendar.DAY_OF_MONTH);

        recalcAll(todayMillis);
    }

    public void nextActivePill(long todayMillis) {
        // do-while always moves at least one day, even when the current day is already active.
        do {
            nextDay(todayMillis);
        } while (!isActive);
    }

    /**
     * The offset reduces to -indexInPack plus packsForward whole packs, so 0 returns the start of
     * the current pack. Later packs are counted with the full packSetup.daysInPack, not the
     * shortened pack at a cycle's end.
     */
    public Date getVisiblePackStartDate(int packsForward) {
        // The days of this cycle's earlier packs: packIndex counts packs from the very first pill.
        int pastPacksPills = dayNumber - 1 - indexInPack;
        Calendar cal = TimeLogic.getCalendar();
        cal.setTime(date);
        // E.g. dayNumber 5 in the cycle's first pack, daysInPack 28 and packsForward 1 give an
        // offset of 1 - 5 + 28 = 24 days.
        TimeLogic.addDays(cal, 1 - dayNumber + pastPacksPills + packSetup.daysInPack * packsForward);
        return cal.getTime();
    }

    public Date getCycleStartDate() {
        Calendar cal = TimeLogic.getCalendar();
        cal.setTime(date);
        // Moves back to dayNumber 1 of the current cycle.
        TimeLogic.addDays(cal, 1 - dayNumber);
        return cal.getTime();
    }

    public void setHasPlacebo(boolean placeboEnabled) {
        isPlacebo = !isActive && placeboEnabled;
        // PackSetup is shared with other days, whose isPlacebo keeps its old value until their
        // next recalcAll.
        packSetup.hasPlacebo = placeboEnabled;
    }

    @Override
    public String toString() {
        return "[" + TimeLogic.datetimeFormatter.format(date) + ", day " + dayNumber + ", pack " + packIndex + ", active=" + isActive + ", reminderPulse=" + reminderPulse + "]";
    }

    @Override
    public ObjectNode toJson(ObjectMapper mapper) {
        ObjectNode o = mapper.createObjectNode();
        o.put("w", weekday);
        o.put("d", date.getTime());
        o.put("m", month);
        o.put("dm", dayOfMonth);
        o.put("ds", daysSinceFirst);
        o.put("pt", wasTaken);
        return o;
    }

    public boolean hasReminder() {
        // Active days remind only on pulse 1. Other days remind when the type supports placebo and
        // it is enabled, or, for types with a first-break-day reminder, on that day.
        if (isActive) return reminderPulse == 1;

        if (packSetup.contraceptionType.isSupportsPlacebo()) {
            return packSetup.hasPlacebo;
        }

        if (packSetup.contraceptionType.isFirstBreakDayReminder() && isFirstBreakDay) return true;

        return false;
    }
}
