/*
 * Defines the fixed set of locally persisted settings, each pairing a stored key with a value
 * type, a default value and an export flag. Every entry reports the same store name through
 * getPrefsKey. Each entry's own key is computed once, when the enum initialises, so an entry
 * carries everything needed to look up and type its value.
 */
package com.symelio.mypill.settings;

import com.symelio.commons.ILocalVariable;
import com.symelio.commons.LocalVariableSettings;
import com.symelio.commons.LocalVariableSettings.AttributeType;

public enum LocalVariable implements ILocalVariable {
    FirstRunFlag("firstRun", AttributeType.Boolean, true),
    Extended("extended", AttributeType.Boolean, false),
    FreeExtended("freeExtended", AttributeType.Boolean, true),
    MigrationRequiredFlag("prefsMigrated", AttributeType.Boolean, true),
    MigrationNotifyCheckRequiredFlag("migrationNotifyCheckRequiredFlag", AttributeType.Boolean, true),
    MigrationNotifyRequiredFlag("migrationNotifyRequiredFlag", AttributeType.Boolean, false),
    LastPillTaken("lastPillTaken", AttributeType.Long, 0L),
    StopAlarmSoundFlag("stopAlarmSoundFlag", AttributeType.Boolean, true),
    PackConfigChangedFlag("packConfigChanged", AttributeType.Boolean, false),
    NotificationsChangedFlag("notificationsChanged", AttributeType.Boolean, false),
    ContraceptionChangedFlag("contypeChangedFlag", AttributeType.Boolean, false),
    MissedPillRemovedFlag("missedPillRemovedFlag", AttributeType.Boolean, false),
    NextReminderTime("nextReminderTime", AttributeType.Long, 0L),
    LastScheduleTime("lastScheduleTime", AttributeType.Long, 0L),
    ShouldShowWizardFlag("shouldShowWizardFlag", AttributeType.Boolean, true),
    GeetokUsername("geetokUsername", AttributeType.String, ""),
    /**
     * The four-argument constructor with export false marks this entry and the five after it as
     * not exported, while GeetokUsername above uses the three-argument form and is exported.
     */
    GeetokUserId("geetokUserId", AttributeType.String, "", false),
    /**
     * Set and map entries default to null rather than to an empty collection.
     */
    GeetokLikes("geetokLikes", AttributeType.StringSet, null, false),
    GeetokViewed("geetokViewed", AttributeType.StringSet, null, false),
    GeetokReported("geetokReported", AttributeType.StringSet, null, false),
    GeetokIgnored("geetokIgnored", AttributeType.StringSet, null, false),
    GeetokComments("geetokComments", AttributeType.StringMap, null, false),
    PacksBuildDate("packsBuildDate", AttributeType.Long, 0L),
    PacksRedrawResult("packsRedrawResult", AttributeType.Integer, 0),
    RateAppEnabled("rateAppEnabled", AttributeType.Boolean, true),
    RemindersHistory("remindersHistory", AttributeType.StringSet, null),
    LastRunTime("lastRunTime", AttributeType.Long, 0L),
    /**
     * The trial length is stored as a String rather than an Integer, with the text "4" as its
     * default.
     */
    TrialDays("trialDays", AttributeType.String, "4"),
    /**
     * Both expiry times default to -1, unlike the 0 default of the other Long entries.
     */
    TrialExpires("trialExpires", AttributeType.Long, -1L),
    ShowTrialExpired("showTrialExpired", AttributeType.Boolean, false),
    DiscountExpires("discountExpires", AttributeType.Long, -1L),
    FirstWizardCompleted("firstWizardCompleted", AttributeType.Boolean, true),
    ;

    LocalVariable(String key, AttributeType type, Object defaultValue) {
        // Passes export as true, so every entry declared with three arguments is exported.
        this(key, type, defaultValue, true);
    }

    LocalVariable(String key, AttributeType type, Object defaultValue, boolean export) {
        this.export = export;
        // the stored preference key is the encoded form of the readable name
        this.key = LocalVariableSettings.encrypt(key, 0).replace("\n", "");
        this.type = type;
        this.defaultValue = defaultValue;
    }

    private AttributeType type;
    private Object defaultValue;
    /**
     * Holds the encoded key, not the readable name given to the constructor, with any line breaks
     * removed so the key stays on one line.
     */
    private String key;
    private boolean export;

    public AttributeType getType() {
        return type;
    }

    public boolean shouldExport() {
        return export;
    }

    public String getPrefsKey() {
        return PREFS_KEY;
    }

    public String getKey() {
        return key;
    }

    @Override
    public Object getDefaultValue() {
        return defaultValue;
    }

    @Override
    public String toString() {
        // Printing or concatenating an entry yields its encoded stored key, not the constant's
        // name.
        return key;
    }

    /**
     * One store name is shared by every entry, so entries are told apart only by their keys within
     * it.
     */
    private static final String PREFS_KEY = "mplvs";
}
