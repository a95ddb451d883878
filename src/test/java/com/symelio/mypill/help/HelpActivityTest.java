/*
 * Robolectric tests for the help screen, backed by a server stub started before the app.
 * tapEachItem scrolls to and taps each list row, then writes the outcome as one line of text: the
 * started screen or intent, the dialog's title and content, or a dash, and it keeps any chooser
 * intent for the email checks. Other tests cover the reload after a purchase and the purchase
 * report, the About dialog's owner after a trip to another screen, and the parsing and comparison
 * rules of row conditions and sections.
 */
package com.symelio.mypill.help;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.bravomex.info.Root;
import com.bravomex.info.Row;
import com.bravomex.server.BravomexServer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.symelio.mypill.AppHost;
import com.symelio.mypill.Await;
import com.symelio.mypill.R;
import com.symelio.mypill.billing.PaidStore;
import com.symelio.mypill.billing.UpgradeService;
import com.symelio.mypill.settings.SettingsProvider;
import com.symelio.mypill.upgrade.UpgradeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.zip.ZipInputStream;

/** The help screen's rows and their actions, against the Bravomex server stub. */
@RunWith(RobolectricTestRunner.class)
public class HelpActivityTest {

	private BravomexServer server;
	private Application app;
	/**
	 * Set by tapEachItem when a tap starts a chooser, and read afterwards to check the email
	 * inside it.
	 */
	private Intent chooser;

