/*
 * Base for the pack pages of each contraception type: a plain class, not an Android fragment, that
 * keeps its inputs in a Bundle and builds its view on demand. The factory picks the subclass and
 * creates the bundle, and setData() fills it. inflate() then creates rootView with the theme
 * background, tags it and hands over to the subclass's inflatePack(). Subclasses supply the layout
 * and the drawing of single days.
 */
package com.symelio.mypill.pack;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.symelio.mypill.dao.ContraceptionType;
import com.symelio.mypill.dao.DayState;
import com.symelio.mypill.dao.PackTheme;
import com.symelio.mypill.logic.ExtendedDayInfo;
import com.symelio.mypill.logic.PackInfo;
import com.symelio.mypill.utils.Utils;

public abstract class PackFragment {

	/**
	 * Keys in the arguments bundle; setData() writes each one and the getters read them back.
	 */
	private static final String EXTRA_PACK = "pack";
	private static final String EXTRA_LAST_PILL_TAKEN = "lpt";
	private static final String EXTRA_REMINDER_TIME = "rt";
	private static final String EXTRA_PILL_PACK_THEME = "ppt";
	private static final String EXTRA_PACK_POSITION = "pos";
	
	protected Bundle arguments;
	public View rootView;
	
	/**
	 * Pill, Ring and Patch map to their subclasses, and any other type throws
	 * IllegalArgumentException. The bundle is created here, so setData() relies on instances made
	 * by this factory.
	 */
	public static PackFragment newInstance(ContraceptionType contype) {
		Log.v(Utils.getLogTag(PackFragment.class), "Creating fragment instance of type " + contype);
		PackFragment fragment;
		switch (contype) {
		case Pill:
			fragment = new PillFragment();
			break;
		case Ring:
			fragment = new RingFragment();
			break;
		case Patch:
			fragment = new PatchFragment();
			break;
		default:
			throw new IllegalArgumentException("Unsupported contraception type " + contype);
		}
		fragment.arguments = new Bundle();		
		return fragment;
	}
	
	/**
	 * Must run before inflate(), which reads the position and the theme from the bundle.
	 */
	public void setData(PackInfo pack, long lastPillTaken, long reminderTime, int pillPackTheme) {
		Bundle args = this.arguments;
		args.putSerializable(EXTRA_PACK, pack);
		args.putInt(EXTRA_PACK_POSITION, pack.packIndex);
		args.putLong(EXTRA_LAST_PILL_TAKEN, lastPillTaken);
		args.putLong(EXTRA_REMINDER_TIME, reminderTime);
		args.putInt(EXTRA_PILL_PACK_THEME, pillPackTheme);
	}
	
	protected PackInfo getPackInfo() {
		return (PackInfo) arguments.getSerializable(EXTRA_PACK);
	}
	
	protected int getPosition() {
		return arguments.getInt(EXTRA_PACK_POSITION);
	}
	
	protected long getLastPillTaken() {
		return arguments.getLong(EXTRA_LAST_PILL_TAKEN);
	}
	
	protected long getReminderTime() {
		return arguments.getLong(EXTRA_REMINDER_TIME);
	}
	
	protected PackTheme getPillPackTheme() {
		// Stored as an ordinal and turned back into a PackTheme on each read.
		return PackTheme.fromOrdinal(arguments.getInt(EXTRA_PILL_PACK_THEME));
	}
	
	public void inflate(PackActivity activity, ViewGroup container) {
		Log.d(Utils.getLogTag(this), "Fragment onCreateView " + getPosition());

		int bgcolor = getPillPackTheme().getColor(DayState.BACKGROUND, activity.getResources());
		rootView = activity.getLayoutInflater().inflate(getLayoutResourceId(), container, false);
		
		rootView.setBackgroundColor(bgcolor);		
		// The tag names the page by position, for example 'packView0' for the first pack.
		rootView.setTag(getTagText());
		
        inflatePack(activity);
	}
	
	public String getTagText() {
		return "packView" + getPosition();
	}
	
	protected abstract int getLayoutResourceId();
	
	public abstract void inflatePack(PackActivity activity);

	public abstract void redrawDay(ExtendedDayInfo day, PackActivity activity);
	
}
