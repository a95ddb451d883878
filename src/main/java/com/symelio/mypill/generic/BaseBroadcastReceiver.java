/*
 * Base receiver that keeps the Context from onReceive so subclasses can read and write settings
 * through SettingsAttribute without passing a context around. Each accessor forwards to the
 * same-typed method on the attribute, supplying the stored context. Because the context is only
 * set in onReceive, a subclass that overrides it must call super.onReceive before using any
 * accessor, or the attribute receives a null context.
 */
package com.symelio.mypill.generic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.symelio.mypill.settings.SettingsAttribute;

import java.util.Date;

/**
 * Defines base callback methods available to be called in any BroadcastReceiver class.
 */
public class BaseBroadcastReceiver extends BroadcastReceiver {
	
	/**
	 * Null until onReceive first runs; afterwards it holds the context of the most recent
	 * broadcast.
	 */
	protected Context	context;

	//////////////////////////////////////////
	//	BroadcastReceiver methods
	//////////////////////////////////////////

	@Override
	public void onReceive(Context context, Intent intent) {
		this.context = context;

	}
	
	
	//////////////////////////////////////////
	//	Settings accessors methods
	//////////////////////////////////////////
	protected Integer getSettingsInt(SettingsAttribute attribute) {
		return attribute.getInt(context);
	}
	
	protected Long getSettingsLong(SettingsAttribute attribute) {
		return attribute.getLong(context);
	}
	
	protected Float getSettingsFloat(SettingsAttribute attribute) {
		return attribute.getFloat(context);
	}
	
	protected Double getSettingsDouble(SettingsAttribute attribute) {
		return attribute.getDouble(context);
	}
	
	protected Boolean getSettingsBoolean(SettingsAttribute attribute) {
		return attribute.getBoolean(context);
	}
	
	protected String getSettingsString(SettingsAttribute attribute) {
		return attribute.getString(context);
	}
	
	protected Date getSettingsDate(SettingsAttribute attribute) {
		return attribute.getDate(context);
	}
	
	/**
	 * Setters take primitives, while getters return boxed types whose values come straight from
	 * SettingsAttribute.
	 */
	protected void setSettingsInt(SettingsAttribute attribute, int value) {
		attribute.setInt(context, value);
	}
	
	protected void setSettingsLong(SettingsAttribute attribute, long value) {
		attribute.setLong(context, value);
	}
	
	protected void setSettingsFloat(SettingsAttribute attribute, float value) {
		attribute.setFloat(context, value);
	}
	
	protected void setSettingsDouble(SettingsAttribute attribute, double value) {
		attribute.setDouble(context, value);
	}
	
	protected void setSettingsBoolean(SettingsAttribute attribute, boolean value) {
		attribute.setBoolean(context, value);
	}
	
	protected void setSettingsString(SettingsAttribute attribute, String value) {
		attribute.setString(context, value);
	}
	
	protected void setSettingsDate(SettingsAttribute attribute, Date value) {
		attribute.setDate(context, value);
	}
}
