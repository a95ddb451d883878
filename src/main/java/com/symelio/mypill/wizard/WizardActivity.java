/*
 * Creates the wizard fragment the first time it starts, and registers itself in a static field so
 * the fragment can ask it to open the system alarm ringtone picker. The picked URI comes back
 * through onActivityResult, which passes it to the fragment in android.R.id.content.
 */
package com.symelio.mypill.wizard;

import android.app.Activity;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;

import com.symelio.mypill.logic.ServiceManager;

/**
 * The first-run setup.
 */
public class WizardActivity extends Activity implements WizardFragment.WizardActivityListener {

	/**
	 * Tells the picker's result apart from other results, which are all forwarded to
	 * ServiceManager as well.
	 */
	private static final int RINGTONE_REQUEST = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ServiceManager.getInstance().initServices(this);
		// This is set again on every create, so after a recreation the static field refers to the
		// current activity and not to the old one.
		WizardFragment.wizardActivityListener = this;
		// A recreated activity gets its fragment back from the fragment manager.
		if (savedInstanceState == null) {
			getFragmentManager().beginTransaction().add(android.R.id.content, new WizardFragment()).commit();
		}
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
		if (requestCode == RINGTONE_REQUEST && resultCode == RESULT_OK) {
			// No URI comes back when "silent" was picked; the alarm sound then stays as it is.
			Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
			if (uri != null) {
				((WizardFragment) getFragmentManager().findFragmentById(android.R.id.content)).setChosenRingtone(uri);
			}
		}
	}

	@Override
	public void fireRingtoneSelectionIntent(String currentUri) {
		Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALARM);
		// The current sound is preselected in the picker.
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(currentUri));
		startActivityForResult(intent, RINGTONE_REQUEST);
	}
}
