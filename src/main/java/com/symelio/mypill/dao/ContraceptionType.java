/*
 * Defines the fixed set of contraception methods. Each method carries its own limits and defaults:
 * maximum cycle and pack sizes, reminder counts, whether to remind on the first break day, and
 * whether placebo days are supported. Callers read these values through the getters. The method
 * currently chosen is found by mapping an ordinal stored in settings back to a constant.
 */
package com.symelio.mypill.dao;

import android.content.Context;

import com.symelio.mypill.settings.SettingsAttribute;

public enum ContraceptionType {
    Pill(150, 28, -1, false, 21, 28, true, -1),
    Ring(130, 130, 1, true, 21, 28, false, -1),
    Patch(130, 130, -2, true, 21, 28, false, 3);

    private int maxCycleDays;
    private int maxSlotsPerPack;
    private int remindersCount;
    private boolean firstBreakDayReminder;
    private int defaultActiveDays;
    private int defaultCycleDays;
    private int defaultRemindersCount;
    private boolean supportsPlacebo;

    /**
     * The argument order differs from the field order because supportsPlacebo comes before
     * defaultRemindersCount. In the constants above, the seventh value is therefore
     * supportsPlacebo and the eighth is defaultRemindersCount; for example, Patch gets
     * defaultRemindersCount 3.
     */
    ContraceptionType(int maxCycleDays, int maxSlotsPerPack, int remindersCount, boolean firstBreakDayReminder, int defaultActiveDays, int defaultCycleDays, boolean supportsPlacebo, int defaultRemindersCount) {
        this.maxCycleDays = maxCycleDays;
        this.maxSlotsPerPack = maxSlotsPerPack;
        this.remindersCount = remindersCount;
        this.firstBreakDayReminder = firstBreakDayReminder;
        this.defaultActiveDays = defaultActiveDays;
        this.defaultCycleDays = defaultCycleDays;
        this.supportsPlacebo = supportsPlacebo;
        this.defaultRemindersCount = defaultRemindersCount;
    }

    /**
     * Indexes values() directly, so declaration order fixes the mapping (Pill 0, Ring 1, Patch 2).
     * Reordering the constants changes what a stored ordinal means, and an o outside 0..2 throws
     * ArrayIndexOutOfBoundsException.
     */
    public static ContraceptionType fromOrdinal(int o) {
        return values()[o];
    }

    /**
     * The stored setting must hold a valid ordinal, otherwise fromOrdinal throws.
     */
    public static ContraceptionType fromSettings(Context context) {
        return fromOrdinal(SettingsAttribute.ContraceptionType.getInt(context));
    }

    public int getMaxCycleDays() {
        return maxCycleDays;
    }

    public int getMaxSlotsPerPack() {
        return maxSlotsPerPack;
    }

    public int getRemindersCount() {
        return remindersCount;
    }

    public boolean isFirstBreakDayReminder() {
        return firstBreakDayReminder;
    }

    public int getDefaultActiveDays() {
        return defaultActiveDays;
    }

    public int getDefaultCycleDays() {
        return defaultCycleDays;
    }

    public int getDefaultRemindersCount() {
        return defaultRemindersCount;
    }

    public boolean isSupportsPlacebo() {
        return supportsPlacebo;
    }
}
