/*
 * Builds a pack configuration from the stored contraception type and settings. Active and break
 * days give the cycle length, the type caps how many days fit in a pack, and the reminder count
 * becomes a gap, in active days, between reminders. All values are set once, in the constructor.
 */
package com.symelio.mypill.logic;

import android.content.Context;

import com.symelio.mypill.dao.ContraceptionType;
import com.symelio.mypill.settings.SettingsAttribute;

import java.io.Serializable;

public class PackSetup implements Serializable {
	public int remindersGap;
	public int daysInPack;
	public int cycleDays;
	public int activeDays;	
	
	public boolean firstBreakDayReminder;
	public ContraceptionType contraceptionType = ContraceptionType.Pill;
	public int maxSlotsPerPack;

	public int maxCycleDays;

	public boolean hasPlacebo;
	
	public PackSetup(Context context)
	{
		contraceptionType = ContraceptionType.fromSettings(context);
		
		maxCycleDays = contraceptionType.getMaxCycleDays();
		
		maxSlotsPerPack = contraceptionType.getMaxSlotsPerPack();
		
		firstBreakDayReminder = contraceptionType.isFirstBreakDayReminder();
		
		activeDays = SettingsAttribute.ActiveDays.getInt(context);
		int breakDays = SettingsAttribute.BreakDays.getInt(context);
		hasPlacebo = SettingsAttribute.HasPlacebo.getBoolean(context);
		cycleDays = activeDays + breakDays;

		// A pack holds at most maxSlotsPerPack days
		daysInPack = (cycleDays > maxSlotsPerPack ? maxSlotsPerPack : cycleDays);
		
		int reminders = contraceptionType.getRemindersCount();
		// The gap is active days divided by the reminder count using integer division, so 21
		// active days with 3 reminders give 7, and with 4 reminders give 5.
		switch (reminders)
		{
		case -2: // Reminders count taken from settings
			reminders = SettingsAttribute.RemindersCount.getInt(context);
			remindersGap = activeDays / reminders;
			break;
		case -1: // Every pill
			remindersGap = 1;
			break;
		default:
			remindersGap = activeDays / reminders;
			break;
		}
	}

}
