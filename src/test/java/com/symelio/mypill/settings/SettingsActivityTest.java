/*
 * Robolectric tests that drive the settings screen the way a user does. Rows are tapped through
 * the preference list's adapter and entries are picked from the latest dialog. The main looper is
 * drained after each action so that posted work has run before anything is asserted. State passes
 * between screens through the stored SettingsAttribute values, the LocalVariableSettings flags and
 * the static SettingsActivity.LOCKED_FEATURES_KEYS set, which is recomputed when the screen
 * resumes. Several tests depend on call order: the pack screen is paused before settings change
 * and resumed after settings finish, so it rebuilds from the new values.
 */
package com.symelio.mypill.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.symelio.commons.LocalVariableSettings;
import com.symelio.mypill.AppHost;
import com.symelio.mypill.R;
import com.symelio.mypill.billing.PaidStore;
import com.symelio.mypill.dao.ContraceptionType;
import com.symelio.mypill.billing.UpgradeService;
import com.symelio.mypill.dao.UserSettings;
import com.symelio.mypill.dao.HistoryEventType;
import com.symelio.mypill.database.HistoryHelper;
import com.symelio.mypill.database.HistoryRecord;
import com.symelio.mypill.generic.prefcontrols.ColorPreference;
import com.symelio.mypill.pack.PackActivity;
import com.symelio.mypill.upgrade.UpgradeActivity;
import com.symelio.mypill.utils.Consts;
import com.symelio.mypill.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

