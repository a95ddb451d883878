// Stand-in for the MobileAppTracker (MAT) SDK, an outside install-attribution service that cannot
// be had here: init makes the single instance, every other call is accepted and nothing is sent.
package com.mobileapptracker;

import android.app.Activity;
import android.content.Context;

public class MobileAppTracker {

	private static MobileAppTracker instance;

	private MobileAppTracker() {
	}

	public static synchronized void init(Context context, String advertiserId, String conversionKey) {
		if (instance == null) instance = new MobileAppTracker();
	}

	public static synchronized MobileAppTracker getInstance() {
		return instance;
	}

	public void setUserId(String userId) {
	}

	public void setGoogleAdvertisingId(String adId, boolean isLimitAdTrackingEnabled) {
	}

	public void setAndroidId(String androidId) {
	}

	public void setDebugMode(boolean debug) {
	}

	public void setAllowDuplicates(boolean allow) {
	}

	public void setReferralSources(Activity activity) {
	}

	public void measureSession() {
	}
}
