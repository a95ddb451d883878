/*
 * Builds the upgrade screen from R.layout.upgrade and wires two buttons. The try button's label
 * and action depend on the stored trial expiry. The upgrade button starts an extended purchase
 * through UpgradeService and waits for the PurchaseListener callback. Both paths call
 * Delegate.close and then clear the delegate, so later clicks or callbacks do nothing. The static
 * ListAdapter supplies the list rows: a welcome row, one row per paid feature, then one row per
 * review loaded from a JSON file, each built on first display and cached.
 */
package com.symelio.mypill.upgrade;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;

import com.symelio.commons.LocalVariableSettings;
import com.symelio.commons.app.Utils;
import com.symelio.mypill.R;
import com.symelio.mypill.billing.UpgradeService;
import com.symelio.mypill.dao.ThemeColor;
import com.symelio.mypill.generic.PurchaseListener;
import com.symelio.mypill.settings.LocalVariable;
import com.symelio.mypill.wizard.rows.WizardRowPaidFeature;
import com.symelio.mypill.wizard.rows.WizardRowReview;
import com.symelio.mypill.wizard.rows.WizardRowWelcome;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class UpgradeViewController {
	
	public View rootView;
	private Context context;
	private Delegate delegate;
	
	/**
	 * Number of trial days to schedule when try is clicked. It stays 0, meaning nothing is
	 * scheduled, unless the trial has never been started.
	 */
	private int scheduleTrialDays = 0;
	private Button upgradeButton;
	
	public UpgradeViewController(Context context, LayoutInflater layoutInflater, ViewGroup parent, Delegate delegate) {
		rootView = layoutInflater.inflate(R.layout.upgrade, parent);
		
		this.context = context;
		this.delegate = delegate;
		
		Button tryButton = (Button)rootView.findViewById(R.id.try_button);
		ThemeColor.setButtonAttributes(tryButton, true);
		tryButton.setOnClickListener(new TryButtonHandler());
		
		// There are three cases. An expiry still in the future means a trial is running. Exactly
		// -1 means no trial was ever scheduled. Any other value, including 0 or a past time, is
		// treated as expired.
		long trialExpires = LocalVariableSettings.getLong(LocalVariable.TrialExpires, context);
		if (trialExpires > System.currentTimeMillis()) {
			tryButton.setText(R.string.Keep_trying);
		} else if (trialExpires == -1) {
			// Not yet scheduled; the trial days are persisted as a string
			String trialDays = LocalVariableSettings.getString(LocalVariable.TrialDays, context);
			try {
				// For example, a stored "7" gives a button text formatted with 7 and schedules 7
				// days. A null or non-numeric value makes parseInt throw, so the generic label is
				// shown and 4 days are used instead.
				int days = Integer.parseInt(trialDays);
				scheduleTrialDays = days;
				tryButton.setText(String.format(context.getString(R.string.trialButtonText), days));
			} catch (NumberFormatException e) {
				tryButton.setText(R.string.trialButtonNoDays);
				scheduleTrialDays = 4;
			}
		} else {
			// Trial has expired
			tryButton.setText(R.string.try_button);
		}
		
		upgradeButton = (Button)rootView.findViewById(R.id.upgrade_button);
		ThemeColor.setButtonAttributes(upgradeButton);
		upgradeButton.setOnClickListener(new UpgradeButtonHandler());
	}
	
	private class TryButtonHandler implements OnClickListener {
		@Override
		public void onClick(View v) {
			if (delegate != null) {
				// Only 1 to 29 days are written. For 7 days the expiry is now plus 7 × 86,400,000
				// = 604,800,000 ms. For 0, such as a running or expired trial, the screen just
				// closes without touching TrialExpires.
				if (scheduleTrialDays > 0 && scheduleTrialDays < 30) { // Limit is 30 days
					long expires = System.currentTimeMillis() + (scheduleTrialDays) * 86400000L;
					LocalVariableSettings.setLong(LocalVariable.TrialExpires, context, expires);
				}
				
				delegate.close();
				// Clearing the delegate makes the handler one-shot: a second tap finds it null and
				// does nothing.
				delegate = null;
			}
		}
	}
	
	private class UpgradeButtonHandler implements OnClickListener, PurchaseListener {		

		@Override
		public void onClick(View v) {
			// The purchase call needs an Activity. With any other context the tap is silently
			// ignored and the button stays enabled.
			if (delegate != null && context != null) {
				if (!(context instanceof Activity)) {
					return;
				}
				
				// The button stays disabled until billingPurchaseCompleted re-enables it, which
				// blocks a second purchase start while one is pending.
				upgradeButton.setEnabled(false);
				
				// The listener is registered before the purchase starts, so a completion reported
				// during purchaseExtended still reaches it.
				UpgradeService.getInstance().registerPurchaseListener(this);
				UpgradeService.getInstance().purchaseExtended((Activity)context);
			}			
		}

		@Override
		public void billingPurchaseCompleted(boolean success) {
			// Once the screen has closed, the delegate is null and the callback is ignored
			// entirely.
			if (delegate != null) {
				upgradeButton.setEnabled(true);
				
				UpgradeService.getInstance().unregisterPurchaseListener(this);
				
				// On failure the screen stays open with the button re-enabled, so the user can
				// retry.
				if (success) {
					delegate.close();
					delegate = null;
				}
			}
		}
	}
	
	/**
	 * Row positions are as follows: 0 is the welcome row, 1 to 9 are paid features, and the rest
	 * are reviews. With 3 reviews, getCount is 9 + 3 + 1 = 13, and position 11 maps to review
	 * index 11 − 1 − 9 = 1.
	 */
	public static class ListAdapter extends BaseAdapter {

		private WizardRowWelcome welcomeRow = null;
		private WizardRowPaidFeature[] paidFeatureRows = null;
		private WizardRowReview[] reviewRows = null;
		private List<Map<String, Object>> reviews = null;
		/**
		 * rowTexts, rowDescs and rowImages are parallel and indexed together. rowTexts' length
		 * sizes paidFeatureRows, so the other two must be at least as long.
		 */
		private int[] rowTexts = new int[] {
				R.string.Any_Pill_Layout,
				R.string.Snooze_Reminder,
				R.string.Alarm_Sounds,
				R.string.Password_Protection,
				R.string.More_Contraceptives,
				R.string.Discreet_Message,
				R.string.Log_Taking_Time,
				R.string.More_Reminders,
				R.string.Placebo_Pills
		};
		
		private int[] rowDescs = new int[] {
				R.string.feature_activepills,
				R.string.feature_snooze,
				R.string.feature_sounds,
				R.string.feature_password,
				R.string.feature_contraceptive,
				R.string.feature_discreet,
				R.string.feature_log,
				R.string.feature_morereminders,
				R.string.feature_placebo
		};
		private int[] rowImages = new int[] {
				R.drawable.feature_activepills,
				R.drawable.feature_snooze,
				R.drawable.feature_sounds,
				R.drawable.feature_password,
				R.drawable.feature_contraceptive,
				R.drawable.feature_discreet,
				R.drawable.feature_log,
				R.drawable.feature_morereminders,
				R.drawable.feature_placebo
		};
		
		private LayoutInflater inflater;
		private Resources resources;
		private Context context;

		public ListAdapter(LayoutInflater inflater, Resources resources, Context context) {
			super();
			
			this.inflater = inflater;
			this.resources = resources;
			this.context = context;
			
			paidFeatureRows = new WizardRowPaidFeature[rowTexts.length];
			reviews = (List<Map<String, Object>>) Utils.loadJsonFromFile(context, "randomreviews.json", List.class);
			// If the JSON cannot be loaded, an empty list and zero review rows are used, so the
			// list shows only the welcome and feature rows.
			if (reviews == null) {
				reviews = new LinkedList<Map<String, Object>>();
				reviewRows = new WizardRowReview[0];
			} else {
				reviewRows = new WizardRowReview[reviews.size()];
			}
		}

		@Override
		public int getCount() {
			return paidFeatureRows.length + reviews.size() + 1;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View resultView = null;
			if (position == 0) {
				if (welcomeRow == null) {
					welcomeRow = new WizardRowWelcome(resources.getString(
							R.string.wizard_upgrade_title), resources.getString(
							R.string.wizard_upgrade_text));
				}
				
				resultView = welcomeRow.getView(inflater, convertView, parent);				
			} else if (position <= paidFeatureRows.length) {
				// Each feature row object is created once and reused on later scrolls; only its
				// view comes from getView with the given convertView.
				if (paidFeatureRows[position - 1] == null) {					
					paidFeatureRows[position - 1] = new WizardRowPaidFeature(resources.getString(rowTexts[position - 1]), resources.getString(rowDescs[position - 1]), rowImages[position - 1]);
				}
				
				resultView = paidFeatureRows[position - 1].getView(inflater, convertView, parent);
			} else {
				int reviewid = position - 1 - paidFeatureRows.length;
				if (reviewRows[reviewid] == null) {
					Map<String, Object> review = reviews.get(reviewid);
					int stars = 5;
					// JSON numbers arrive as Double, and intValue truncates, so 4.5 becomes 4
					// stars. A missing or non-Double rating throws, is swallowed, and leaves the
					// default of 5.
					try {
						stars = ((Double)review.get("rating")).intValue();
					} catch (Exception e) {}
					reviewRows[reviewid] = new WizardRowReview((String) review.get("title"), (String) review.get("text"), (String) review.get("userName"),
							stars, R.drawable.star, R.drawable.star_off);
				}
				
				resultView = reviewRows[reviewid].getView(inflater, convertView, parent);
			}
			return resultView;
		}
	}
	
	public interface Delegate {
		
		public void close();
	}
}
