/*
 * Drives the first-run wizard under Robolectric: how the pack screen opens it, how its rows edit
 * values, and that values are only stored when the done button is pressed. Rows are reached by
 * their position among the children of R.id.wizard_rows, so a wizard opened with "first-open" has
 * a welcome row first and every other position moves up by one. Two tests exercise row classes
 * directly: the number picker's quadratic mapping between seek-bar progress and value, and how a
 * row view reused for another row reports its edits.
 */
package com.symelio.mypill.wizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.symelio.commons.LocalVariableSettings;
import com.symelio.mypill.AppHost;
import com.symelio.mypill.R;
import com.symelio.mypill.pack.PackActivity;
import com.symelio.mypill.settings.LocalVariable;
import com.symelio.mypill.settings.SettingsAttribute;
import com.symelio.mypill.upgrade.UpgradeActivity;
import com.symelio.mypill.wizard.rows.WizardRowNumberPicker;
import com.symelio.mypill.wizard.rows.WizardRowSwitch;
import com.symelio.mypill.wizard.rows.WizardRowText;
import com.symelio.mypill.wizard.rows.WizardRowTime;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/** The first-run setup. */
@RunWith(RobolectricTestRunner.class)
public class WizardTest {

	// Rows of a pill wizard opened without "first-open" (no welcome row).
	private static final int ACTIVE_DAYS = 0, REMINDERS = 3, RINGTONE = 5;

	/**
	 * The Application that AppHost.start() returns; that call runs before every test.
	 */
	private Application app;

	@Before
	public void setUp() throws Exception {
		app = AppHost.start();
	}

	/**
	 * The container holding one child view per wizard row, in row order.
	 */
	private static ViewGroup rows(Activity wizard) {
		return (ViewGroup) wizard.findViewById(R.id.wizard_rows);
	}

	/** A drag of the seek bar that ends at progress. */
	private static void drag(SeekBar seekBar, int progress) {
		// setProgress only fires the change callback; calling onStopTrackingTouch as well ends the
		// drag, which is when the picker reports its value and snaps the thumb back (see the
		// number-picker test).
		seekBar.setProgress(progress);
		shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
	}

