/*
 * Signs in through Facebook, then asks Bravomex for a token, all within one activity that ends
 * with finish on every path. onCreate opens the Facebook session, and the call callback forwards
 * email and id to Bravomex once it is OPENED. The Bravomex answers come in on another thread and
 * are moved to the UI thread, where the done flag makes sure LoginManager gets at most one result.
 */
package com.symelio.mypill.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.bravomex.Bravomex;
import com.facebook.Session;
import com.facebook.SessionState;
import com.symelio.commons.app.login.LoginManager;
import com.symelio.mypill.R;
import com.symelio.mypill.logic.ServiceManager;
import com.symelio.mypill.utils.Utils;

/**
 * Signs the user in; opened by LoginManager.login. The Facebook sign-in gives the account, then
 * Bravomex issues the login token for its email and id. The outcome goes to LoginManager once, and
 * the activity closes; leaving it before the token arrived cancels the login.
 */
public class LoginActivity extends Activity implements Session.StatusCallback, Bravomex.LoginAuthenticationListener {

	/**
	 * Set in call before reportThirdPartyLogin runs, so it is already present when
	 * onLoginAuthenticated reads the email, id and name.
	 */
	private Session session;
	/**
	 * Read and written only on the UI thread; it is set by the first outcome, whether success,
	 * failure or back.
	 */
	private boolean done = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ServiceManager.getInstance().initServices(this);
		setContentView(R.layout.login_activity);
		// Passing this routes every session state change to call.
		Session.openActiveSession(this, null, true, this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		ServiceManager.getInstance().activityResumed(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results are only handed on to ServiceManager; this activity does nothing further with
		// them.
		ServiceManager.getInstance().onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void call(Session session, SessionState state, Exception exception) {
		// Other states, or a non-null exception, report nothing; the activity waits for back or
		// for a later OPENED state.
		if (state == SessionState.OPENED) {
			this.session = session;
			Log.d(Utils.getLogTag(this), "Signed in to Facebook, asking Bravomex for the login token");
			Bravomex.getInstance().reportThirdPartyLogin(session.getUserEmail(), session.getUserId(), this);
		}
	}

	// Bravomex answers on a background thread.
	@Override
	public void onLoginAuthenticated(final String bravomexLoginToken) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// A token that arrives after back was pressed is dropped, but the activity still
				// finishes.
				if (!done) {
					done = true;
					LoginManager.getApi().loginSucceeded(LoginActivity.this, session.getUserEmail(), bravomexLoginToken, session.getUserId(), session.getUserName());
				}
				finish();
			}
		});
	}

	@Override
	public void onLoginFailure(final String reason) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// No toast after the login was already decided; loginFailed then reports nothing
				// more and finishes.
				if (!done) {
					Toast.makeText(LoginActivity.this, R.string.login_failed, Toast.LENGTH_SHORT).show();
				}
				loginFailed(reason);
			}
		});
	}

	@Override
	public void onBackPressed() {
		// super is not called, so loginFailed's finish is what closes the screen.
		loginFailed("canceled");
	}

	private void loginFailed(String reason) {
		if (!done) {
			done = true;
			Log.d(Utils.getLogTag(this), "Login failed: " + reason);
			LoginManager.getApi().loginFailed();
		}
		finish();
	}
}