/** The settings screen. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

	/**
	 * The application returned by AppHost.start before every test. Each test reads stored settings
	 * through it and pops started intents from its shadow.
	 */
	private Application app;

	@Before
	public void setUp() throws Exception {
		app = AppHost.start();
	}

	/**
	 * Runs every task queued on the paused main looper. Without it, the work posted by a click
	 * (dialogs, toasts, stored values) would not have happened yet when the assertions read it.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The bound row of the preference with this key, clicked as the user taps it when click is set. */
	private static View row(SettingsActivity settings, String key, boolean click) {
		// Searches the adapter by position rather than the visible children, and binds a fresh row
		// with a null convertView. This finds rows that are off screen too. A key absent from the
		// list throws an AssertionError so the test fails by name.
		ListView list = settings.getListView();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (key.equals(((Preference) adapter.getItem(i)).getKey())) {
				View row = adapter.getView(i, null, list);
				if (click) {
					// Passing the position as both position and id sends the click through the
					// list's item-click handling, as a real tap would.
					list.performItemClick(row, i, i);
					idle();
				}
				return row;
			}
		}
		throw new AssertionError("no preference " + key);
	}

	/**
	 * Picks the zero-based entry of the list in the most recent dialog, so choose(1) selects the
	 * second choice.
	 */
	private static void choose(int position) {
		ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		choices.performItemClick(choices.getAdapter().getView(position, null, choices), position, position);
		idle();
	}

	/**
	 * Pops the next intent queued on the application. It returns null when nothing was started,
	 * and each call consumes the intent it returns.
	 */
	private Intent nextStarted() {
		return shadowOf(app).getNextStartedActivity();
	}

	@Test
	public void packPagesChosenInSettingsAreStoredAndRebuildThePackScreen() {
		// Settings is built from the intent that the pack screen's settings menu item started. The
		// PopupMenu only supplies a Menu instance for the pack screen to fill.
		ActivityController<PackActivity> packs = Robolectric.buildActivity(PackActivity.class).setup();
		Menu menu = new PopupMenu(packs.get(), packs.get().getWindow().getDecorView()).getMenu();
		packs.get().onCreateOptionsMenu(menu);
		packs.get().onOptionsItemSelected(menu.findItem(R.id.action_settings));
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, nextStarted()).setup().get();
		// The pack screen is paused here so that the later resume plays the return from settings.
		packs.pause();

		row(settings, "packPages", true);
		// The second entry stores 2 pages and raises PackConfigChangedFlag, which the pack screen
		// acts on when it resumes.
		choose(1);
		assertEquals(2, (int) SettingsAttribute.PackPages.getInt(app));
		assertTrue(LocalVariableSettings.getBoolean(LocalVariable.PackConfigChangedFlag, app));

		settings.finish();
		packs.resume();
		idle();
		// The pager is the first child of the content view. After the resume it holds one child
		// per page, so 2.
		ViewGroup pager = (ViewGroup) ((ViewGroup) packs.get().findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(2, pager.getChildCount());
	}

	@Test
	public void paidFeaturesOpenTheUpgradeScreenUntilATrialOrUpgrade() {
		ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
		SettingsActivity settings = controller.get();
		assertTrue(SettingsActivity.LOCKED_FEATURES_KEYS.containsAll(Arrays.asList("activeDays", "breakDays",
				"hasPlacebo", "password", "reminderMessage", "snoozeEnabled", "snoozeCount", "snoozeInterval",
				"alarmSoundUrl", "contraceptionType", "trackTakeTime", "remindersCount")));
		// The set holds exactly the twelve listed keys while no trial or upgrade is active.
		assertEquals(12, SettingsActivity.LOCKED_FEATURES_KEYS.size());

		// A locked checkbox and a locked dialog open the upgrade screen and change nothing
		assertEquals(View.VISIBLE, row(settings, "hasPlacebo", true).findViewById(R.id.lock_icon).getVisibility());
		assertEquals(UpgradeActivity.class.getName(), nextStarted().getComponent().getClassName());
		assertFalse(SettingsAttribute.HasPlacebo.getBoolean(app));
		row(settings, "activeDays", true);
		assertEquals(UpgradeActivity.class.getName(), nextStarted().getComponent().getClassName());
		assertNull(ShadowDialog.getLatestDialog());

		// A free setting shows no lock and changes
		assertEquals(View.INVISIBLE, row(settings, "reminderEnabled", true).findViewById(R.id.lock_icon).getVisibility());
		// The tap leaves the reminder off, so the free checkbox toggled from on without opening
		// the upgrade screen.
		assertFalse(SettingsAttribute.ReminderEnabled.getBoolean(app));
		assertNull(nextStarted());

		// A trial started on the upgrade screen unlocks them on return
		LocalVariableSettings.setLong(LocalVariable.TrialExpires, app, System.currentTimeMillis() + 86400000L);
		// On pause and resume the screen re-checks the trial and empties the locked set. The same
		// tap on hasPlacebo now toggles the setting instead of opening UpgradeActivity.
		controller.pause().resume();
		assertTrue(SettingsActivity.LOCKED_FEATURES_KEYS.isEmpty());
		assertEquals(View.INVISIBLE, row(settings, "hasPlacebo", true).findViewById(R.id.lock_icon).getVisibility());
		assertTrue(SettingsAttribute.HasPlacebo.getBoolean(app));
		assertNull(nextStarted());
	}

	@Test
	public void typedDaysMustFitACycleAndARescheduleKeepsThePackFlag() {
		// Extended is set so that activeDays is not locked and its edit dialog opens.
		LocalVariableSettings.setBoolean(LocalVariable.Extended, app, true);
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		EditTextPreference activeDays = (EditTextPreference) settings.findPreference("activeDays");
		// The empty, 0 and 150 inputs are each rejected with a toast, which makes 3 toasts. The
		// last one names 150. Only 24 is stored and shown as the summary.
		for (String typed : new String[] { "", "0", "150", "24" }) {
			row(settings, "activeDays", true);
			activeDays.getEditText().setText(typed);
			((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			idle();
		}
		assertEquals(app.getString(R.string.settings_days_invalid, 150), ShadowToast.getTextOfLatestToast());
		assertEquals(3, ShadowToast.shownToastCount());
		assertEquals(24, (int) SettingsAttribute.ActiveDays.getInt(app));
		assertEquals("24", activeDays.getSummary().toString());

		// A new contraception type starts from its default cycle and reminders
		row(settings, "contraceptionType", true);
		// Choosing by enum ordinal works because the dialog lists the types in ContraceptionType
		// order. Patch then resets the cycle to 21 active days, 7 break days and 3 reminders.
		choose(ContraceptionType.Patch.ordinal());
		assertEquals(21, (int) SettingsAttribute.ActiveDays.getInt(app));
		assertEquals(7, (int) SettingsAttribute.BreakDays.getInt(app));
		assertEquals(3, (int) SettingsAttribute.RemindersCount.getInt(app));
		assertEquals("21", settings.findPreference("activeDays").getSummary().toString());

		// Turning the reminder off reschedules (nothing) without eating the pack screen's flag
		LocalVariableSettings.setLong(LocalVariable.NextReminderTime, app, 1L);
		row(settings, "reminderEnabled", true);
		assertEquals(0L, (long) LocalVariableSettings.getLong(LocalVariable.NextReminderTime, app));
		assertTrue(LocalVariableSettings.checkFlag(LocalVariable.PackConfigChangedFlag, app));
	}

	@Test
	public void theTrialsEndResetsThePaidSettingsAndTheUpgradeBringsThemBack() throws Exception {
		SettingsAttribute.Password.setString(app, "1234");
		SettingsAttribute.ActiveDays.setInt(app, 24);
		SettingsAttribute.SnoozeEnabled.setBoolean(app, true);
		// The trial ended one second ago, so opening settings takes the expiry path.
		LocalVariableSettings.setLong(LocalVariable.TrialExpires, app, System.currentTimeMillis() - 1000);

		// Opening settings after the trial ended backs up and resets the paid settings and shows them
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		assertEquals("", SettingsAttribute.Password.getString(app));
		assertEquals(21, (int) SettingsAttribute.ActiveDays.getInt(app));
		assertFalse(SettingsAttribute.SnoozeEnabled.getBoolean(app));
		// With click false the row is only bound, so its summary shows what the user sees without
		// changing anything.
		TextView activeDays = (TextView) row(settings, "activeDays", false).findViewById(android.R.id.summary);
		assertEquals("21", activeDays.getText().toString());
		assertTrue(SettingsActivity.LOCKED_FEATURES_KEYS.contains("password"));

		// The upgrade restores them, once
		PaidStore.install();
		UpgradeService.getInstance().purchaseExtended(settings);
		idle();
		assertEquals("1234", SettingsAttribute.Password.getString(app));
		assertEquals(24, (int) SettingsAttribute.ActiveDays.getInt(app));
		assertTrue(SettingsAttribute.SnoozeEnabled.getBoolean(app));
		assertTrue(SettingsActivity.LOCKED_FEATURES_KEYS.isEmpty());
		UserSettings saved = (UserSettings) Utils.loadJsonFromFile(app, SettingsProvider.SETTINGS_FILENAME,
				UserSettings.class);
		assertEquals("1234", saved.settings.get("password"));
		// After the upgrade has restored the backup, a second restore through the content URI
		// updates 0 rows and leaves 25 in place, so the backup is applied only once.
		SettingsAttribute.ActiveDays.setInt(app, 25);
		assertEquals(0, app.getContentResolver().update(SettingsProvider.RESTORE_CONTENT_URI, null, null, null));
		assertEquals(25, (int) SettingsAttribute.ActiveDays.getInt(app));
	}

	@Test
	public void theColourPreferenceBuildsInCodeWithNoAttributes() {
		// Building with only a context must still give the dialog its OK button text.
		assertEquals(app.getString(R.string.OK), new ColorPreference(app).getPositiveButtonText());
	}

	@Test
	public void settingsCheckTheirTypeAndFallBackToTheDefaults() {
		// Each accessor checks the attribute's type. ActiveDays is an int, so getBoolean and a
		// Long value are refused, and Password is a string, so setInt is refused.
		try {
			SettingsAttribute.ActiveDays.getBoolean(app);
			fail();
		} catch (UnsupportedOperationException expected) {
		}
		try {
			SettingsAttribute.ActiveDays.set(app, 24L);
			fail();
		} catch (UnsupportedOperationException expected) {
		}
		try {
			SettingsAttribute.Password.setInt(app, 1234);
			fail();
		} catch (UnsupportedOperationException expected) {
		}

		// Unset keys read raw/settingsdefaults; a key without a default reads null
		assertEquals(21, (int) SettingsAttribute.ActiveDays.getInt(app));
		assertEquals(600000L, (long) SettingsAttribute.SnoozeInterval.getLong(app));
		assertTrue(SettingsAttribute.LedEnabled.getBoolean(app));
		assertNull(SettingsAttribute.Contraception.getString(app));

		// A stored value wins until it is deleted
		SettingsAttribute.ActiveDays.set(app, 24);
		SettingsAttribute.LedEnabled.set(app, false);
		// Any fixed instant works here, since the test only checks that a Date round-trips
		// unchanged.
		Date first = new Date(1700000000000L);
		SettingsAttribute.PackFirstDay.set(app, first);
		assertEquals(24, (int) SettingsAttribute.ActiveDays.getInt(app));
		assertFalse(SettingsAttribute.LedEnabled.getBoolean(app));
		assertEquals(first, SettingsAttribute.PackFirstDay.getDate(app));
		// Deleting the stored value makes the default of 21 apply again.
		SettingsAttribute.ActiveDays.delete(app);
		assertEquals(21, (int) SettingsAttribute.ActiveDays.getInt(app));
	}

	@Test
	public void theHistoryIsExportedAsCsvFromSettings() throws Exception {
		// The second event is one day after the first, so the export order is decided by date
		// alone.
		Calendar day = Calendar.getInstance();
		day.set(2024, Calendar.MARCH, 5, 9, 30, 0);
		Date taken = day.getTime();
		day.add(Calendar.DAY_OF_MONTH, 1);
		Date noted = day.getTime();
		HistoryHelper history = new HistoryHelper(app);
		// This text holds a comma and quotes to exercise CSV quoting. The second event has null
		// text.
		history.addEvent(new HistoryRecord(HistoryEventType.PillTaken, taken, "9:30, \"late\""));
		history.addEvent(new HistoryRecord(HistoryEventType.Note, noted, null));

		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		row(settings, "exportHistory", true);

		File file = new File(Consts.EXPORT_DATA_FILE);
		String message = shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
		assertEquals(app.getString(R.string.settings_export_done, file.getPath()), message);
		DateFormat df = DateFormat.getDateTimeInstance();
		// Expected CSV: a header, then the newest event first. Every date and text is
		// double-quoted, inner quotes are doubled, null text becomes an empty quoted field, and
		// event types appear as spaced names such as Pill Taken.
		assertEquals("Date,Event,Text\n"
				+ "\"" + df.format(noted) + "\",Note,\"\"\n"
				+ "\"" + df.format(taken) + "\",Pill Taken,\"9:30, \"\"late\"\"\"\n",
				new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
	}
}