	/**
	 * Reads the text shown by the TextView with the given id inside a row view.
	 */
	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	@Test
	public void firstOpenFromThePackScreenStoresTheSetupAndRebuildsThePacks() {
		// Extended is set so that dragging the seek bar changes the value; without it, the second
		// test shows the drag opens UpgradeActivity instead.
		LocalVariableSettings.setBoolean(LocalVariable.Extended, app, true);
		// Window focus plus 1.5 s of main-looper time is what the pack screen needs before it
		// starts the wizard.
		ActivityController<PackActivity> packController = Robolectric.buildActivity(PackActivity.class).setup()
				.windowFocusChanged(true);
		PackActivity pack = packController.get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertTrue(intent.getBooleanExtra("first-open", false));

		// Built from the pack screen's intent, so "first-open" is set and row 0 is the welcome
		// row.
		WizardActivity wizard = Robolectric.buildActivity(WizardActivity.class, intent).setup().get();
		assertEquals(app.getString(R.string.wizard_welcome_title), text(rows(wizard).getChildAt(0), R.id.welcome_title_label));
		View activeDays = rows(wizard).getChildAt(1);
		assertEquals("21", text(activeDays, R.id.value_text));
		// Range 1..143 (150 less 7 break days): progress 41 gives 142*41*41/10000 + 1 = 24.
		drag((SeekBar) activeDays.findViewById(R.id.seekbar), 41);
		assertEquals("24", text(rows(wizard).getChildAt(1), R.id.value_text));

		// Child 5 counts the welcome row; clicking it opens the reminder time picker, which idling
		// lets appear.
		rows(wizard).getChildAt(5).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		TimePickerDialog timePicker = (TimePickerDialog) ShadowDialog.getLatestDialog();
		// Setting 7:30 and pressing OK stands in for the user picking a time.
		timePicker.updateTime(7, 30);
		timePicker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		((EditText) rows(wizard).getChildAt(7).findViewById(R.id.value_edittext)).setText("Vitamins");

		// Done stores every row's value and finishes the wizard.
		wizard.findViewById(R.id.wizard_done).performClick();
		assertTrue(wizard.isFinishing());
		assertEquals(24, (int) SettingsAttribute.ActiveDays.getInt(app));
		assertEquals("Vitamins", SettingsAttribute.ReminderMessage.getString(app));
		Calendar reminder = Calendar.getInstance();
		reminder.setTimeInMillis(SettingsAttribute.ReminderTime.getLong(app));
		assertEquals(7, reminder.get(Calendar.HOUR_OF_DAY));
		assertEquals(30, reminder.get(Calendar.MINUTE));
		assertTrue(LocalVariableSettings.getBoolean(LocalVariable.FirstWizardCompleted, app));
		Calendar alarm = Calendar.getInstance();
		// The next alarm is scheduled from the new reminder time, so its hour is 7.
		alarm.setTimeInMillis(shadowOf(app.getSystemService(android.app.AlarmManager.class)).getNextScheduledAlarm().triggerAtTime);
		assertEquals(7, alarm.get(Calendar.HOUR_OF_DAY));

		// Returning to the pack screen runs the same focus-and-delay path; the completed flag must
		// now stop a second launch.
		packController.pause().resume().windowFocusChanged(true);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		assertNull(shadowOf(app).getNextStartedActivity()); // the wizard opens once
		// The pager is the first child of the content view, and its first page reflects the 24
		// stored active days.
		ViewGroup pager = (ViewGroup) ((ViewGroup) pack.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("Pill no. 1, 24 left in pack", text(pager.getChildAt(0), R.id.packText));
	}

	@Test
	public void paidRowsNeedTheUpgradeAndLeavingWithoutFinishingChangesNothing() {
		// No intent means no welcome row, so the constants give the row positions; Extended is off
		// here.
		WizardActivity wizard = Robolectric.buildActivity(WizardActivity.class).setup().get();
		rows(wizard).getChildAt(REMINDERS).findViewById(R.id.toggleswitch).performClick();
		// Leaving with Back discards the toggle, so ReminderEnabled keeps its stored true and the
		// wizard is not marked completed.
		wizard.onBackPressed();
		assertTrue(wizard.isFinishing());
		assertTrue(SettingsAttribute.ReminderEnabled.getBoolean(app));
		assertFalse(LocalVariableSettings.getBoolean(LocalVariable.FirstWizardCompleted, app));

		ActivityController<WizardActivity> controller = Robolectric.buildActivity(WizardActivity.class).setup();
		wizard = controller.get();
		// Without Extended, the drag opens UpgradeActivity. After pause and resume the row shows
		// 21 again, so the dragged value was not kept.
		drag((SeekBar) rows(wizard).getChildAt(ACTIVE_DAYS).findViewById(R.id.seekbar), 41);
		assertEquals(UpgradeActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		controller.pause().resume();
		assertEquals("21", text(rows(wizard).getChildAt(ACTIVE_DAYS), R.id.value_text));
		// Switch rows still work without the upgrade: done stores reminders off, keeps 21 active
		// days and marks the wizard completed.
		rows(wizard).getChildAt(REMINDERS).findViewById(R.id.toggleswitch).performClick();
		wizard.findViewById(R.id.wizard_done).performClick();
		assertEquals(21, (int) SettingsAttribute.ActiveDays.getInt(app));
		assertFalse(SettingsAttribute.ReminderEnabled.getBoolean(app));
		assertTrue(LocalVariableSettings.getBoolean(LocalVariable.FirstWizardCompleted, app));
	}

	@Test
	public void numberPickerMapsProgressQuadraticallyStepsSlowlyAndClamps() {
		// A plain activity, used only for an inflater and a context to build rows.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		LayoutInflater inflater = LayoutInflater.from(activity);
		final int[] reported = new int[1];
		WizardRowNumberPicker.OnValueChangeListener listener = (row, value) -> reported[0] = value;
		// The row's start value is 30 in the range 0..120; "none" is the text shown at progress 0,
		// as asserted below.
		View view = new WizardRowNumberPicker("Days", 30, 0, 120, 0xff0000ff, 0xffff0000, "none", null, listener)
				.getView(inflater, null, null);
		SeekBar seekBar = (SeekBar) view.findViewById(R.id.seekbar);
		// df(30) = sqrt(30*10000/120) = 50
		assertEquals(50, seekBar.getProgress());
		seekBar.setProgress(90);
		assertEquals("97", text(view, R.id.value_text)); // f(90) = 120*8100/10000
		seekBar.setProgress(91);
		assertEquals("98", text(view, R.id.value_text)); // one step moves by one, not to f(91) = 99
		// Ending the drag reports 98 and moves the thumb to df(98) = sqrt(98*10000/120), about
		// 90.4, so 90.
		shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
		assertEquals(98, reported[0]);
		assertEquals(90, seekBar.getProgress()); // the thumb goes back to df(98)
		seekBar.setProgress(91);
		assertEquals("99", text(view, R.id.value_text)); // the next step counts from the thumb
		seekBar.setProgress(0);
		assertEquals("none", text(view, R.id.value_text));
		// The two ends of the bar: progress 0 shows the zero text and 100 shows the range's
		// maximum, 120*10000/10000.
		seekBar.setProgress(100);
		assertEquals("120", text(view, R.id.value_text));

		// Slow steps up from progress 10 (value 0) would reach 89 in a range of 0..61.
		view = new WizardRowNumberPicker("Days", 0, 0, 61, 0xff0000ff, 0xffff0000, null, null, listener)
				.getView(inflater, null, null);
		seekBar = (SeekBar) view.findViewById(R.id.seekbar);
		// Each one-step move raises the value by one at most, and the range's top, 61, stops it.
		for (int progress = 10; progress < 100; progress++) {
			seekBar.setProgress(progress);
		}
		assertEquals("61", text(view, R.id.value_text));
		// The run back down to progress 1 stops at the bottom of the range, 0.
		for (int progress = 98; progress > 0; progress--) {
			seekBar.setProgress(progress);
		}
		assertEquals("0", text(view, R.id.value_text));
	}

	@Test
	public void aRowViewReusedForAnotherRowActsForThatRow() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		LayoutInflater inflater = LayoutInflater.from(activity);
		List<String> reported = new ArrayList<>();
		View view = new WizardRowSwitch("A", false, (row, value) -> reported.add("A " + value)).getView(inflater, null, null);
		// Passing the view as the reused view binds it to row B; the click then flips B's true to
		// false.
		new WizardRowSwitch("B", true, (row, value) -> reported.add("B " + value)).getView(inflater, view, null);
		view.findViewById(R.id.toggleswitch).performClick();

		view = new WizardRowText("A", "a", (row, value) -> reported.add("A " + value)).getView(inflater, null, null);
		// Text typed after the rebind is reported to B.
		new WizardRowText("B", "b", (row, value) -> reported.add("B " + value)).getView(inflater, view, null);
		((EditText) view.findViewById(R.id.value_edittext)).setText("c");

		view = new WizardRowTime("A", new Date(0), (row, value) -> reported.add("A time"), activity.getFragmentManager())
				.getView(inflater, null, null);
		new WizardRowTime("B", new Date(0), (row, value) -> reported.add("B time"), activity.getFragmentManager())
				.getView(inflater, view, null);
		// Clicking the rebound time view opens the picker, and calling its static listener with
		// 7:30 must reach B's callback.
		view.performClick();
		WizardRowTime.TimePickerFragment.listener.onTimeSet(null, 7, 30);

		view = new WizardRowNumberPicker("A", 30, 0, 120, 0, 0, null, null, (row, value) -> reported.add("A " + value))
				.getView(inflater, null, null);
		new WizardRowNumberPicker("B", 10, 0, 120, 0, 0, null, null, (row, value) -> reported.add("B " + value))
				.getView(inflater, view, null);
		// The drag to 90 reports f(90) = 97 to B, whose range is the same 0..120.
		drag((SeekBar) view.findViewById(R.id.seekbar), 90);
		// Binding reports the row's own value at most; edits report to the row bound last.
		reported.removeAll(Arrays.asList("B true", "A a", "B b"));
		// Whatever binding itself reported is removed first; each edit left must be B's, in the
		// order it was made.
		assertEquals(Arrays.asList("B false", "B c", "B time", "B 97"), reported);
	}

	@Test
	public void thePickedRingtoneIsHandedBackToItsRow() {
		// Extended is on so that the ringtone row is usable.
		LocalVariableSettings.setBoolean(LocalVariable.Extended, app, true);
		WizardActivity wizard = Robolectric.buildActivity(WizardActivity.class).setup().get();
		// Read before any pick, so it can be checked that picks alone don't store anything.
		String stored = SettingsAttribute.AlarmSoundUrl.getString(app);
		rows(wizard).getChildAt(RINGTONE).performClick();
		// The ringtone row opens the system picker for a result, passing the stored sound as the
		// current one.
		Intent picker = shadowOf(wizard).getNextStartedActivityForResult().intent;
		assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
		assertEquals(stored, picker.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI).toString());

		// Cancelled, or "silent" picked: the row keeps its sound.
		shadowOf(wizard).receiveResult(picker, Activity.RESULT_CANCELED, null);
		// RESULT_OK with no picked URI is the "silent" choice from the comment above.
		shadowOf(wizard).receiveResult(picker, Activity.RESULT_OK, new Intent());
		Uri picked = Uri.parse("content://media/internal/audio/media/12");
		// A real pick only changes what the row shows; the setting stays the same until done is
		// pressed.
		shadowOf(wizard).receiveResult(picker, Activity.RESULT_OK,
				new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, picked));
		String shown = text(rows(wizard).getChildAt(RINGTONE), R.id.value_text);
		assertEquals(stored, SettingsAttribute.AlarmSoundUrl.getString(app));

		// Done stores both the picked URI and the title the row was showing.
		wizard.findViewById(R.id.wizard_done).performClick();
		assertEquals(picked.toString(), SettingsAttribute.AlarmSoundUrl.getString(app));
		assertEquals(shown, SettingsAttribute.AlarmSoundTitle.getString(app));
	}
}
