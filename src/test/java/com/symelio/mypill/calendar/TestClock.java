package com.symelio.mypill.calendar;

import com.symelio.mypill.logic.TimeLogic;

import java.util.Calendar;

/** The clock cannot be set for the app's code, so tests that count days from today start away from midnight. */
final class TestClock {

	private TestClock() {
	}

	/** Waits for the next day when local midnight is less than a minute away. */
	static void awayFromMidnight() throws InterruptedException {
		Calendar next = TimeLogic.getCalendar();
		TimeLogic.removeTime(next);
		next.add(Calendar.DATE, 1);
		long left = next.getTimeInMillis() - System.currentTimeMillis();
		if (left < 60000) {
			Thread.sleep(left + 1000);
		}
	}
}
