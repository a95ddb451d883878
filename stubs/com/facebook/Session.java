// Stand-in for the Facebook SDK's Session, a sign-in service that cannot be had here. It signs in
// the test account set for this machine: system properties facebook.test.id, facebook.test.name
// and facebook.test.email (plain defaults otherwise). Like the SDK's cached token, the sign-in is
// remembered in the app's preferences until closeAndClearTokenInformation, so a session opened
// without the login UI opens only after an earlier sign-in. The StatusCallback is called at once,
// on the calling thread.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.app.Fragment;

public class Session {

	private static final String PREFS_NAME = "com.facebook.Session";
	private static final String KEY_SIGNED_IN = "signedIn";

	private static Session activeSession;

	private final Context context;
	private final String userId;
	private final String userName;
	private final String userEmail;
	private SessionState state;

	private Session(Context context) {
		this.context = context;
		userId = System.getProperty("facebook.test.id", "1000");
		userName = System.getProperty("facebook.test.name", "Test User");
		userEmail = System.getProperty("facebook.test.email", "test.user@example.com");
		state = SessionState.OPENED;
	}

	/**
	 * Signs in the test account and calls back with OPENED. Without the login UI, only a sign-in
	 * still remembered from before opens; otherwise nothing happens and null is returned.
	 */
	public static Session openActiveSession(Activity activity, Fragment fragment, boolean allowLoginUI, StatusCallback callback) {
		SharedPreferences prefs = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (!allowLoginUI && !prefs.getBoolean(KEY_SIGNED_IN, false)) return null;

		prefs.edit().putBoolean(KEY_SIGNED_IN, true).commit();
		Session session = new Session(activity.getApplicationContext());
		activeSession = session;
		if (callback != null) callback.call(session, session.state, null);
		return session;
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	public boolean isOpened() {
		return state == SessionState.OPENED;
	}

	/** Signs out: the session closes and the remembered sign-in is forgotten. */
	public void closeAndClearTokenInformation() {
		context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().remove(KEY_SIGNED_IN).commit();
		state = SessionState.CLOSED;
		if (activeSession == this) activeSession = null;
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
