package com.symelio.mypill.wizard;

import android.app.Activity;
import android.app.Fragment;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.symelio.commons.LocalVariableSettings;
import com.symelio.mypill.R;
import com.symelio.mypill.billing.UpgradeService;
import com.symelio.mypill.dao.ContraceptionType;
import com.symelio.mypill.dao.ThemeColor;
import com.symelio.mypill.dao.ThemeColorCategory;
import com.symelio.mypill.reminders.ReminderLogic;
import com.symelio.mypill.settings.LocalVariable;
import com.symelio.mypill.settings.SettingsAttribute;
import com.symelio.mypill.utils.Utils;
import com.symelio.mypill.wizard.rows.WizardRowNumberPicker;
import com.symelio.mypill.wizard.rows.WizardRowRingtone;
import com.symelio.mypill.wizard.rows.WizardRowSwitch;
import com.symelio.mypill.wizard.rows.WizardRowText;
import com.symelio.mypill.wizard.rows.WizardRowTime;
import com.symelio.mypill.wizard.rows.WizardRowWelcome;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One page of the first-run setup, built from the rows in wizard/rows. The rows start from the
 * stored settings; their changes are kept here and stored only when the user finishes.
 */
public class WizardFragment extends Fragment {

	/**
	 * The hosting activity, which opens pickers on behalf of the rows.
	 */
	public static WizardActivityListener wizardActivityListener;

	/**
	 * The paid features among the rows (those UpgradeService.resetPaidFeatures resets and the
	 * upgrade screen lists); a user who has not upgraded gets the upgrade screen instead.
	 */
	private static final List<SettingsAttribute> PAID_FEATURES = Arrays.asList(SettingsAttribute.ActiveDays,
			SettingsAttribute.BreakDays, SettingsAttribute.RemindersCount, SettingsAttribute.HasPlacebo,
			SettingsAttribute.AlarmSoundUrl, SettingsAttribute.ReminderMessage);

	private Map<SettingsAttribute, Object> values = new HashMap<SettingsAttribute, Object>();
	private Map<SettingsAttribute, Object> changes = new LinkedHashMap<SettingsAttribute, Object>();
	private ContraceptionType contraceptionType;
	private LinearLayout rowsView;
	private WizardRowRingtone ringtoneRow;

	public interface WizardActivityListener {
		void fireRingtoneSelectionIntent(String currentUri);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Activity c = getActivity();
		contraceptionType = ContraceptionType.fromSettings(c);
		values.put(SettingsAttribute.ActiveDays, SettingsAttribute.ActiveDays.getInt(c));
		values.put(SettingsAttribute.BreakDays, SettingsAttribute.BreakDays.getInt(c));
		values.put(SettingsAttribute.RemindersCount, SettingsAttribute.RemindersCount.getInt(c));
		values.put(SettingsAttribute.HasPlacebo, SettingsAttribute.HasPlacebo.getBoolean(c));
		values.put(SettingsAttribute.ReminderEnabled, SettingsAttribute.ReminderEnabled.getBoolean(c));
		values.put(SettingsAttribute.ReminderTime, SettingsAttribute.ReminderTime.getLong(c));
		values.put(SettingsAttribute.AlarmSoundUrl, SettingsAttribute.AlarmSoundUrl.getString(c));
		values.put(SettingsAttribute.AlarmSoundTitle, SettingsAttribute.AlarmSoundTitle.getString(c));
		values.put(SettingsAttribute.ReminderMessage, SettingsAttribute.ReminderMessage.getString(c));

