/*
 * Tests the launcher activity under Robolectric. Without a password it finishes at once and starts
 * the pack screen; with a password it waits for the right entry; on a first start it stores
 * default settings. Each test clears the app's singletons through AppHost before it builds an
 * activity. Robolectric does not run the activities that are started, so tests take the next
 * started intent from the application's shadow and build that activity themselves.
 */
package com.symelio.mypill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.symelio.mypill.logic.TimeLogic;
import com.symelio.mypill.pack.PackActivity;
import com.symelio.mypill.pack.PillView;
import com.symelio.mypill.settings.SettingsAttribute;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

/** The launcher, as the manifest starts it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private Application app;

	@Before
	public void setUp() throws Exception {
		app = AppHost.start();
	}

	private Intent nextStarted() {
		// Each call removes one intent from Robolectric's queue of started activities, and returns
		// null when that queue is empty.
		return shadowOf(app).getNextStartedActivity();
	}

	/**
	 * Counts the view itself and every descendant that is an instance of type, depth first. For
	 * example, a page whose rows hold 28 PillViews gives 28.
	 */
	private static int count(View view, Class<?> type) {
		int n = type.isInstance(view) ? 1 : 0;
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				n += count(((ViewGroup) view).getChildAt(i), type);
			}
		}
		return n;
	}

	@Test
	public void withoutPasswordThePackScreenOpensWithTodaysPillPack() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// With no password set, MainActivity finishes right after starting the pack screen.
		assertTrue(main.isFinishing());
		Intent next = nextStarted();
		assertEquals(PackActivity.class.getName(), next.getComponent().getClassName());

		PackActivity pack = Robolectric.buildActivity(PackActivity.class, next).setup().get();
		// Running the main looper lets the pager add its pages before they are counted.
		shadowOf(Looper.getMainLooper()).idle();
		// The pager is the first child of the content frame. Its 3 pages match the PackPages
		// default of 3 checked in the first-start test.
		ViewGroup pager = (ViewGroup) ((ViewGroup) pack.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(3, pager.getChildCount());
		View firstPage = pager.getChildAt(0);
		assertEquals(28, count(firstPage, PillView.class));
		// On a first start the header of the first page shows pill 1 of the pack.
		assertEquals("Pill no. 1, 21 left in pack", ((TextView) firstPage.findViewById(R.id.packText)).getText().toString());
	}

	@Test
	public void aWrongPasswordIsRefusedAndTheRightOneOpensThePackScreen() {
		SettingsAttribute.Password.setString(app, "secret");
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = controller.get();
		EditText password = (EditText) main.findViewById(R.id.main_password_text);

		password.setText("wrong");
		main.findViewById(R.id.main_password_button).performClick();
		// A wrong password keeps the activity open, shows the wrong-password toast and starts
		// nothing.
		assertFalse(main.isFinishing());
		assertEquals(app.getString(R.string.main_password_wrong), ShadowToast.getTextOfLatestToast());
		assertEquals(null, nextStarted());

		password.setText("secret");
		main.findViewById(R.id.main_password_button).performClick();
		// The right password finishes the activity and starts the pack screen.
		assertTrue(main.isFinishing());
		assertEquals(PackActivity.class.getName(), nextStarted().getComponent().getClassName());
	}

	@Test
	public void theFirstStartStoresTheDefaults() {
		Robolectric.buildActivity(MainActivity.class).setup();
		assertEquals(app.getString(R.string.Takeapill), SettingsAttribute.ReminderMessage.getString(app));
		Calendar reminder = TimeLogic.getCalendar();
		// The reminder time is stored in milliseconds. Reading it through the app's calendar
		// checks hour and minute in that calendar's time zone: 10:00.
		reminder.setTimeInMillis(SettingsAttribute.ReminderTime.getLong(app));
		assertEquals(10, reminder.get(Calendar.HOUR_OF_DAY));
		assertEquals(0, reminder.get(Calendar.MINUTE));
		assertEquals(4, (int) SettingsAttribute.PillPackTheme.getInt(app));
		assertEquals(3, (int) SettingsAttribute.PackPages.getInt(app));
		assertTrue(SettingsAttribute.AlarmSoundIgnoreSilent.getBoolean(app));
	}
}
