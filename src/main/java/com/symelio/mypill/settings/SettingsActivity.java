package com.symelio.mypill.settings;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.widget.BaseAdapter;
import android.widget.Toast;

import com.symelio.commons.LocalVariableSettings;
import com.symelio.mypill.R;
import com.symelio.mypill.billing.UpgradeService;
import com.symelio.mypill.dao.ContraceptionType;
import com.symelio.mypill.dao.ThemeColor;
import com.symelio.mypill.dao.ThemeColorHue;
import com.symelio.mypill.database.HistoryHelper;
import com.symelio.mypill.logic.ServiceManager;
import com.symelio.mypill.reminders.ReminderLogic;
import com.symelio.mypill.utils.Utils;

import java.io.File;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

/**
 * The preference screen. Each preference's key is the storage key of its SettingsAttribute: the
 * values are copied from the settings provider into the preferences before they are built, and
 * every change is written back to the provider.
 */
public class SettingsActivity extends PreferenceActivity implements Preference.OnPreferenceChangeListener,
		Preference.OnPreferenceClickListener {

	/**
	 * Keys of the preferences locked until the upgrade; the preference controls read it and
	 * UpgradeService clears it when the upgrade unlocks them.
	 */
	public static Set<String> LOCKED_FEATURES_KEYS = new HashSet<String>();

	private static final String EXPORT_HISTORY_KEY = "exportHistory";

	// The settings on the screen, by type
	private static final Set<SettingsAttribute> BOOLEAN_SETTINGS = EnumSet.of(
			SettingsAttribute.HasPlacebo, SettingsAttribute.TrackTakeTime, SettingsAttribute.ReminderEnabled,
			SettingsAttribute.AlarmSoundIgnoreSilent, SettingsAttribute.NotificationButtons,
			SettingsAttribute.SnoozeEnabled, SettingsAttribute.LedEnabled);
	private static final Set<SettingsAttribute> INTEGER_SETTINGS = EnumSet.of(
			SettingsAttribute.ContraceptionType, SettingsAttribute.ActiveDays, SettingsAttribute.BreakDays,
			SettingsAttribute.RemindersCount, SettingsAttribute.PackPages, SettingsAttribute.PillPackTheme,
			SettingsAttribute.SnoozeCount, SettingsAttribute.LedColor, SettingsAttribute.ThemeAppHue,
			SettingsAttribute.ThemePackHue, SettingsAttribute.ThemePackBackgroundHue, SettingsAttribute.ThemeLedHue);
	private static final Set<SettingsAttribute> LONG_SETTINGS = EnumSet.of(SettingsAttribute.SnoozeInterval);
	private static final Set<SettingsAttribute> STRING_SETTINGS = EnumSet.of(
			SettingsAttribute.Password, SettingsAttribute.ReminderMessage, SettingsAttribute.AlarmSoundUrl);

	/**
	 * The paid features: the ones the upgrade screen lists and UpgradeService.resetPaidFeatures
	 * resets.
	 */
	private static final Set<SettingsAttribute> PAID_SETTINGS = EnumSet.of(
			SettingsAttribute.ActiveDays, SettingsAttribute.BreakDays, SettingsAttribute.HasPlacebo,
			SettingsAttribute.Password, SettingsAttribute.ReminderMessage, SettingsAttribute.SnoozeEnabled,
			SettingsAttribute.SnoozeCount, SettingsAttribute.SnoozeInterval, SettingsAttribute.AlarmSoundUrl,
			SettingsAttribute.ContraceptionType, SettingsAttribute.TrackTakeTime, SettingsAttribute.RemindersCount);

	// What a change has to rebuild
	private static final Set<SettingsAttribute> PACK_SETTINGS = EnumSet.of(
			SettingsAttribute.ContraceptionType, SettingsAttribute.ActiveDays, SettingsAttribute.BreakDays,
			SettingsAttribute.HasPlacebo, SettingsAttribute.RemindersCount, SettingsAttribute.PackPages,
			SettingsAttribute.PillPackTheme, SettingsAttribute.ThemePackHue, SettingsAttribute.ThemePackBackgroundHue);
	/** The pack screen reads the page count and the pack theme again only with ContraceptionChangedFlag */
	private static final Set<SettingsAttribute> CONTRACEPTION_SETTINGS = EnumSet.of(
			SettingsAttribute.ContraceptionType, SettingsAttribute.PackPages, SettingsAttribute.PillPackTheme);
	private static final Set<SettingsAttribute> THEME_SETTINGS = EnumSet.of(
			SettingsAttribute.ThemeAppHue, SettingsAttribute.ThemePackHue, SettingsAttribute.ThemePackBackgroundHue,
			SettingsAttribute.ThemeLedHue);
	private static final Set<SettingsAttribute> REMINDER_SETTINGS = EnumSet.of(
			SettingsAttribute.ReminderEnabled, SettingsAttribute.SnoozeEnabled, SettingsAttribute.SnoozeCount,
			SettingsAttribute.SnoozeInterval, SettingsAttribute.ContraceptionType, SettingsAttribute.ActiveDays,
			SettingsAttribute.BreakDays, SettingsAttribute.HasPlacebo, SettingsAttribute.RemindersCount);
	/** Edit texts whose summary shows their value */
	private static final Set<SettingsAttribute> SHOWN_TEXTS = EnumSet.of(
			SettingsAttribute.ActiveDays, SettingsAttribute.BreakDays, SettingsAttribute.ReminderMessage);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ServiceManager.getInstance().initServices(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		ServiceManager.getInstance().activityResumed(this);
		// Built on each resume: the trial's end resets the paid features and the upgrade restores them
		showSettings();
		updateLockedFeatures();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		ServiceManager.getInstance().onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Locks the paid features while the user has neither upgraded nor a running trial; a trial
	 * started or an upgrade bought from a locked preference unlocks them on return.
	 */
	@SuppressWarnings("deprecation")
	private void updateLockedFeatures() {
		LOCKED_FEATURES_KEYS.clear();
		if (!UpgradeService.isExtended(this)) {
			for (SettingsAttribute attribute : PAID_SETTINGS) {
				LOCKED_FEATURES_KEYS.add(attribute.toString());
			}
		}
		((BaseAdapter) getPreferenceScreen().getRootAdapter()).notifyDataSetChanged();
	}

	/**
	 * Builds the preferences from the settings, keeping the list where it was.
	 */
	@SuppressWarnings("deprecation")
	private void showSettings() {
		int position = getListView().getFirstVisiblePosition();
		setPreferenceScreen(null);
		loadSettings();
		addPreferencesFromResource(R.xml.settings);

		ThemeColorHue[] hues = ThemeColorHue.values();
		String[] hueValues = new String[hues.length];
		for (int i = 0; i < hues.length; i++) {
			hueValues[i] = String.valueOf(hues[i].getHue());
		}

		for (SettingsAttribute attribute : SettingsAttribute.values()) {
			Preference preference = findPreference(attribute.toString());
			if (preference != null) {
				preference.setOnPreferenceChangeListener(this);
				if (THEME_SETTINGS.contains(attribute)) {
					((ListPreference) preference).setEntries(R.array.settings_hue_names);
					((ListPreference) preference).setEntryValues(hueValues);
				}
			}
		}
		updateSummaries();
		findPreference(EXPORT_HISTORY_KEY).setOnPreferenceClickListener(this);
		getListView().setSelection(position);
	}

	/**
	 * Copies the settings into the preferences' store, in the form each preference keeps them
	 * (booleans, or text).
	 */
	private void loadSettings() {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
		for (SettingsAttribute attribute : SettingsAttribute.values()) {
			Object value = null;
			if (BOOLEAN_SETTINGS.contains(attribute)) {
				value = attribute.getBoolean(this);
			} else if (INTEGER_SETTINGS.contains(attribute)) {
				value = attribute.getInt(this);
			} else if (LONG_SETTINGS.contains(attribute)) {
				value = attribute.getLong(this);
			} else if (STRING_SETTINGS.contains(attribute)) {
				value = attribute.getString(this);
			} else {
				continue;
			}

			if (value == null) {
				editor.remove(attribute.toString());
			} else if (value instanceof Boolean) {
				editor.putBoolean(attribute.toString(), (Boolean) value);
			} else {
				editor.putString(attribute.toString(), String.valueOf(value));
			}
		}
		editor.commit();
	}

	@SuppressWarnings("deprecation")
	private void updateSummaries() {
		for (SettingsAttribute attribute : SHOWN_TEXTS) {
			EditTextPreference preference = (EditTextPreference) findPreference(attribute.toString());
			preference.setSummary(preference.getText());
		}
		findPreference(SettingsAttribute.AlarmSoundUrl.toString()).setSummary(
				SettingsAttribute.AlarmSoundTitle.getString(this));
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		SettingsAttribute attribute = null;
		for (SettingsAttribute a : SettingsAttribute.values()) {
			if (a.toString().equals(preference.getKey())) {
				attribute = a;
				break;
			}
		}

		String text = String.valueOf(newValue);
		try {
			if (INTEGER_SETTINGS.contains(attribute)) {
				int value = Integer.parseInt(text);
				if (!isValidDays(attribute, value)) {
					showDaysInvalid();
					return false;
				}
				attribute.setInt(this, value);
			} else if (LONG_SETTINGS.contains(attribute)) {
				attribute.setLong(this, Long.parseLong(text));
			} else {
				// Booleans and texts already have the attribute's type
				attribute.set(this, newValue);
			}
		} catch (NumberFormatException e) {
			// Only the days are typed in
			showDaysInvalid();
			return false;
		}

		if (attribute == SettingsAttribute.ContraceptionType) {
			// A new type starts from its own default cycle and reminders; the screen shows them next
			ContraceptionType type = ContraceptionType.fromSettings(this);
			SettingsAttribute.ActiveDays.setInt(this, type.getDefaultActiveDays());
			SettingsAttribute.BreakDays.setInt(this, type.getDefaultCycleDays() - type.getDefaultActiveDays());
			if (type.getDefaultRemindersCount() > 0) {
				SettingsAttribute.RemindersCount.setInt(this, type.getDefaultRemindersCount());
			}
			getListView().post(new Runnable() {
				@Override
				public void run() {
					showSettings();
					updateLockedFeatures();
				}
			});
		} else if (attribute == SettingsAttribute.AlarmSoundUrl) {
			String title = Utils.getAlarmSoundName(this, text);
			SettingsAttribute.AlarmSoundTitle.setString(this, title);
			preference.setSummary(title);
		} else if (SHOWN_TEXTS.contains(attribute)) {
			preference.setSummary(text);
		}

		// Flag the change, so that the pack screen rebuilds what it shows
		if (PACK_SETTINGS.contains(attribute)) {
			LocalVariableSettings.setBoolean(LocalVariable.PackConfigChangedFlag, this, true);
		}
		if (CONTRACEPTION_SETTINGS.contains(attribute)) {
			LocalVariableSettings.setBoolean(LocalVariable.ContraceptionChangedFlag, this, true);
		}
		if (THEME_SETTINGS.contains(attribute)) {
			ThemeColor.init(this);
		}
		if (REMINDER_SETTINGS.contains(attribute)) {
			rescheduleReminders();
		}
		return true;
	}

	/**
	 * At least one active day, and a cycle no longer than the contraception type allows. Other
	 * settings always fit.
	 */
	private boolean isValidDays(SettingsAttribute attribute, int value) {
		if (attribute != SettingsAttribute.ActiveDays && attribute != SettingsAttribute.BreakDays) {
			return true;
		}
		int activeDays = attribute == SettingsAttribute.ActiveDays ? value : SettingsAttribute.ActiveDays.getInt(this);
		int breakDays = attribute == SettingsAttribute.BreakDays ? value : SettingsAttribute.BreakDays.getInt(this);
		return activeDays >= 1 && breakDays >= 0 && activeDays + breakDays <= getMaxCycleDays();
	}

	private int getMaxCycleDays() {
		return ContraceptionType.fromSettings(this).getMaxCycleDays();
	}

	private void showDaysInvalid() {
		Toast.makeText(this, getString(R.string.settings_days_invalid, getMaxCycleDays()), Toast.LENGTH_LONG).show();
	}

	/**
	 * Building the packs for the next reminder consumes PackConfigChangedFlag, which the pack screen
	 * still has to see, so it is set again.
	 */
	private void rescheduleReminders() {
		boolean packConfigChanged = LocalVariableSettings.getBoolean(LocalVariable.PackConfigChangedFlag, this);
		new ReminderLogic(this).handleConfigurationChange();
		if (packConfigChanged) {
			LocalVariableSettings.setBoolean(LocalVariable.PackConfigChangedFlag, this, true);
		}
	}

	/**
	 * The history export: writes the CSV file and says where it went.
	 */
	@Override
	public boolean onPreferenceClick(Preference preference) {
		File file = new HistoryHelper(this).exportDatabaseToCSV();
		String message = file != null ? getString(R.string.settings_export_done, file.getPath())
				: getString(R.string.settings_export_failed);
		new AlertDialog.Builder(this).setTitle(R.string.settings_export).setMessage(message)
				.setPositiveButton(R.string.OK, null).show();
		return true;
	}
}
