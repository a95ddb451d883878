package com.symelio.mypill.settings;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.symelio.mypill.logic.ServiceManager;

import java.util.HashSet;
import java.util.Set;

/**
 * The preference screen.
 */
public class SettingsActivity extends PreferenceActivity {

	/**
	 * Keys of the preferences locked until the upgrade; the preference controls read it and
	 * UpgradeService clears it when the upgrade unlocks them.
	 */
	public static Set<String> LOCKED_FEATURES_KEYS = new HashSet<String>();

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
