package com.symelio.mypill.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.symelio.mypill.logic.ServiceManager;

/**
 * Signs the user in; opened by LoginManager.login.
 */
public class LoginActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ServiceManager.getInstance().initServices(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		ServiceManager.getInstance().activityResumed(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		ServiceManager.getInstance().onActivityResult(requestCode, resultCode, data);
	}
}
