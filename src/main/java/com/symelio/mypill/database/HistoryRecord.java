/*
 * Holds one history event with its moment, the time zone ID in force when it was recorded, and
 * free text. New records stamp the device's current default zone, and rows read back from a
 * database cursor restore all five values, with the event stored as an ordinal code.
 */
package com.symelio.mypill.database;

import android.database.Cursor;

import com.symelio.mypill.dao.HistoryEventType;
import com.symelio.mypill.logic.TimeLogic;

import java.util.Date;
import java.util.TimeZone;

public class HistoryRecord {
	public int id;
	public Date date;
	public String timezoneId;
	public HistoryEventType event = null;
	public String text = "";
	
	public HistoryRecord(HistoryEventType event, Date date, String text){
		this.event = event;
		this.date = date;
		this.text = text;
		this.timezoneId = TimeZone.getDefault().getID();
	}

	public HistoryRecord(HistoryEventType event) {
		this(event, TimeLogic.now(), "");
	}

	public HistoryRecord(HistoryEventType event, Date date) {
		this(event, date, "");
	}

	/**
	 * Each column lookup throws if the cursor lacks that column. The timestamp column holds epoch
	 * milliseconds.
	 */
	public HistoryRecord(Cursor cursor) {
		id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
		date = new Date(cursor.getLong(cursor.getColumnIndexOrThrow("timestamp")));
		timezoneId = cursor.getString(cursor.getColumnIndexOrThrow("timezone"));
		int code = cursor.getInt(cursor.getColumnIndexOrThrow("event"));
		event = HistoryEventType.fromOrdinal(code);
		text = cursor.getString(cursor.getColumnIndexOrThrow("text"));
	}
	
	@Override
	public String toString(){
		return "[date: " + TimeLogic.datetimeFormatter.format(date)
			+ ", event: " + event 
			+ ", text: " + text 
			+ "]";
	}

	public Date getDateWithoutTime(){
		return TimeLogic.removeTime(date);
	}

}
