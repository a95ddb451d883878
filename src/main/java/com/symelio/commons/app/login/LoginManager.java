package com.symelio.commons.app.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.symelio.commons.LocalVariableSettings;
import com.symelio.commons.app.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Keeps the login state: the LoginLocalVariable values, the listeners told of every change and a
 * log of this session's logins and logouts. The login itself is done by the activity passed to
 * login(), which reports back through loginSucceeded or loginFailed.
 */
public class LoginManager {

	public interface LoginStateListener {
		void onLoginStateChanged(boolean loggedIn);
	}

	private static final LoginManager api = new LoginManager();

	private final List<LoginStateListener> listeners = new ArrayList<LoginStateListener>();
	private final List<String> loginLog = new ArrayList<String>();

	private LoginManager() {
	}

	public static LoginManager getApi() {
		return api;
	}

	public void login(Context context, Class<?> loginActivity) {
		Intent intent = new Intent(context, loginActivity);
		// Started from a service or the application context the activity needs its own task.
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}

	public void logout(Context context) {
		for (LoginLocalVariable variable : LoginLocalVariable.values()) {
			LocalVariableSettings.setString(variable, context, "");
		}
		addToLog("logout");
		notifyListeners(false);
	}

	public boolean isLoggedIn(Context context) {
		String token = LocalVariableSettings.getString(LoginLocalVariable.LoginToken, context);
		return token != null && token.length() > 0;
	}

	/**
	 * Called by the login activity once the token arrived: stores the login and tells the
	 * listeners.
	 */
	public void loginSucceeded(Context context, String email, String token, String facebookId, String facebookName) {
		LocalVariableSettings.setString(LoginLocalVariable.LoginEmail, context, email);
		LocalVariableSettings.setString(LoginLocalVariable.LoginToken, context, token);
		LocalVariableSettings.setString(LoginLocalVariable.LoginFacebookId, context, facebookId);
		LocalVariableSettings.setString(LoginLocalVariable.LoginFacebookName, context, facebookName);
		addToLog("login");
		notifyListeners(true);
	}

	/**
	 * Called by the login activity when the login did not complete; stored values stay as they are.
	 */
	public void loginFailed() {
		addToLog("login failed");
		notifyListeners(false);
	}

	/**
	 * A copy of the log, oldest entry first; each entry is a time and what happened.
	 */
	public synchronized List<String> getLoginLog() {
		return new ArrayList<String>(loginLog);
	}

	public synchronized void registerListener(LoginStateListener listener) {
		if (!listeners.contains(listener))
			listeners.add(listener);
	}

	public synchronized void unregisterListener(LoginStateListener listener) {
		listeners.remove(listener);
	}

	private synchronized void addToLog(String event) {
		String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
		loginLog.add(time + " " + event);
	}

	private void notifyListeners(boolean loggedIn) {
		Log.d(Utils.getLogTag(this), "Login state changed, logged in = " + loggedIn);
		// Listeners may unregister themselves while being told, so a copy is walked.
		List<LoginStateListener> copy;
		synchronized (this) {
			copy = new ArrayList<LoginStateListener>(listeners);
		}
		for (LoginStateListener listener : copy) {
			listener.onLoginStateChanged(loggedIn);
		}
	}
}
