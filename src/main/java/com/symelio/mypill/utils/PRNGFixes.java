package com.symelio.mypill.utils;

import android.os.Build;
import android.util.Log;

/**
 * The platform fix for SecureRandom seeding, a fault only of API 16 to 18. The app's
 * minSdkVersion is 19, so no supported platform needs it and nothing is installed.
 */
public final class PRNGFixes {

	private PRNGFixes() {
	}

	public static void apply() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN
				&& Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			Log.w(Utils.getLogTag(PRNGFixes.class), "SecureRandom fix not included, API " + Build.VERSION.SDK_INT + " is below minSdkVersion 19");
		}
	}
}
