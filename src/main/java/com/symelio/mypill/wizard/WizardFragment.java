package com.symelio.mypill.wizard;

import android.app.Fragment;

/**
 * One page of the first-run setup, built from the rows in wizard/rows.
 */
public class WizardFragment extends Fragment {

	/**
	 * The hosting activity, which opens pickers on behalf of the rows.
	 */
	public static WizardActivityListener wizardActivityListener;

	public interface WizardActivityListener {
		void fireRingtoneSelectionIntent(String currentUri);
	}
}
