/*
 * Lists the symptoms the user can record. Each symptom is tied to a menu action id, a label and
 * two icons, one normal and one selected. Menu actions are matched back to symptoms here. Symptoms
 * are also converted to and from the history event types with the same names, which lets a symptom
 * be saved as a history entry and shown again.
 */
package com.symelio.mypill.dao;

import com.symelio.mypill.R;

public enum Symptom {
    /**
     * Arguments are the action id, the label string, the normal icon and the selected icon, in
     * that order.
     */
    Spotting(R.id.action_spotting, R.string.Spotting, R.drawable.symptom_lightflow, R.drawable.symptom_lightflow_s),
    Bleeding(R.id.action_bleeding, R.string.Bleeding, R.drawable.symptom_heavyflow, R.drawable.symptom_heavyflow_s),
    Headache(R.id.action_headache, R.string.Headache, R.drawable.symptom_headache, R.drawable.symptom_headache_s),
    Cramps(R.id.action_cramps, R.string.Cramps, R.drawable.symptom_cramps, R.drawable.symptom_cramps_s),
    Intimate(R.id.action_intimate, R.string.Intimate, R.drawable.symptom_intimate, R.drawable.symptom_intimate_s),
    Fatigue(R.id.action_fatigue, R.string.Fatigue, R.drawable.symptom_fatigue, R.drawable.symptom_fatigue_s),
    Moody(R.id.action_moody, R.string.Moody, R.drawable.symptom_sad, R.drawable.symptom_sad_s),
    Acne(R.id.action_acne, R.string.Acne, R.drawable.symptom_acne, R.drawable.symptom_acne_s),
    Breast(R.id.action_brease, R.string.Breast_Tenderness, R.drawable.symptom_breast, R.drawable.symptom_breast_s),
    Discharge(R.id.action_discharge, R.string.Discharge, R.drawable.symptom_discharge, R.drawable.symptom_discharge_s),
    Legpain(R.id.action_legpain, R.string.Leg_Pain, R.drawable.symptom_legpain, R.drawable.symptom_legpain_s),
    Nausea(R.id.action_nausea, R.string.Nausea, R.drawable.symptom_nausea, R.drawable.symptom_nausea_s),
    Stressed(R.id.action_stressed, R.string.Stressed, R.drawable.symptom_stressed, R.drawable.symptom_stressed_s),
    Vomit(R.id.action_vomit, R.string.Vomiting, R.drawable.symptom_vomit, R.drawable.symptom_vomit_s),
    ;

    private int actionId;
    private int textResId;
    private int iconResId;
    private int iconSelectedResId;

    Symptom(int actionId, int textResId, int iconResId, int iconSelectedResId) {
        this.actionId = actionId;
        this.textResId = textResId;
        this.iconResId = iconResId;
        this.iconSelectedResId = iconSelectedResId;
    }

    public int getActionId() {
        return actionId;
    }

    public int getTextResId() {
        return textResId;
    }

    public int getIconResId() {
        return iconResId;
    }

    public int getIconSelectedResId() {
        return iconSelectedResId;
    }

    /**
     * Linear scan over the action ids; returns null for any id that belongs to no symptom, such as
     * another menu item.
     */
    public static Symptom fromActionId(int actionId) {
        for (Symptom event : values()) {
            if (event.actionId == actionId) return event;
        }
        return null;
    }

    /**
     * Maps each history event to the symptom of the same name. Note, StartedNewPack, MissedPill
     * and PillTaken reach the default and return null. A null event makes the switch throw
     * NullPointerException.
     */
    public static Symptom fromHistoryEvent(HistoryEventType event) {
        switch (event) {
            case Bleeding:
                return Bleeding;
            case Spotting:
                return Spotting;
            case Headache:
                return Headache;
            case Cramps:
                return Cramps;
            case Intimate:
                return Intimate;
            case Fatigue:
                return Fatigue;
            case Moody:
                return Moody;
            case Acne:
                return Acne;
            case Breast:
                return Breast;
            case Discharge:
                return Discharge;
            case Legpain:
                return Legpain;
            case Nausea:
                return Nausea;
            case Stressed:
                return Stressed;
            case Vomit:
                return Vomit;
            // Callers must handle null for the event types that are not symptoms.
            default:
                return null;
        }
    }

    /**
     * Gives the inverse of fromHistoryEvent: for every symptom s,
     * fromHistoryEvent(s.toHistoryEvent()) returns s. The paired constants also share the same
     * text resource.
     */
    public HistoryEventType toHistoryEvent() {
        switch (this) {
            case Bleeding:
                return HistoryEventType.Bleeding;
            case Spotting:
                return HistoryEventType.Spotting;
            case Headache:
                return HistoryEventType.Headache;
            case Cramps:
                return HistoryEventType.Cramps;
            case Intimate:
                return HistoryEventType.Intimate;
            case Fatigue:
                return HistoryEventType.Fatigue;
            case Moody:
                return HistoryEventType.Moody;
            case Acne:
                return HistoryEventType.Acne;
            case Breast:
                return HistoryEventType.Breast;
            case Discharge:
                return HistoryEventType.Discharge;
            case Legpain:
                return HistoryEventType.Legpain;
            case Nausea:
                return HistoryEventType.Nausea;
            case Stressed:
                return HistoryEventType.Stressed;
            case Vomit:
                return HistoryEventType.Vomit;
        }

        // The switch has no default, so the compiler needs this return. The current constants
        // never reach it.
        return null;
    }
}
