package com.symelio.mypill.logic;

import android.content.Context;
import android.util.Log;

import com.symelio.commons.LocalVariableSettings;
import com.symelio.mypill.database.HistoryHelper;
import com.symelio.mypill.database.HistoryRecord;
import com.symelio.mypill.generic.JsonSerializable;
import com.symelio.mypill.settings.LocalVariable;
import com.symelio.mypill.settings.SettingsAttribute;
import com.symelio.mypill.utils.Utils;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.Serializable;
import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Stores start/end date, information about the pack and lists of days composing a pack.
 */
public class PackInfo implements JsonSerializable, Serializable {

	static final String[] monthNames = new DateFormatSymbols().getMonths(); 

	public List<ExtendedDayInfo> days = null;
	
	public int todayIndex = -1;
	
	public int packIndex;
	
	public ExtendedDayInfo packFirstDay;

	public ExtendedDayInfo nextPackFirstDay;

	public PackSetup setup;
	
	public PackInfo(Context context, HistoryHelper dao, PackSetup setup, ExtendedDayInfo pillZero, long todayMillis)
	{
		load(context, dao, setup, pillZero, todayMillis);
	}
	
	public PackInfo(ObjectNode node, PackSetup setup)
	{
        // Each day is built from the same calendar and today's midnight, so all entries share one
        // reference point.
        Calendar cal = TimeLogic.getCalendar();
        long today = TimeLogic.getTodayMidnight().getTime();
		this.setup = setup;
		this.packIndex = node.get("pn").asInt();
		this.todayIndex = node.get("ti").asInt();
		
		// load packs
		Iterator<JsonNode> pillsIter = node.get("p").elements();
		this.days = new LinkedList<ExtendedDayInfo>();
		
		while (pillsIter.hasNext())
		{
			ObjectNode o = (ObjectNode)pillsIter.next();
			ExtendedDayInfo info = new ExtendedDayInfo(o, setup, cal, today);
			this.days.add(info);
		}
		
		// The "p" array must hold at least one entry, otherwise get(0) throws. The next pack
		// starts the day after the last stored day, counted from the same first pill.
		this.packFirstDay = days.get(0);
		Date firstPill = TimeLogic.addToDateField(packFirstDay.date, Calendar.DAY_OF_MONTH, -packFirstDay.daysSinceFirst);
		this.nextPackFirstDay = new ExtendedDayInfo(TimeLogic.addToDateField(days.get(days.size() - 1).date, Calendar.DAY_OF_MONTH, 1), firstPill, setup);
	}
	
	private void load(Context context, HistoryHelper dao, PackSetup setup, ExtendedDayInfo pillZero, long todayMillis)
	{
		days = new LinkedList<ExtendedDayInfo>();
		this.setup = setup;

		// Pack zero is the return of SettingsAttribute.PackFirstDay
		ExtendedDayInfo firstPillInPack;
		if (pillZero == null)
		{
			Date firstPill = SettingsAttribute.PackFirstDay.getDate(context);
			firstPillInPack = new ExtendedDayInfo(firstPill, firstPill, setup);
		}
		else
		{
			firstPillInPack = new ExtendedDayInfo(pillZero);
		}
		
		packFirstDay = new ExtendedDayInfo(firstPillInPack);
		
		packIndex = firstPillInPack.packIndex;
		// Find last pill in pack (the first pill of next pack)
		Date nextFirstPill = TimeLogic.addToDateField(packFirstDay.date, Calendar.DAY_OF_MONTH, setup.daysInPack);
		long lastPill = LocalVariableSettings.getLong(LocalVariable.LastPillTaken, context);
		
		// Load events
		Map<Date, List<HistoryRecord>> dayToHistoryRecords = dao.getEvents(packFirstDay.date, nextFirstPill, false, null);

		int dayIndex = 0;

		// Ends only when nextDay moves the cursor into another pack, so days holds exactly the
		// days sharing packIndex.
		while (true) 
		{
			if (firstPillInPack.packIndex != packIndex)
			{
				break;
			}
			// Load history (& schedule)
			
			List<HistoryRecord> hrList = dayToHistoryRecords.get(firstPillInPack.date);
				
			// Choose image call is dependent of history record info
			firstPillInPack.setHistoryInfo(hrList);

			firstPillInPack.chooseImage(lastPill, todayMillis);
			// Set up today
			if (firstPillInPack.isToday) todayIndex = dayIndex;

			// Store a separate instance because firstPillInPack is advanced in place by nextDay
			// below.
			days.add(new ExtendedDayInfo(firstPillInPack));
			
			firstPillInPack.nextDay(todayMillis);

			dayIndex++;
		}

		// After the loop the cursor already sits on the first day of the following pack.
		nextPackFirstDay = firstPillInPack;
	}

