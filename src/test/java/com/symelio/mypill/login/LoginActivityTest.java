/*
 * Checks sign-in and sign-out end to end under Robolectric. Each test starts the local server and
 * the app host, sets the sign-in identity through system properties, then opens the login screen
 * from the help screen's Login row. A listener registered in setUp appends every logged-in or
 * logged-out notification to heard. logIn waits until that list has an entry, so the stored login
 * values, the login log and the community user fields are checked only after the outcome is known.
 */
package com.symelio.mypill.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.ListView;

import com.bravomex.server.BravomexServer;
import com.symelio.commons.LocalVariableSettings;
import com.symelio.commons.app.login.LoginLocalVariable;
import com.symelio.commons.app.login.LoginManager;
import com.symelio.mypill.AppHost;
import com.symelio.mypill.Await;
import com.symelio.mypill.R;
import com.symelio.mypill.help.HelpActivity;
import com.symelio.mypill.help.ListRow;
import com.symelio.mypill.settings.LocalVariable;
import com.symelio.mypill.settings.SettingsAttribute;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Login and logout through the Facebook stand-in and the Bravomex server stub. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

	private BravomexServer server;
	private Application app;
	/**
	 * Each boolean the login listener receives, in arrival order; tests compare the whole list, so
	 * a login followed by a logout must give exactly [true, false].
	 */
	private final List<Boolean> heard = new ArrayList<Boolean>();

	@Before
	public void setUp() throws Exception {
		server = BravomexServer.start();
		app = AppHost.start();
		System.setProperty("facebook.test.id", "4321");
		System.setProperty("facebook.test.name", "Ann Example");
		// An email with capitals, as the account has it.
		System.setProperty("facebook.test.email", "Tom.Weber@Example.com");
		// Every notification is appended, never replaced, which is why a test can assert the full
		// sequence of outcomes.
		LoginManager.getApi().registerListener(loggedIn -> heard.add(loggedIn));
	}

	@After
	public void tearDown() {
		// The identity properties are cleared so the values set here, including the blank id of
		// the failure test, do not stay set after the test.
		server.stop();
		System.clearProperty("facebook.test.id");
		System.clearProperty("facebook.test.name");
		System.clearProperty("facebook.test.email");
	}

	/** Taps the help row of the given content type; returns the help screen. */
	private HelpActivity tapHelpRow(String contentType) {
		HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
		ListView list = help.getListView();
		// Walks every adapter position, skipping items that are not ListRow, and takes the first
		// row whose content type equals the argument exactly.
		for (int p = 0; p < list.getCount(); p++) {
			if (list.getItemAtPosition(p) instanceof ListRow && ((ListRow) list.getItemAtPosition(p)).row.contentType.equals(contentType)) {
				// The list is scrolled to the row and the looper idled so a child view exists for
				// it; getChildAt counts from the first visible position, hence the subtraction.
				list.setSelection(p);
				shadowOf(android.os.Looper.getMainLooper()).idle();
				list.performItemClick(list.getChildAt(p - list.getFirstVisiblePosition()), p, p);
				return help;
			}
		}
		// Fails the test rather than returning null when the help list has no row of that type.
		throw new AssertionError("No " + contentType + " row");
	}

	/** Opens the login screen from the help screen's Login row and waits for the outcome. */
	private LoginActivity logIn() throws Exception {
		tapHelpRow("Login");
		// The Login row only records a start request; the recorded intent is checked and then used
		// to build the screen, so any extras the help screen put in reach LoginActivity.
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
		// The outcome reaches the listener possibly after setup returns; waiting for the first
		// entry keeps the later assertions from reading a half-finished login.
		Await.until(() -> !heard.isEmpty());
		return login;
	}

	@Test
	public void logInStoresTheLoginAndTellsTheListeners() throws Exception {
		LoginActivity login = logIn();
		assertEquals(Arrays.asList(true), heard);
		assertTrue(login.isFinishing());
		assertTrue(LoginManager.getApi().isLoggedIn(app));
		assertEquals("Tom.Weber@Example.com", LocalVariableSettings.getString(LoginLocalVariable.LoginEmail, app));
		// Only the token's length, 32 characters, is pinned, not its value.
		assertEquals(32, LocalVariableSettings.getString(LoginLocalVariable.LoginToken, app).length());
		assertEquals("4321", LocalVariableSettings.getString(LoginLocalVariable.LoginFacebookId, app));
		assertEquals("Ann Example", LocalVariableSettings.getString(LoginLocalVariable.LoginFacebookName, app));
		assertTrue(LoginManager.getApi().getLoginLog().get(0).endsWith(" login"));
	}

	@Test
	public void logOutClearsTheLoginAndTheCommunityUser() throws Exception {
		logIn();
		// Community user values are written after login so the test can show that logout wipes
		// them as well.
		LocalVariableSettings.setString(LocalVariable.GeetokUserId, app, "17");
		LocalVariableSettings.setString(LocalVariable.GeetokUsername, app, "ann");

		tapHelpRow("Logout");
		assertEquals(Arrays.asList(true, false), heard);
		assertFalse(LoginManager.getApi().isLoggedIn(app));
		// Every login variable must read as the empty string afterwards, not only the email and
		// the token.
		for (LoginLocalVariable variable : LoginLocalVariable.values()) {
			assertEquals("", LocalVariableSettings.getString(variable, app));
		}
		assertEquals("", LocalVariableSettings.getString(LocalVariable.GeetokUserId, app));
		assertEquals("", LocalVariableSettings.getString(LocalVariable.GeetokUsername, app));

		// The login log goes with the next email.
		tapHelpRow("Email");
		// The stored log must hold the login entry, then three commas, then the logout entry, in
		// that order.
		String log = SettingsAttribute.LoginLog.getString(app);
		assertTrue(log, log.matches(".* login,,,.* logout"));
	}

	@Test
	public void aFailedLoginStoresNothingAndTellsTheListeners() throws Exception {
		// Bravomex answers an error: the sign-in gave no id.
		System.setProperty("facebook.test.id", "");
		// With a blank id the sign-in fails: the listener hears false once and nothing is stored.
		LoginActivity login = logIn();
		assertEquals(Arrays.asList(false), heard);
		assertTrue(login.isFinishing());
		assertEquals(app.getString(R.string.login_failed), ShadowToast.getTextOfLatestToast());
		assertFalse(LoginManager.getApi().isLoggedIn(app));
		for (LoginLocalVariable variable : LoginLocalVariable.values()) {
			assertEquals("", LocalVariableSettings.getString(variable, app));
		}
	}
}
