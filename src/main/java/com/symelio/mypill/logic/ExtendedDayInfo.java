/*
 * Adds display and history state to a day: the pill image state, a random drawing angle,
 * missed-pill and note flags, and a symptom list. setHistoryInfo fills the flags and symptoms from
 * history records, and chooseImage picks the state from the last taken time and today's midnight.
 * toJson adds these to the base fields and stores state and symptoms as enum ordinals, so
 * reordering those enums changes what stored data means.
 */
package com.symelio.mypill.logic;

import com.symelio.mypill.dao.DayState;
import com.symelio.mypill.dao.Symptom;
import com.symelio.mypill.database.HistoryRecord;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

public class ExtendedDayInfo extends DayInfo {
    /**
     * One static generator serves all instances.
     */
    private static Random angleGenerator = new Random();

    public float angle = 0;
    public DayState dayState = DayState.NORMAL;
    /**
     * Every constructor sets a list, so nextDay and setHistoryInfo use it without a null check.
     */
    public List<Symptom> symptoms = null;

    private boolean hasMissedPillRecord = false;
    public boolean hasNoteRecord = false;

    public ExtendedDayInfo(ExtendedDayInfo other) {
        super(other);
        dayState = other.dayState;
        angle = other.angle;
        hasMissedPillRecord = other.hasMissedPillRecord;
        hasNoteRecord = other.hasNoteRecord;

        // A new list, so toggling symptoms on the copy leaves the original unchanged.
        symptoms = new LinkedList<Symptom>(other.symptoms);
    }

    public ExtendedDayInfo(ObjectNode o, PackSetup packSetup, Calendar cal, long today) {
        super(o, packSetup, cal, today);
        // An ordinal outside the enum throws ArrayIndexOutOfBoundsException.
        dayState = DayState.values()[o.get("pi").asInt()];
        hasMissedPillRecord = o.get("hm").asBoolean();
        hasNoteRecord = o.get("hn").asBoolean();

        symptoms = new LinkedList<Symptom>();
        Iterator<JsonNode> iter = o.get("sy").elements();
        while (iter.hasNext()) {
            int symptomOrdinal = iter.next().asInt();
            symptoms.add(Symptom.values()[symptomOrdinal]);
        }

        // The angle is not stored, so each load draws a new one.
        randomizeAngle();
    }

    public ExtendedDayInfo(Date forDate, Date configuredPackFirstPill, PackSetup packSetup) {
        super(forDate, configuredPackFirstPill, packSetup);

        randomizeAngle();
        symptoms = new LinkedList<Symptom>();
    }

    @Override
    public void nextDay(long today) {
        super.nextDay(today);
        // Per-day history is cleared on moving forward and needs a new setHistoryInfo call;
        // dayState stays as it was until chooseImage runs.
        hasMissedPillRecord = false;
        hasNoteRecord = false;
        randomizeAngle();
        symptoms.clear();
    }

    public void randomizeAngle() {
        angle = angleGenerator.nextFloat() * 360;
    }

    /**
     * Records are added to the current flags and list without clearing them first, so passing the
     * same records twice lists their symptoms twice; a null list changes nothing.
     */
    public void setHistoryInfo(List<HistoryRecord> eventsForPill) {
        if (eventsForPill != null) {
            for (HistoryRecord record : eventsForPill) {
                switch (record.event) {
                case MissedPill:
                    hasMissedPillRecord = true;
                    break;
                case Note:
                    hasNoteRecord = true;
                    break;
                default:
                    break;
                }

                Symptom symptom = Symptom.fromHistoryEvent(record.event);
                if (symptom != null) symptoms.add(symptom);
            }
        }
    }

    public void chooseImage(long lastPillTaken, long todayMillis) {
        // Priority is taken, then active, then placebo, then empty; a past active reminder day
        // with a missed record becomes NORMAL.
        if (wasTaken(lastPillTaken, todayMillis))
            dayState = DayState.TAKEN;
        else if (isActive)
            dayState = DayState.NORMAL;
        else if (isPlacebo)
            dayState = DayState.PLACEBO;
        else
            dayState = DayState.EMPTY;

        // Today's day gets the matching _TODAY variant of the chosen state.
        if (isToday) {
            switch (dayState) {
            case NORMAL:
                dayState = DayState.NORMAL_TODAY;
                break;
            case TAKEN:
                dayState = DayState.TAKEN_TODAY;
                break;
            case PLACEBO:
                dayState = DayState.PLACEBO_TODAY;
                break;
            case EMPTY:
                dayState = DayState.EMPTY_TODAY;
                break;
            default:
                break;
            }
        }
    }

    /**
     * Future days and days without a reminder never count as taken. Today counts as taken when
     * lastPillTaken is at or after midnight; past reminder days count as taken unless a
     * missed-pill record exists.
     */
    public boolean wasTaken(long lastPillTaken, long todayMillis) {
        if (isFuture) return false;

        if (hasReminder()) {
            if (isToday)
                return lastPillTaken >= todayMillis;
            else
                return !hasMissedPillRecord;
        } else
            return false;
    }

    public boolean getHasMissedPillRecord() {
        return hasMissedPillRecord;
    }

    public void setHasMissedPillRecord(boolean hasMissedPillRecord, long lastPillTaken, long todayMillis) {
        this.hasMissedPillRecord = hasMissedPillRecord;
        // With lastPillTaken 0 the image state is not recomputed and keeps its old value until
        // chooseImage runs.
        if (lastPillTaken > 0) {
            chooseImage(lastPillTaken, todayMillis);
        }
    }

    @Override
    public ObjectNode toJson(ObjectMapper mapper) {
        ObjectNode o = super.toJson(mapper);
        o.put("pi", dayState.ordinal());
        o.put("hm", hasMissedPillRecord);
        o.put("hn", hasNoteRecord);

        ArrayNode arr = mapper.createArrayNode();
        for (Symptom s : symptoms) {
            arr.add(s.ordinal());
        }
        o.put("sy", arr);

        return o;
    }
}
