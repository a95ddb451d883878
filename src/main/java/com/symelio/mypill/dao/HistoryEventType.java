/*
 * Lists the kinds of entries that can be recorded in the history. Each kind has a uniqueness flag,
 * a display name, a name for the older format and a string resource. Stored ordinals are mapped
 * back to constants here, and older-format names are mapped to constants by exact match.
 */
package com.symelio.mypill.dao;

import com.symelio.mypill.R;

public enum  HistoryEventType {
    Note(true, "Note", "SELFNOTE", R.string.Selfnote),
    Spotting(true, "Spotting", "SPOTTING", R.string.Spotting),
    Bleeding(true, "Bleeding", "BLEEDING", R.string.Bleeding),
    StartedNewPack(true, "Started a new pack", "STARTED_NEW_PACK", R.string.Startedanewpack),
    MissedPill(true, "Missed pill", "MISSED_PILL", R.string.Missedapill),
    PillTaken(true, "Pill Taken", "", R.string.Pilltaken),
    Headache(true, "Headache", "", R.string.Headache),
    Cramps(true, "Cramps", "", R.string.Cramps),
    Intimate(true, "Intimate", "", R.string.Intimate),
    Fatigue(true, "Fatigue", "", R.string.Fatigue),
    Moody(true, "Moody", "", R.string.Moody),
    Acne(true, "Acne", "", R.string.Acne),
    Breast(true, "Breast", "", R.string.Breast_Tenderness),
    Discharge(true, "Discharge" , "", R.string.Discharge),
    Legpain(true, "Legpain", "", R.string.Leg_Pain),
    Nausea(true, "Nausea", "", R.string.Nausea),
    Stressed(true, "Stressed", "", R.string.Stressed),
    Vomit(true, "Vomit", "", R.string.Vomiting),
    ;

    private boolean unique;
    /**
     * Only the first five constants have a non-empty oldName; the rest use "".
     */
    private String oldName;
    private String name;
    private int textResId;

    HistoryEventType(boolean unique, String name, String oldName, int textResId) {
        this.unique = unique;
        this.oldName = oldName;
        this.name = name;
        this.textResId = textResId;
    }

    public boolean isUnique() {
        return unique;
    }

    /**
     * Returns the display name passed to the constructor, not the constant name; for example,
     * StartedNewPack prints "Started a new pack".
     */
    public String toString() {
        return name;
    }

    public String getOldName() {
        return oldName;
    }

    public int getTextResId() {
        return textResId;
    }

    /**
     * Scans the values linearly and returns null when no constant has the ordinal id, so callers
     * must check for null. The ContraceptionType and PackTheme versions throw instead.
     */
    public static HistoryEventType fromOrdinal(int id) {
        for (HistoryEventType event : values()) {
            if (event.ordinal() == id) return event;
        }
        return null;
    }

    /**
     * Uses an exact, case-sensitive match on the first constant found. Passing "" returns
     * PillTaken, the first constant with an empty oldName. A null argument matches nothing and
     * yields null.
     */
    public static HistoryEventType parseOldEvent(String oldevent) {
        for (HistoryEventType event : values()) {
            if (event.getOldName().equals(oldevent)) return event;
        }
        return null;
    }

}