	@Before
	public void setUp() throws Exception {
		server = BravomexServer.start();
		app = AppHost.start();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private static void idle() {
		// Runs the main looper's pending work, so a new selection is laid out before children are
		// read.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String read(InputStream in) {
		// The delimiter matches only at the start of input, so the whole stream comes back as a
		// single token.
		return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
	}

	/** Scrolls the item into view (the list recycles row views) and taps it. */
	private static View tap(ListView list, int p) {
		list.setSelection(p);
		idle();
		// Children are indexed from the first visible position, so position p is at child p minus
		// that position.
		View view = list.getChildAt(p - list.getFirstVisiblePosition());
		list.performItemClick(view, p, list.getItemIdAtPosition(p));
		return view;
	}

	/** Scrolls each item into view (the list recycles row views) and taps it; says what the tap did. */
	private List<String> tapEachItem(ListView list) {
		List<String> done = new ArrayList<String>();
		for (int p = 0; p < list.getCount(); p++) {
			// Clears the dialog seen by an earlier tap, so a tap that shows none reads as null.
			ShadowAlertDialog.reset();
			View view = tap(list, p);
			// Header rows are plain text views, while action rows hold their label in a child
			// view.
			TextView label = view instanceof TextView ? (TextView) view : (TextView) view.findViewById(R.id.help_label);
			Intent started = shadowOf(app).getNextStartedActivity();
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			String what = "-";
			if (started != null) {
				if (Intent.ACTION_CHOOSER.equals(started.getAction())) chooser = started;
				// An explicit intent is named by its class; an implicit one by its action and
				// data.
				what = started.getComponent() != null ? started.getComponent().getShortClassName() : started.getAction() + " " + started.getData();
			} else if (dialog != null) {
				View webView = shadowOf(dialog).getView();
				// A dialog holding a web view is described by the HTML it loaded, any other dialog
				// by its message; a tap that opens nothing stays a dash.
				what = "dialog " + shadowOf(dialog).getTitle() + ": " + (webView instanceof WebView ? "web view " + shadowOf((WebView) webView).getLastLoadDataWithBaseURL().data : shadowOf(dialog).getMessage());
			}
			done.add(label.getText() + " -> " + what);
		}
		return done;
	}

	@Test
	public void eachRowDoesItsAction() throws Exception {
		HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
		List<String> done = tapEachItem(help.getListView());

		// Nine rows, two of them headers that do nothing.
		assertEquals(Arrays.asList(
				"Help -> -",
				"About -> dialog About: " + app.getString(R.string.about_text),
				"How to use -> dialog How to use: web view " + app.getString(R.string.how_to_use_text),
				"Send email -> android.intent.action.CHOOSER null",
				"Write a review -> android.intent.action.VIEW market://details?id=com.symelio.mypill",
				"Website -> android.intent.action.VIEW https://www.example.com/",
				"Account -> -",
				"Upgrade -> .upgrade.UpgradeActivity",
				"Log in -> .login.LoginActivity"), done);

		// The email: recipient, subject and the settings file zipped as the attachment.
		Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, email.getAction());
		assertEquals("support@example.com", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals("Support request", email.getStringExtra(Intent.EXTRA_SUBJECT));
		Uri attachment = email.getParcelableExtra(Intent.EXTRA_STREAM);
		// The attachment is read straight from its path as a zip; its first entry must hold the
		// settings file's exact content.
		ZipInputStream zip = new ZipInputStream(new FileInputStream(new File(attachment.getPath())));
		assertEquals("analysis-2.txt", zip.getNextEntry().getName());
		assertEquals(read(app.openFileInput(SettingsProvider.SETTINGS_FILENAME)), read(zip));
	}

	@Test
	public void theListReloadsAfterAPurchaseWhichIsReported() throws Exception {
		HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
		ListView list = help.getListView();
		// Nine rows before the purchase.
		assertEquals(9, list.getCount());

		PaidStore.install();
		// The purchase goes through the installed store, and idling lets the list reload.
		UpgradeService.getInstance().purchaseExtended(help);
		idle();
		List<String> types = new ArrayList<String>();
		for (int p = 0; p < list.getCount(); p++) {
			if (list.getItemAtPosition(p) instanceof ListRow) types.add(((ListRow) list.getItemAtPosition(p)).row.contentType);
		}
		// Only the typed rows are kept; after the reload none of them is the upgrade row, leaving
		// six.
		assertEquals(Arrays.asList("Text", "Text", "Email", "Rate", "Web", "Login"), types);

		// The purchase is reported to the stub in the background, so the test waits for it; its
		// "tid" must not be empty.
		Await.until(() -> server.getPurchases().size() == 1);
		assertEquals(UpgradeService.EXTENDED_SKU, server.getPurchases().get(0).get("pid"));
		assertFalse(server.getPurchases().get(0).get("tid").isEmpty());
	}

	/** Help -> Upgrade -> back: the About row's dialog shows on the help screen, not the one left. */
	@Test
	public void aboutShowsOnHelpAfterAnotherScreen() throws Exception {
		ActivityController<HelpActivity> help = Robolectric.buildActivity(HelpActivity.class).setup();
		ListView list = help.get().getListView();
		// Position 7 is the Upgrade row.
		tap(list, 7);
		Intent upgrade = shadowOf(app).getNextStartedActivity();
		// The steps follow the order a real screen change takes: the help screen pauses, the
		// upgrade screen comes up, the help screen stops, then the reverse on the way back.
		help.pause();
		ActivityController<UpgradeActivity> screen = Robolectric.buildActivity(UpgradeActivity.class, upgrade).setup();
		help.stop();
		screen.pause();
		help.restart().start().resume();
		screen.stop().destroy();

		tap(list, 1);
		AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.about_text), shadowOf(about).getMessage());
		// The dialog's base context must be the resumed help activity, not the destroyed upgrade
		// screen.
		assertSame(help.get(), ((ContextWrapper) about.getContext()).getBaseContext());
	}

	private static boolean passes(String conditions, Map<String, String> attr) throws Exception {
		// Wraps the conditions in a row's JSON, with single quotes turned into double quotes, and
		// tests them against the attributes.
		return new ObjectMapper().readValue("{\"conditions\":[" + conditions.replace('\'', '"') + "]}", Row.class).testConditions(attr);
	}

	private static String cond(String attribute, String compare, String value) {
		// Builds one condition object in single-quoted form, for passes to convert.
		return "{'attribute':'" + attribute + "','compare':'" + compare + "','value':'" + value + "'}";
	}

	@Test
	public void rowConditionsCompareByTheirCodes() throws Exception {
		Map<String, String> attr = new HashMap<String, String>();
		attr.put("daysused", "5");
		attr.put("loggedin", "1");
		assertTrue(passes(cond("loggedin", "e", "1"), attr));
		assertFalse(passes(cond("loggedin", "e", "0"), attr));
		assertTrue(passes(cond("loggedin", "d", "0"), attr));
		assertFalse(passes(cond("loggedin", "d", "1"), attr));
		// With the value 5, gt passes against 4 and fails against 5, while get passes against 5;
		// lt and let mirror them the other way.
		assertTrue(passes(cond("daysused", "gt", "4"), attr));
		assertFalse(passes(cond("daysused", "gt", "5"), attr));
		assertTrue(passes(cond("daysused", "get", "5"), attr));
		assertFalse(passes(cond("daysused", "get", "6"), attr));
		assertTrue(passes(cond("daysused", "lt", "6"), attr));
		assertFalse(passes(cond("daysused", "lt", "5"), attr));
		assertTrue(passes(cond("daysused", "let", "5"), attr));
		assertFalse(passes(cond("daysused", "let", "4"), attr));
		// An attribute the app does not set and an unknown code both pass; every condition must hold.
		assertTrue(passes(cond("trial", "e", "1"), attr));
		assertTrue(passes(cond("daysused", "x", "9"), attr));
		// The first condition holds and the second fails, so the row fails.
		assertFalse(passes(cond("loggedin", "e", "1") + "," + cond("daysused", "gt", "5"), attr));
	}

	@Test
	public void aVisibleSectionWithNoRowsIsLeftOut() throws Exception {
		Root root = new ObjectMapper().readValue("{\"sections\":[{\"name\":\"account\"}]}", Root.class);
		// The copy built from the parsed root drops a section that has no rows.
		assertEquals(0, new Root(root, null, new HashMap<String, String>()).sections.size());
	}
}