	public ExtendedDayInfo getTodayPill()
	{
		if (days != null && todayIndex >= 0)
		{
			if (todayIndex >= days.size())
			{
				// Big problem: the todayIndex is bigger than pack size
				Log.d(Utils.getLogTag(this), "todayIndex [" + todayIndex + "] is bigger than days.size() ["+ days.size()+ "]");
				return null;
			}
			return new ExtendedDayInfo(days.get(todayIndex));
		}
		return null;
	}
	
	public long getTodayPillDate()
	{
		if (days == null || todayIndex == -1)
		{
			// Returns 0 when today is not in this pack.
			return 0;
		}
		return days.get(todayIndex).date.getTime();
	}

	public void setHasPlacebo(boolean hasPlacebo) {
		for (ExtendedDayInfo info : days) {
			info.setHasPlacebo(hasPlacebo);
		}
	}

	public boolean updateDayChange(Context context, HistoryHelper helper, long todayMillis) 
	{
		boolean ret = false;

		long lastPillTaken = LocalVariableSettings.getLong(LocalVariable.LastPillTaken, context);
		
		// Find events from today's pill up to tomorrow midnight
		Date lastToDate = new Date(TimeLogic.milisecondsInDay + todayMillis);
		Map<Date, List<HistoryRecord>> dateToHistoryEvents = helper.getEvents(days.get(todayIndex).date, lastToDate, false, null);
				
		// Go one back, so we don't miss the shifted pill if it wasn't taken
		todayIndex--;
		while (true)
		{
			todayIndex++;
			// No day change or reached end of the list
			if ((todayIndex < 0) || todayIndex >= days.size())
			{
				break;
			}
			
			int idx = todayIndex;
			ExtendedDayInfo info = days.get(idx);
			// Recalculate the day
			List<HistoryRecord> hrList = dateToHistoryEvents.get(info.date);
			info.recalcDayChange(todayMillis);
			info.symptoms.clear();
			info.setHistoryInfo(hrList);
			info.chooseImage(lastPillTaken, todayMillis);
			
			// Replace the entry with a fresh copy so the list does not share the recalculated
			// instance.
			days.set(idx, new ExtendedDayInfo(info));

			if (info.isToday) 
			{			
				Log.d(Utils.getLogTag(this), "New today for pack " + packIndex + " is " + info.dayNumber);
				ret = true;
				break;
			}
		}

		return ret;
	}

	public String getPackMonths()
	{
		// month is used directly as an index into monthNames, so it must be 0-based like
		// Calendar.MONTH.
		int firstMonth = days.get(0).month;
		int lastMonth = days.get(days.size() - 1).month;
		if (firstMonth != lastMonth)
		{
			return monthNames[firstMonth] + " - " + monthNames[lastMonth];
		}
		else
		{
			return monthNames[firstMonth];
		}
	}

	@Override
	public ObjectNode toJson(ObjectMapper mapper) {
		ObjectNode node = mapper.createObjectNode();
		// Keys "pn", "ti" and "p" must match those read by the ObjectNode constructor.
		node.put("pn", packIndex);
		node.put("ti", todayIndex);
		ArrayNode arr = mapper.createArrayNode();
		for (int i = 0; i < days.size(); ++i)
		{
			arr.add(days.get(i).toJson(mapper));
		}
		node.put("p", arr);
		return node;
	}
	
	public ExtendedDayInfo getNextPillToBeReminded(long lastPillTaken, boolean considerToday, long todayMillis)
	{
		int startFrom = 0;
		if (todayIndex != -1)
		{
			// Start from today when it is known
			startFrom = todayIndex;
		}
			
		// Now we start going forward, looking for the first pill that was (or will be taken)
		// sets to be reminded
		for (int dayIdx = startFrom; dayIdx < days.size(); ++dayIdx)
		{
			ExtendedDayInfo info = days.get(dayIdx);
			if (info.hasReminder())
			{
				if (info.isToday)
				{
					if (!considerToday) continue;
					if (info.wasTaken(lastPillTaken, todayMillis)) continue;
				}
				else
				if (!info.isFuture) continue;	// past day
				
				return info;
			}
		}

		return null;
	}
	
	public void printReminders()
	{
		for (ExtendedDayInfo info : days)
		{
			if (info.hasReminder())
			{
				Log.v(Utils.getLogTag(this), "Day " + info + " has a reminder");
			}
		}
	}
}
