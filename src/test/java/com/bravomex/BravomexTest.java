/*
 * Tests, under Robolectric, how the app's client reports days of use to a local server stub and
 * stores what the server sends back. Each test starts the stub and resets the app's process-wide
 * singletons in setUp, and stops the stub in tearDown. Tests open HelpActivity to start the client
 * update, then use Await to poll until the stub has reports or the stored settings change. Reports
 * come from the stub as string maps in the order they arrived. A later day is made by moving the
 * stored last-open time back, since the clock itself is not changed.
 */
package com.bravomex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.bravomex.server.BravomexServer;
import com.symelio.commons.LocalVariableSettings;
import com.symelio.commons.app.Utils;
import com.symelio.mypill.AppHost;
import com.symelio.mypill.Await;
import com.symelio.mypill.help.HelpActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;
import java.util.Map;

/** The client update on a new day of use, against the Bravomex server stub. */
@RunWith(RobolectricTestRunner.class)
public class BravomexTest {

	/**
	 * Milliseconds in one day (86,400,000). Tests subtract multiples of it from now to put the
	 * last opening on an earlier calendar day.
	 */
	private static final long DAY = 24 * 60 * 60 * 1000L;

	private BravomexServer server;
	private Application app;

	@Before
	public void setUp() throws Exception {
		// The stub is started before the app is reset, so it is already listening when an activity
		// triggers the client.
		server = BravomexServer.start();
		app = AppHost.start();
	}

	@After
	public void tearDown() {
		// Stopping the stub here lets the next test start its own with no reports left over.
		server.stop();
	}

	private String appVariable(com.symelio.mypill.settings.LocalVariable variable) {
		// String.valueOf turns an unset (null) setting into the text "null", so the equals check
		// polled in the first test never throws while the value is still missing.
		return String.valueOf(LocalVariableSettings.getString(variable, app));
	}

	private int storedReviews() {
		// Throws if the reviews file has not been written yet, so callers must first wait for the
		// file.
		return ((List<?>) Utils.loadJsonFromFile(app, "randomreviews.json", List.class)).size();
	}

	@Test
	public void aNewDayOfUseSendsTheClientUpdateAndStoresTheConfigAndReviews() throws Exception {
		// The value the stub hands out here leads to the settings checked below: TrialDays "7" and
		// FreeExtended true.
		server.setConfig("fe", "811421");
		// setup() runs the activity through create, start and resume, and that is what starts the
		// client update.
		Robolectric.buildActivity(HelpActivity.class).setup();
		// The update finishes off the main thread, so the test polls until the reviews file
		// exists.
		Await.until(() -> Utils.loadJsonFromFile(app, "randomreviews.json", List.class) != null);
		// The first report is the install report: days used 0, "dl" set to "i", and "did" equal to
		// the device id the client's platform computes.
		Map<String, String> install = server.getReports().get(0);
		assertEquals("0", install.get("daysused"));
		assertEquals("i", install.get("dl"));
		assertEquals(Bravomex.getInstance().getPlatform().getBravomexUDID(), install.get("did"));
		assertEquals("7", appVariable(com.symelio.mypill.settings.LocalVariable.TrialDays));
		assertTrue(LocalVariableSettings.getBoolean(com.symelio.mypill.settings.LocalVariable.FreeExtended, app));
		// Up to 10 were asked for; the server has 6.
		assertEquals(6, storedReviews());

		// A later day, in a new process: the day is counted, no reviews are asked for and the
		// stored ones stay.
		LocalVariableSettings.setLong(LocalVariable.LastOpenTime, app, System.currentTimeMillis() - 2 * DAY);
		// Changing the config between runs gives the wait below something to watch: TrialDays
		// changes from 7 to 9 only once the second answer has been stored.
		server.setConfig("tt", "9");
		// Clearing the singletons again makes the next activity behave as in a new process, while
		// stored settings and files stay.
		AppHost.start();
		Robolectric.buildActivity(HelpActivity.class).setup();
		Await.until(() -> appVariable(com.symelio.mypill.settings.LocalVariable.TrialDays).equals("9"));
		Map<String, String> later = server.getReports().get(1);
		assertEquals("1", later.get("daysused"));
		assertEquals("", later.get("dl"));
		// The second report carries "frr" as "0", and the stored review count below stays 6.
		assertEquals("0", later.get("frr"));
		assertEquals(6, storedReviews());
	}

	@Test
	public void daysUsedRiseByOneOnANewCalendarDayAndEachChangeIsReportedOnce() throws Exception {
		// The controller is kept so the same activity can be paused and resumed, as when the user
		// comes back to the app.
		ActivityController<HelpActivity> help = Robolectric.buildActivity(HelpActivity.class).setup();
		// The first resume sends exactly one report before the count is read.
		Await.until(() -> server.getReports().size() == 1);
		Bravomex bravomex = Bravomex.getInstance();
		assertEquals(0, bravomex.getDaysUsed(app));

		// Again the same day: nothing counted, nothing sent.
		help.pause().resume();
		assertEquals(0, bravomex.getDaysUsed(app));

		// A week later: one more day of use, however many days passed.
		LocalVariableSettings.setLong(LocalVariable.LastOpenTime, app, System.currentTimeMillis() - 7 * DAY);
		help.pause().resume();
		// Seven days back still counts as one new day, not seven.
		assertEquals(1, bravomex.getDaysUsed(app));
		Await.until(() -> server.getReports().size() == 2);
		assertEquals("1", server.getReports().get(1).get("daysused"));
		// After the send, ReportedDaysUsed holds the value that went out, 1.
		assertEquals(1, (int) LocalVariableSettings.getInt(LocalVariable.ReportedDaysUsed, app));
	}

	@Test
	public void anEntryPutIntoAStringMapWithoutApplyIsStillSaved() {
		// The last argument, false, skips the apply step. The read below must still find 3 under
		// the key "post".
		LocalVariableSettings.putIntoStringMap(com.symelio.mypill.settings.LocalVariable.GeetokComments, app, "post", 3, false);
		assertEquals(3, LocalVariableSettings.getFromStringMap(com.symelio.mypill.settings.LocalVariable.GeetokComments, app, "post", 0));
	}

	/** An unrooted device: the lookup tool runs and finds no su, so it prints nothing. */
	@Test
	public void aShellCheckThatFindsNoSuDoesNotReportARootedDevice() {
		// The command array is a shared static, so it is saved here and put back in finally.
		// Otherwise the change would carry over to other tests.
		String[] command = Platform.SHELL_CMD.check_su_binary.command;
		// `which` prints nothing for a name it cannot find on the PATH, so the root check sees no
		// su binary.
		Platform.SHELL_CMD.check_su_binary.command = new String[]{"which", "no-such-su-binary"};
		try {
			assertFalse(new Platform(app).isDeviceRooted());
		} finally {
			Platform.SHELL_CMD.check_su_binary.command = command;
		}
	}
}
