// Stand-in for the Facebook SDK's Session, a sign-in service that cannot be had here. It signs in
// the test account set for this machine: system properties facebook.test.id, facebook.test.name
// and facebook.test.email (plain defaults otherwise). Like the SDK's cached token, the sign-in is
// remembered in the app's preferences, so a session opened without the login UI opens only after
// an earlier sign-in. The StatusCallback is called at once, on the calling thread.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.app.Fragment;

public class Session {

	private static final String PREFS_NAME = "com.facebook.Session";
	private static final String KEY_SIGNED_IN = "signedIn";

	private final String userId;
	private final String userName;
	private final String userEmail;

	private Session() {
		userId = System.getProperty("facebook.test.id", "1000");
		userName = System.getProperty("facebook.test.name", "Test User");
		userEmail = System.getProperty("facebook.test.email", "test.user@example.com");
	}

	/**
	 * Signs in the test account and calls back with OPENED. Without the login UI, only a sign-in
	 * still remembered from before opens; otherwise nothing happens and null is returned.
	 */
	public static Session openActiveSession(Activity activity, Fragment fragment, boolean allowLoginUI, StatusCallback callback) {
		SharedPreferences prefs = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (!allowLoginUI && !prefs.getBoolean(KEY_SIGNED_IN, false)) return null;

		prefs.edit().putBoolean(KEY_SIGNED_IN, true).commit();
		Session session = new Session();
		callback.call(session, SessionState.OPENED, null);
		return session;
	}

	/** The signed-in account's Facebook id. */
	public String getUserId() {
		return userId;
	}

	public String getUserName() {
		return userName;
	}

	public String getUserEmail() {
		return userEmail;
	}

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}
}