		View rootView = inflater.inflate(R.layout.wizard, container, false);
		rowsView = (LinearLayout) rootView.findViewById(R.id.wizard_rows);
		Button doneButton = (Button) rootView.findViewById(R.id.wizard_done);
		ThemeColor.setButtonAttributes(doneButton);
		doneButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finishWizard();
			}
		});
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Rebuilt on every resume, so a locked row shows its value again after the upgrade screen.
		buildRows();
	}

	/**
	 * Hands the ringtone picked in the system picker to the ringtone row.
	 */
	public void setChosenRingtone(Uri uri) {
		ringtoneRow.setChosenRingtone(uri, Utils.getAlarmSoundName(getActivity(), uri.toString()));
	}

	private void buildRows() {
		LayoutInflater inflater = getActivity().getLayoutInflater();
		int color1 = ThemeColor.NORMAL.getColor(ThemeColorCategory.App);
		int color2 = ThemeColor.DARK1.getColor(ThemeColorCategory.App);
		int activeDays = (Integer) values.get(SettingsAttribute.ActiveDays);
		int breakDays = (Integer) values.get(SettingsAttribute.BreakDays);
		int maxCycleDays = contraceptionType.getMaxCycleDays();

		// Rows are not recycled: each one listens on the views it inflated.
		rowsView.removeAllViews();
		if (getActivity().getIntent().getBooleanExtra("first-open", false)) {
			rowsView.addView(new WizardRowWelcome(getString(R.string.wizard_welcome_title),
					getString(R.string.wizard_welcome_text)).getView(inflater, null, rowsView));
		}
		// Active and break days together stay within the type's longest cycle.
		rowsView.addView(new WizardRowNumberPicker(getString(R.string.wizard_active_days), activeDays, 1,
				maxCycleDays - breakDays, color1, color2, null, null, new NumberListener(SettingsAttribute.ActiveDays))
				.getView(inflater, null, rowsView));
		rowsView.addView(new WizardRowNumberPicker(getString(R.string.wizard_break_days), breakDays, 0,
				maxCycleDays - activeDays, color1, color2, null, null, new NumberListener(SettingsAttribute.BreakDays))
				.getView(inflater, null, rowsView));
		// -2 marks a type whose reminders count comes from the settings (see PackSetup).
		if (contraceptionType.getRemindersCount() == -2) {
			rowsView.addView(new WizardRowNumberPicker(getString(R.string.wizard_reminders_count),
					(Integer) values.get(SettingsAttribute.RemindersCount), 1, activeDays, color1, color2, null, null,
					new NumberListener(SettingsAttribute.RemindersCount)).getView(inflater, null, rowsView));
		}
		if (contraceptionType.isSupportsPlacebo()) {
			rowsView.addView(new WizardRowSwitch(getString(R.string.wizard_placebo),
					(Boolean) values.get(SettingsAttribute.HasPlacebo), new SwitchListener(SettingsAttribute.HasPlacebo))
					.getView(inflater, null, rowsView));
		}
		rowsView.addView(new WizardRowSwitch(getString(R.string.wizard_reminders),
				(Boolean) values.get(SettingsAttribute.ReminderEnabled), new SwitchListener(SettingsAttribute.ReminderEnabled))
				.getView(inflater, null, rowsView));
		rowsView.addView(new WizardRowTime(getString(R.string.wizard_reminder_time),
				new Date((Long) values.get(SettingsAttribute.ReminderTime)), new WizardRowTime.OnValueChangeListener() {
					@Override
					public void onValueChange(WizardRowTime row, Date newValue) {
						change(SettingsAttribute.ReminderTime, newValue.getTime());
					}
				}, getFragmentManager()).getView(inflater, null, rowsView));
		ringtoneRow = new WizardRowRingtone(getString(R.string.wizard_alarm_sound),
				Uri.parse((String) values.get(SettingsAttribute.AlarmSoundUrl)),
				(String) values.get(SettingsAttribute.AlarmSoundTitle), new WizardRowRingtone.OnValueChangeListener() {
					@Override
					public void onValueChange(WizardRowRingtone row, String newValue) {
						if (change(SettingsAttribute.AlarmSoundUrl, newValue)) {
							change(SettingsAttribute.AlarmSoundTitle, Utils.getAlarmSoundName(getActivity(), newValue));
						}
					}
				}, this);
		rowsView.addView(ringtoneRow.getView(inflater, null, rowsView));
		rowsView.addView(new WizardRowText(getString(R.string.wizard_reminder_message),
				(String) values.get(SettingsAttribute.ReminderMessage), new WizardRowText.OnValueChangeListener() {
					@Override
					public void onValueChange(WizardRowText row, String newValue) {
						change(SettingsAttribute.ReminderMessage, newValue);
					}
				}).getView(inflater, null, rowsView));
	}

	/**
	 * Keeps a changed value for finishing. A paid feature of a user who has not upgraded stays as
	 * it is and the upgrade screen opens instead. Returns whether the value was kept.
	 */
	private boolean change(SettingsAttribute attribute, Object newValue) {
		if (newValue.equals(values.get(attribute))) {
			return false;
		}
		if (PAID_FEATURES.contains(attribute) && !UpgradeService.isExtended(getActivity())) {
			UpgradeService.getInstance().showUpgradeView(getActivity());
			return false;
		}
		values.put(attribute, newValue);
		changes.put(attribute, newValue);
		return true;
	}

	private void finishWizard() {
		Activity activity = getActivity();
		Log.d(Utils.getLogTag(this), "Finishing wizard, storing " + changes.keySet());
		for (Map.Entry<SettingsAttribute, Object> change : changes.entrySet()) {
			change.getKey().set(activity, change.getValue());
		}
		new ReminderLogic(activity).handleConfigurationChange();
		// Set after rescheduling, whose packs would use the flag up: the pack screen rebuilds the
		// packs from it on resume and then reschedules from the new packs.
		LocalVariableSettings.setBoolean(LocalVariable.PackConfigChangedFlag, activity, true);
		LocalVariableSettings.setBoolean(LocalVariable.FirstWizardCompleted, activity, true);
		activity.finish();
	}

	private class NumberListener implements WizardRowNumberPicker.OnValueChangeListener {
		private SettingsAttribute attribute;

		private NumberListener(SettingsAttribute attribute) {
			this.attribute = attribute;
		}

		@Override
		public void onValueChange(WizardRowNumberPicker row, int newValue) {
			change(attribute, newValue);
			// The other number rows' limits follow this value.
			buildRows();
		}
	}

	private class SwitchListener implements WizardRowSwitch.OnValueChangeListener {
		private SettingsAttribute attribute;

		private SwitchListener(SettingsAttribute attribute) {
			this.attribute = attribute;
		}

		@Override
		public void onValueChange(WizardRowSwitch row, boolean newValue) {
			change(attribute, newValue);
		}
	}
}
