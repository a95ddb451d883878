/*
 * Receives install referrer broadcasts and passes each intent to the imported Tracker's onReceive.
 * Each step runs in its own try, so failures are logged at debug level and onReceive never throws.
 */
package com.symelio.mypill.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.mobileapptracker.Tracker;

public class ReferrerReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
	    try {
	        if (intent.hasExtra("referrer")) {
	            intent.getStringExtra("referrer");
	        }
	    } catch (Exception e) {
	        Log.d(com.bravomex.Utils.getLogTag(this), "Failed reading install referrer", e);
	    }

	    try {
	        // A new Tracker is created for each broadcast.
	        Tracker tracker = new Tracker();
	        tracker.onReceive(context, intent);
	    } catch (Exception e) {
	        Log.d(com.bravomex.Utils.getLogTag(this), "Failed informing MAT about referrer", e); 
	    }
	}
}
