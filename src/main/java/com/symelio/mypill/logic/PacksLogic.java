/*
 * Keeps a list of contraception packs, each a PackInfo of days, in step with settings, the history
 * database and the current date, and stores them as a JSON array in a private file. createInstance
 * loads that saved array when no change flag is set and a build date exists; otherwise it builds
 * numberOfPacks packs from the stored first day. updatePacks later reconciles missed pills,
 * configuration changes, day changes and removed missed-pill events. A redraw level kept both in
 * memory and in local variables only rises until clearRedrawResult resets it. User actions update
 * history and day state, then save.
 */
package com.symelio.mypill.logic;

import android.content.Context;
import android.util.Log;

import com.symelio.commons.LocalVariableSettings;
import com.symelio.mypill.R;
import com.symelio.mypill.dao.ContraceptionType;
import com.symelio.mypill.dao.HistoryEventType;
import com.symelio.mypill.dao.Symptom;
import com.symelio.mypill.database.HistoryHelper;
import com.symelio.mypill.database.HistoryRecord;
import com.symelio.mypill.settings.LocalVariable;
import com.symelio.mypill.settings.SettingsAttribute;
import com.symelio.mypill.utils.Utils;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class PacksLogic implements Serializable 
{
	/**
	 * Constant order is significant: setRedrawResult compares ordinals, so None < RedrawFirst <
	 * RedrawAll, and the persisted value is the ordinal, so reordering changes both which result
	 * wins and how stored ints are read.
	 */
	public static enum RedrawResult { None, RedrawFirst, RedrawAll };
	
	private static final boolean FORCE_PACK_BUILD = false;
	
	/**
	 * Midnight (millis) of the day the packs were last built or day-updated; checkDayChanged
	 * compares it with today's midnight, and save stores it as PacksBuildDate, where 0 makes
	 * createInstance skip loading.
	 */
	private long buildDate;
	public PackSetup packSetup;
	private List<PackInfo> packs;
	/**
	 * The transient fields are not part of the JSON; each constructor sets them from its
	 * arguments.
	 */
	private transient int numberOfPacks; 
	private transient Context context;
	private transient HistoryHelper historyHelper;		
	
	static final String PACKS_FILENAME = "packs.json";
	
	private PacksLogic(Context context, HistoryHelper dao, int numberOfPacks) 
	{
		super();		
		this.context = context;		
		this.historyHelper = dao;
		this.numberOfPacks = numberOfPacks; 
		createPacks();		
	}
	
	/**
	 * Rebuilds packs from a saved array; every element must be an ObjectNode or the cast throws,
	 * which createInstance catches and answers with a rebuild. packSetup comes from current
	 * settings, not the file, and buildDate is assigned by the caller.
	 */
	private PacksLogic(ArrayNode arr, Context context, HistoryHelper dao, int numberOfPacks) {
		super();
		this.context = context;		
		this.historyHelper = dao;
		this.numberOfPacks = numberOfPacks;
		this.packSetup = new PackSetup(context);
		this.packs = new LinkedList<PackInfo>();
		Iterator<JsonNode> iter = arr.elements();
		while (iter.hasNext()) {
			packs.add(new PackInfo((ObjectNode)iter.next(), packSetup));
		}
	}

	public static PacksLogic createInstance(Context context, HistoryHelper dao, int numberOfPacks, boolean forceRebuild)
	{						
		PacksLogic logic = null;
		boolean packConfigChanged = LocalVariableSettings.checkFlag(LocalVariable.PackConfigChangedFlag, context);
		boolean missedPillEventRemoved = LocalVariableSettings.checkFlag(LocalVariable.MissedPillRemovedFlag, context);
		
		// A moved first day makes any saved packs stale, so it is treated like a configuration
		// change.
		boolean packChanged = fixPackFirstDay(context);
		if (packChanged || missedPillEventRemoved) {
			Log.v(Utils.getLogTag(PacksLogic.class), "Pack config changed - packChanged=" + packChanged + ", missedPillEventRemoved=" + missedPillEventRemoved);
			packConfigChanged = true;
		}
		
		if (packConfigChanged || forceRebuild) {
			// fall through to rebuilding, don't try to load the saved packs
		} else {
			try {							
				long buildDate = LocalVariableSettings.getLong(LocalVariable.PacksBuildDate, context);
				if (buildDate != 0) {
					Log.d(Utils.getLogTag(PacksLogic.class), "Reading PackLogic JSON...");
					String json = com.symelio.commons.app.Utils.slurp(context.openFileInput(PACKS_FILENAME), 2048);
					Log.v(Utils.getLogTag(PacksLogic.class), "Parsing PackLogic JSON... (" + json.length() + " bytes)");
					ObjectMapper mapper = new ObjectMapper();
					ArrayNode arrayNode = (ArrayNode) mapper.readTree(json);
					Log.v(Utils.getLogTag(PacksLogic.class), "Building PackLogic object...");
					logic = new PacksLogic(arrayNode, context, dao, numberOfPacks);
					Log.v(Utils.getLogTag(PacksLogic.class), "Finished building pack logic from JSON.");
					logic.buildDate = buildDate;				
					// if there's any inconsistency here, rebuild the packs from scratch
					if (logic.packs.size() != numberOfPacks || logic.getTodayInfo()==null) {
						logic = null;
					}
				} else {
					Log.v(Utils.getLogTag(PacksLogic.class), "Build date is 0, creating new packs");
				}
			} catch (Exception e) {
				Log.e(Utils.getLogTag(PacksLogic.class), "Unexpected error while parsing pack logic json info", e);
				logic = null;
			}
		}
		if (logic == null) {
			// Also reached when the file is absent, unreadable or inconsistent; only the change
			// flags or forceRebuild raise the redraw level on this path.
			logic = new PacksLogic(context, dao, numberOfPacks);
			// A forced rebuild (the contraception type changed) needs a full redraw too.
			if (packConfigChanged || forceRebuild)
				logic.setRedrawResult(RedrawResult.RedrawAll);
		}
		return logic;
	}
		
	/**
	 * Order matters: missed pills are scanned first (pill type only), then at most one of the
	 * config, day and event checks runs through the else-if chain. Any exception rebuilds from
	 * scratch; createPacks already saves, so saveRequired is cleared.
	 */
	public void updatePacks()
	{			
		Log.i(Utils.getLogTag(this), "Updating packs data");
		boolean saveRequired = false;
		// taking pill
		if (packSetup.contraceptionType == ContraceptionType.Pill)
		{
			if (checkForMissedPills())
				saveRequired = true;			
		}
		
		// With a full redraw already pending, none of the three checks below run.
		if (getRedrawResult() != RedrawResult.RedrawAll) {
			try {									
				// config change
				if (checkConfigChanged()) {
					saveRequired = true;
				} else
				// different day
				if (checkDayChanged()) {
					saveRequired = true;
				} else
				// missed pill event changes 
				if (checkFirstPackEventChanged()) {
					saveRequired = true;
				}			
			} catch (Exception e) {
				Log.d(Utils.getLogTag(this), "Unexpected error, recalculating from scratch.", e);
				createPacks();
				setRedrawResult(RedrawResult.RedrawAll);
				saveRequired = false;
			}		
		}
		if (saveRequired)
			save();
	}
	
	private boolean checkDayChanged() {
		if (getRedrawResult() == RedrawResult.RedrawAll)
			return false;
		
		boolean saveRequired = false;
		long midnightTime = TimeLogic.getTodayMidnight().getTime();			
		Log.v(Utils.getLogTag(this), "Midnight = " + midnightTime + ", build date = " + buildDate);
		// Example: packs built at Monday's midnight and now Tuesday: values differ, buildDate
		// moves to Tuesday, and the code decides whether pack 0 still covers the new day.
		if (midnightTime != buildDate) 
		{
			saveRequired = true;
			buildDate = midnightTime;
			Log.v(Utils.getLogTag(this), "Detected day change, checking if pack changed");
			// Today's midnight must fall in pack 0's half-open range [packFirstDay,
			// nextPackFirstDay).
			boolean isToday = (packs != null && 
				  	   		   packs.size()>0 &&
				  	   		   midnightTime < packs.get(0).nextPackFirstDay.date.getTime() && 
				  	   		   midnightTime >= packs.get(0).packFirstDay.date.getTime()); 
			if (isToday && packs.get(0).todayIndex > -1) {
				Log.i(Utils.getLogTag(this), "Day changed, same pack - updating pack 0");
				boolean res = packs.get(0).updateDayChange(context, historyHelper, midnightTime);
				if (!res) {
					Log.w(Utils.getLogTag(this), "For some reason next pill index wasn't in first pack, reclaculating all.");
					createPacks();
					setRedrawResult(RedrawResult.RedrawAll);
				}
				// setRedrawResult never lowers the level, so after the rebuild above this leaves
				// RedrawAll in place.
				setRedrawResult(RedrawResult.RedrawFirst);
			} else 
			{
				Log.i(Utils.getLogTag(this), "Day changed, different pack");
				createPacks();
				setRedrawResult(RedrawResult.RedrawAll);
			}
		}		
		return saveRequired;
	}
	
	private boolean checkForMissedPills() {
		Log.v(Utils.getLogTag(this), "Checking for missed pills");		
		boolean isCheckStampSaveRequired = false;
		
		long lastPillTakenMillis = LocalVariableSettings.getLong(LocalVariable.LastPillTaken, context);
		long todayMillis = TimeLogic.getTodayMidnight().getTime();
		// First run: pretend a pill was taken one second before today's midnight, so no scan
		// happens and yesterday is not flagged.
		if (lastPillTakenMillis == 0) {
			LocalVariableSettings.setLong(LocalVariable.LastPillTaken, context, todayMillis - TimeLogic.milisecondsInSecond);
		} else {													
			Calendar cal = TimeLogic.getCalendar();			
			cal.setTimeInMillis(lastPillTakenMillis);
			Log.v(Utils.getLogTag(this), "Current last day taken " + TimeLogic.datetimeFormatter.format(cal.getTime()));
			// proceed day by day from the day after the last taken pill
			TimeLogic.removeTime(cal);
			TimeLogic.nextDay(cal);				
			Log.v(Utils.getLogTag(this), "Starting missed day scan from " + TimeLogic.datetimeFormatter.format(cal.getTime()));
			boolean missedStampFound = false;
			ExtendedDayInfo lastDayFound = null;
			// date is the candidate day and cal runs one day ahead of it, so the loop marks every
			// day from the day after the last pill up to yesterday, never today. Example: last
			// taken Monday 21:00, today Thursday: date Tuesday, cal Wednesday; Tuesday and
			// Wednesday are marked, then cal reaches Friday and the loop stops.
			Date date = cal.getTime();
			TimeLogic.nextDay(cal);
			// only scan when the gap is less than five days (432000000 ms)
			if (cal.getTimeInMillis() + 432000000L > todayMillis) 
			{					
				// mark each missed date as missed
				while (cal.getTimeInMillis() <= todayMillis) 
				{
					// Passing the previous hit lets findPill step to the next day instead of
					// searching; days outside the packs return null but still get a history event.
					lastDayFound = findPill(date.getTime(), lastDayFound);
					if (lastDayFound != null) {
						lastDayFound.setHasMissedPillRecord(true, lastPillTakenMillis, todayMillis);
					}
					missedStampFound = true;
					historyHelper.addUniqueEvent(date, HistoryEventType.MissedPill);
					Log.d(Utils.getLogTag(this), "Marking missed day for " + TimeLogic.datetimeFormatter.format(date));
					date = cal.getTime();
					TimeLogic.nextDay(cal);
				}
			}
			if (missedStampFound) {
				setRedrawResult(RedrawResult.RedrawFirst);
				isCheckStampSaveRequired = true;
				// Moving the last-taken stamp to just before today's midnight makes the next scan
				// start at today, so already marked days are not revisited.
				LocalVariableSettings.setLong(LocalVariable.LastPillTaken, context, todayMillis - TimeLogic.milisecondsInSecond);
				Log.v(Utils.getLogTag(this), "Setting new last day taken to " + TimeLogic.datetimeFormatter.format(cal.getTime()));
			} else {
				Log.d(Utils.getLogTag(this), "No missed pills found.");
			}
		}
		return isCheckStampSaveRequired;
	}		
	
	/**
	 * Same checks as createInstance, except the missed-pill flag, which checkFirstPackEventChanged
	 * handles.
	 */
	private boolean checkConfigChanged() {
		boolean packChanged = fixPackFirstDay(context);				
		boolean packConfigChanged = LocalVariableSettings.checkFlag(LocalVariable.PackConfigChangedFlag, context);
		if (packConfigChanged || packChanged) {
			createPacks();
			setRedrawResult(RedrawResult.RedrawAll);
		    return true;
		}
		return false;
	}
	
	private boolean checkFirstPackEventChanged() {
		if (getRedrawResult() == RedrawResult.RedrawAll) {
			return false;
		}
		boolean missedPillEventRemoved = LocalVariableSettings.checkFlag(LocalVariable.MissedPillRemovedFlag, context);
		if (missedPillEventRemoved) 
		{				
			// Only pack 0 is compared with history here.
			updatePackMissedPillRecords(packs.get(0));
			setRedrawResult(RedrawResult.RedrawFirst);
			return true;
		}
		return false;
	}
	
	/**
	 * Compares each day of the pack with the MissedPill events in its date range and updates only
	 * the days that differ, plus today; saves on its own when anything changed.
	 */
	private void updatePackMissedPillRecords(PackInfo pack) {
		long lastPillTaken = LocalVariableSettings.getLong(LocalVariable.LastPillTaken, context);
		long todayMillis = TimeLogic.getTodayMidnight().getTime();
		boolean changed = false;		
		Date startDate = pack.packFirstDay.date;
		Date endDate = pack.nextPackFirstDay.date;		
		Map<Date, List<HistoryRecord>> events = historyHelper.getEvents(startDate, endDate, false, HistoryEventType.MissedPill);
		for (ExtendedDayInfo pill : pack.days) {
			// The lookup needs the map keys to equal pill.date exactly. Today is redrawn too, as
			// the pill may have been taken elsewhere (the notification's action).
			boolean newValue = events.containsKey(pill.date);
			if (newValue != pill.getHasMissedPillRecord() || pill.isToday) {				
				pill.setHasMissedPillRecord(newValue, lastPillTaken, todayMillis);
				changed = true;
			}
		}
		if (changed)
			save();
		return;
	}
	
	/**
	 * Example: RedrawFirst then RedrawAll yields RedrawAll; RedrawAll then RedrawFirst keeps
	 * RedrawAll. The value is also persisted so it survives a restart.
	 */
	private void setRedrawResult(RedrawResult rr) {
		// we store the result of biggest priority only		
		if (getRedrawResult().ordinal() < rr.ordinal()) {
			Log.v(Utils.getLogTag(this), "Settings redraw result = " + rr);
			LocalVariableSettings.setInt(LocalVariable.PacksRedrawResult, context, rr.ordinal());
			_redrawResult = rr;		
		}
	}
	
	public void clearRedrawResult() {
		this._redrawResult = RedrawResult.None;
		LocalVariableSettings.setInt(LocalVariable.PacksRedrawResult, context, this._redrawResult.ordinal());
	}
		
	/**
	 * null means not read yet; getRedrawResult loads it lazily from local variables.
	 */
	private transient RedrawResult _redrawResult = null;
	public RedrawResult getRedrawResult() {
		if (_redrawResult == null) 
		{
			try {
				// An out-of-range stored ordinal or a read failure falls back to RedrawAll.
				_redrawResult = RedrawResult.values()[LocalVariableSettings.getInt(LocalVariable.PacksRedrawResult, context).intValue()];
			} catch (Exception e) {
				Log.e(Utils.getLogTag(this), "Unexpected error reading redraw result from local variables", e);
				_redrawResult = RedrawResult.RedrawAll;
			}			
		}
		return _redrawResult;
	}		
		
	/**
	 * Writes the build date setting first, then the packs serialized by PackInfo.toJson; errors
	 * are logged rather than thrown.
	 */
	public void save() 
	{			
		Log.d(Utils.getLogTag(this), "Saving PacksLogic data");
		PrintWriter dataWriter = null;
		try {
			LocalVariableSettings.setLong(LocalVariable.PacksBuildDate, context, buildDate);
			ObjectMapper mapper = new ObjectMapper();						
			ArrayNode arrayNode = mapper.createArrayNode();
			for (PackInfo pi : packs) {
				arrayNode.add(pi.toJson(mapper));
			}
			String logicJSON = arrayNode.toString();
			FileOutputStream fos = context.openFileOutput(PACKS_FILENAME, Context.MODE_PRIVATE);
			dataWriter = new PrintWriter(fos);
			dataWriter.write(logicJSON);
		} catch (Exception e) {
			Log.e(Utils.getLogTag(this), "Unexpected error while saving user settings", e);
		} finally {
			if (dataWriter!=null)
				dataWriter.close();
		}			 
	}		

	/**
	 * Rebuilds packSetup from current settings and chains the packs: each one starts at the
	 * previous pack's nextPackFirstDay, the first receives null. Saves at the end.
	 */
	public void createPacks() 
	{
		Log.i(Utils.getLogTag(this), "Creating packs from scratch");
		packSetup = new PackSetup(context);
		packs = new LinkedList<PackInfo>();
		PackInfo pi = null;
		long todayMillis = TimeLogic.getTodayMidnight().getTime();
		for (int i=0; i<numberOfPacks; i++) 
		{
			pi = new PackInfo(context, historyHelper, packSetup, pi == null ? null : pi.nextPackFirstDay, todayMillis);
			packs.add(pi);						
			Log.d(Utils.getLogTag(this), "Pack " + pi.packIndex + " starts at " + TimeLogic.shortDateFormatter.format(pi.packFirstDay.date));
		}				
		buildDate = TimeLogic.getTodayMidnight().getTime(); 
		save();		
		Log.v(Utils.getLogTag(this), "Finished creating packs");
	}
	
    /**
     * Static so createInstance can call it before an instance exists; returns true only when the
     * stored first day was rewritten.
     */
    public static boolean fixPackFirstDay(Context context) {
		// adjust the pack first day	    		
		PackSetup setup = new PackSetup(context);
		long packFirstDayMillis = SettingsAttribute.PackFirstDay.getLong(context);
		long newPackFirstDayMillis = TimeLogic.fixPackFirstPill(packFirstDayMillis, setup);
		if (newPackFirstDayMillis != packFirstDayMillis) {
			SettingsAttribute.PackFirstDay.setLong(context, newPackFirstDayMillis);
			Log.d(Utils.getLogTag(PacksLogic.class), "Pack first day changed from " + packFirstDayMillis + " to " + newPackFirstDayMillis);
			return true;
		}
		return false;
    }			
	
	public PackInfo getPack(int index) {
		return packs.get(index);
	}
	
	/**
	 * Two modes: with no prevDay it finds the pack whose range contains date and the day whose
	 * 24-hour window holds it; with prevDay it returns the following day, crossing into the next
	 * pack when prevDay is a pack's last day.
	 */
	public ExtendedDayInfo findPill(long date, ExtendedDayInfo prevDay) 
	{
		if (date < packs.get(0).packFirstDay.date.getTime())
			return null;
		
		PackInfo pack = null;
		if (prevDay == null) 
		{
			int i=0;		
			while (i<packs.size() && date>=packs.get(i).nextPackFirstDay.date.getTime()) {
				i++;
			}
			if (i<packs.size() && date>=packs.get(i).packFirstDay.date.getTime()) {
				pack = packs.get(i);
			}
		} else {
			// packIndex is used as a list position, so each pack's index must equal its place in
			// packs.
			pack = packs.get(prevDay.packIndex);		
			if (prevDay.indexInPack+1 == prevDay.daysInPack) {
				// last day of the pack, continue with the next pack
				pack = prevDay.packIndex < packs.size()-1 ? packs.get(prevDay.packIndex+1) : null;
				prevDay = null;
			}
		}						
		if (pack != null) 
		{		
			if (prevDay != null) {
				// In this branch date is not consulted; the caller must be asking for the day
				// right after prevDay.
				return pack.days.get(prevDay.indexInPack + 1);
			} else {
				for (ExtendedDayInfo day : pack.days) 
				{
					long dayMillis = day.date.getTime();
					if (date >= dayMillis && date < dayMillis + TimeLogic.milisecondsInDay) {
						Log.d(Utils.getLogTag(this), "Found day for date " + TimeLogic.dateFormatter.format(day.date));
						return day;
					}
				}
			}
		}
		return null;
	}
	
	public void setHasPlacebo(boolean hasPlacebo) {
		for (PackInfo pi : packs) {
			pi.setHasPlacebo(hasPlacebo);
		}
	}
		
	/**
	 * Returns whether reminders should be rescheduled, which happens only on the first marking of
	 * today's pill. Example: last taken yesterday 21:00 makes isFirstToday true; a second tap the
	 * same day sees a stamp after midnight, so no duplicate history record and no reschedule.
	 * Marking a past day leaves LastPillTaken unchanged.
	 */
	public boolean markTakenPill(ExtendedDayInfo day) 
	{						
		if (day == null)
			throw new IllegalArgumentException("Input day=null, can't mark it as taken.");
		
		long lastPillTakenMillis = LocalVariableSettings.getLong(LocalVariable.LastPillTaken, context);
		long todayMillis = TimeLogic.getTodayMidnight().getTime();
		
		boolean todayPill = day.isToday;
		boolean isFirstToday = false;
		boolean rescheduleReminders = false;
		if (todayPill) 
		{
			isFirstToday = lastPillTakenMillis < todayMillis;					
		}		
				
		// set local to now
		if (todayPill) 
		{			
			lastPillTakenMillis = TimeLogic.now().getTime();
			LocalVariableSettings.setLong(LocalVariable.LastPillTaken, context, lastPillTakenMillis);
			
			// only the first marking of the day is recorded
			if (isFirstToday) {
				// if set to write to history
				if (SettingsAttribute.TrackTakeTime.getBoolean(context)) {
					String localTimeText = TimeLogic.shortTimeFormatter.format(lastPillTakenMillis);
					HistoryRecord tr = new HistoryRecord(HistoryEventType.PillTaken, new Date(lastPillTakenMillis), localTimeText);
					historyHelper.addEvent(tr);
				}
				rescheduleReminders = true;				
			}
		}
		
		// is it a delayed pill?
		if (day.getHasMissedPillRecord()) {
			historyHelper.deleteUniqueEvent(day.date, HistoryEventType.MissedPill);
			day.setHasMissedPillRecord(false, 0, todayMillis);
		}
		
		// update the packs
		day.chooseImage(lastPillTakenMillis, todayMillis);
		save();
		
		return rescheduleReminders;
	}			
	
	/**
	 * For today, the last-taken stamp moves to one second before midnight so today counts as
	 * untaken; for other days the stored stamp is kept and only used to choose the image.
	 */
	public void markMissedPill(ExtendedDayInfo day) 
	{
		long todayMillis = TimeLogic.getTodayMidnight().getTime();			
		Date lastPillTaken;
		if (day.isToday) {
			lastPillTaken = new Date(TimeLogic.getTodayMidnight().getTime() - TimeLogic.milisecondsInSecond);
			LocalVariableSettings.setDate(LocalVariable.LastPillTaken, context, lastPillTaken);
		} else {			
			lastPillTaken = LocalVariableSettings.getDate(LocalVariable.LastPillTaken, context);
		}
		
		// mark this pill as "has missed pill record"
		if (!day.getHasMissedPillRecord()) 
		{
			// Today's event is stamped with the current time, other days with the day's own date.
			Date date = day.isToday ? TimeLogic.now() : day.date;
			historyHelper.addUniqueEvent(date, HistoryEventType.MissedPill);			
			day.setHasMissedPillRecord(true, 0, todayMillis);
		}
		
		// update the packs
		day.chooseImage(lastPillTaken.getTime(), todayMillis);									
		save();				
	}
	
	/**
	 * createPacks saves the rebuilt packs; this method does not raise the redraw level.
	 */
	public void startNewPack(ExtendedDayInfo atDay) 
	{
		// adjust the pack first day to the taken time
		SettingsAttribute.PackFirstDay.setDate(context, atDay.date);		
		// recreate packs
		createPacks();
	}
	
	/**
	 * Toggles in both history and the day's in-memory set, then saves; a new symptom for today is
	 * stamped with the current time.
	 */
	public void toggleSymptom(ExtendedDayInfo day, Symptom symptom) 
	{
		if (day.symptoms.contains(symptom)) {
			historyHelper.deleteUniqueEvent(day.date, symptom.toHistoryEvent());
			day.symptoms.remove(symptom);
		} else {
			Date date = day.isToday ? TimeLogic.now() : day.date;
			historyHelper.addUniqueEvent(date, symptom.toHistoryEvent());
			day.symptoms.add(symptom);
		}
		save();
	}				
		
	/**
	 * Packs are tried in order and the first non-null candidate wins; null is returned, with a
	 * warning, when no pack yields one.
	 */
	public ExtendedDayInfo getNextPillToBeReminded(boolean includeToday) {		
		long lastPillTakenMillis = LocalVariableSettings.getLong(LocalVariable.LastPillTaken, context);
		ExtendedDayInfo nextPillToBeReminded = null;
		long todayMillis = TimeLogic.getTodayMidnight().getTime();
		for (int packIndex=0; packIndex<packs.size(); packIndex++) {
			PackInfo pack = getPack(packIndex);
            nextPillToBeReminded = pack.getNextPillToBeReminded(lastPillTakenMillis, includeToday, todayMillis);
            if (nextPillToBeReminded != null)
            	break;
		}
		if (nextPillToBeReminded == null) {
			Log.w(Utils.getLogTag(this), "Strange, couldn't find a pill to be reminded.");
		}
		return nextPillToBeReminded;
	}	
			
	/**
	 * First day flagged as today in pack order; null when no pack covers today, which
	 * createInstance treats as stale data.
	 */
	public ExtendedDayInfo getTodayInfo() {
		for (PackInfo pi : packs) {
			ExtendedDayInfo pillInfo = pi.getTodayPill();
			if (pillInfo != null) {
				return pillInfo;
			}
		}
		return null;
	}
    	
	/**
	 * Returns a string resource id: ring shows inserted on day 1 and removed otherwise; patch
	 * shows placed on day 1, removed on the first break day and replaced otherwise; any other type
	 * throws.
	 */
	public int getTakenButtonText(ExtendedDayInfo dayInfo) 
	{
		switch (packSetup.contraceptionType) 
		{
			case Pill: return R.string.Pilltaken;
			case Ring: return dayInfo.dayNumber==1 ? R.string.Ring_inserted : R.string.Ring_removed;
			case Patch: return dayInfo.dayNumber == 1 ? R.string.Patch_placed : 
										(dayInfo.isFirstBreakDay ? R.string.Patch_removed : R.string.Patch_replaced); 
			default: throw new IllegalArgumentException("Unsupported contraception type " + packSetup.contraceptionType);
		}		
	}
}
