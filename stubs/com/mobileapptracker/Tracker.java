// Stand-in for the MobileAppTracker SDK's Tracker, the receiver of the install-referrer broadcast
// for an outside attribution service that cannot be had here: it takes the broadcast and sends
// nothing.
package com.mobileapptracker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Tracker extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
