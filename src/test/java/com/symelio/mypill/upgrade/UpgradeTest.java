/*
 * Robolectric tests of the trial, the one-time discount offer, the purchase flow and the rate
 * prompt. Tests set LocalVariableSettings values such as TrialExpires, DiscountExpires and
 * TrialDays, then open PackActivity or UpgradeActivity or call UpgradeService's static checks, and
 * drain the main looper before asserting. Purchases are observed through the SKU that
 * UpgradeService logs. PaidStore.install makes a purchase complete, and without it the flow ends
 * unpaid. CODE_ENDED and CODE_NEVER_OFFERED are stored as expiry values to mark a trial or
 * discount as finished or not yet offered.
 */
package com.symelio.mypill.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.symelio.commons.LocalVariableSettings;
import com.symelio.commons.app.Utils;
import com.symelio.mypill.AppHost;
import com.symelio.mypill.R;
import com.symelio.mypill.billing.PaidStore;
import com.symelio.mypill.billing.UpgradeService;
import com.symelio.mypill.pack.PackActivity;
import com.symelio.mypill.settings.LocalVariable;
import com.symelio.mypill.settings.SettingsActivity;
import com.symelio.mypill.settings.SettingsAttribute;
import com.symelio.mypill.utils.AppRater;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The upgrade screen, the trial, the discount, a purchase and the rate prompt. */
@RunWith(RobolectricTestRunner.class)
public class UpgradeTest {

	/**
	 * Milliseconds in one day: 24 × 60 × 60 × 1000.
	 */
	private static final long DAY = 86400000L;

	private Application app;

	@Before
	public void setUp() throws Exception {
		app = AppHost.start();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The most recent AlertDialog shown by any activity, which is how the tests reach the prompts
	 * the pack screen raises.
	 */
	private static AlertDialog latestAlert() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static String title(AlertDialog dialog) {
		return shadowOf(dialog).getTitle().toString();
	}

	/**
	 * Reads the pack text on the first page. The pager is the first child of the activity's
	 * content view.
	 */
	private static String packText(Activity pack) {
		ViewGroup pager = (ViewGroup) ((ViewGroup) pack.findViewById(android.R.id.content)).getChildAt(0);
		return ((TextView) pager.getChildAt(0).findViewById(R.id.packText)).getText().toString();
	}

	/** The SKU the last purchase flow was started with, as UpgradeService logs it. */
	private static String lastPurchasedSku() {
		// The prefix "Starting purchase process for " is 30 characters long, so substring(30) is
		// the SKU. The last matching log line wins, and null means no purchase was started.
		String sku = null;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(Utils.getLogTag(UpgradeService.class))) {
			if (item.msg.startsWith("Starting purchase process for ")) sku = item.msg.substring(30);
		}
		return sku;
	}

	private void expireTrial() {
		// Puts the expiry one minute in the past, so the next trial check sees it as ended.
		LocalVariableSettings.setLong(LocalVariable.TrialExpires, app, System.currentTimeMillis() - 60000);
	}

	@Test
	public void theTrialButtonStartsATrialOfTheConfiguredDaysAndTheScreenListsFeaturesAndReviews() {
		Map<String, Object> review = new HashMap<String, Object>();
		review.put("title", "Great app");
		review.put("text", "Never forget");
		review.put("userName", "ann");
		review.put("rating", 4.0);
		// As ServiceManager's Bravomex delegate stores the reviews the server sends
		Utils.saveObjectToJsonFile(app, "randomreviews.json", Collections.singletonList(review));
		LocalVariableSettings.setString(LocalVariable.TrialDays, app, "7");

		UpgradeActivity upgrade = Robolectric.buildActivity(UpgradeActivity.class).setup().get();
		ListView list = (ListView) upgrade.findViewById(R.id.listview);
		// The list holds 11 rows, and the saved review is the last one, at position 10.
		assertEquals(1 + 9 + 1, list.getAdapter().getCount());
		View reviewRow = list.getAdapter().getView(10, null, list);
		assertEquals("Great app", ((TextView) reviewRow.findViewById(R.id.title_text)).getText().toString());
		Button tryButton = (Button) upgrade.findViewById(R.id.try_button);
		assertEquals("Try it free for 7 days", tryButton.getText().toString());

		long before = System.currentTimeMillis();
		// The click stores an expiry of now plus 7 days. Bounds are taken before and after the
		// click because the clock moves during it.
		tryButton.performClick();
		long expires = LocalVariableSettings.getLong(LocalVariable.TrialExpires, app);
		assertTrue(upgrade.isFinishing());
		assertTrue(expires >= before + 7 * DAY && expires <= System.currentTimeMillis() + 7 * DAY);
		assertTrue(UpgradeService.isInTrial(app));

		// A new screen during the running trial labels the button Keep_trying instead of offering
		// a new trial.
		upgrade = Robolectric.buildActivity(UpgradeActivity.class).setup().get();
		assertEquals(app.getString(R.string.Keep_trying), ((Button) upgrade.findViewById(R.id.try_button)).getText().toString());
	}

	@Test
	public void anUnpaidPurchaseUnlocksNothingAndTheButtonComesBack() {
		UpgradeActivity upgrade = Robolectric.buildActivity(UpgradeActivity.class).setup().get();
		Button upgradeButton = (Button) upgrade.findViewById(R.id.upgrade_button);

		// The button is disabled while the purchase runs. After idling, the unpaid flow has ended,
		// the button is enabled again and the screen stays open.
		upgradeButton.performClick();
		assertFalse(upgradeButton.isEnabled());
		idle();

		assertEquals(UpgradeService.EXTENDED_SKU, lastPurchasedSku());
		assertTrue(upgradeButton.isEnabled());
		assertFalse(upgrade.isFinishing());
		assertFalse(UpgradeService.isExtended(app));
	}

	@Test
	public void anEndedTrialResetsThePaidFeaturesAndLaterOffersTheDiscountOnce() {
		SettingsAttribute.ActiveDays.setInt(app, 24);
		SettingsAttribute.Password.setString(app, "secret");
		SettingsAttribute.SnoozeEnabled.setBoolean(app, true);
		expireTrial();

		ActivityController<PackActivity> pack = Robolectric.buildActivity(PackActivity.class).setup();
		idle();
		// Launching the pack screen after expiry shows the Trial_ended dialog, writes
		// settings-backup.json and resets the paid settings to their defaults.
		AlertDialog trialEnded = latestAlert();
		assertEquals(app.getString(R.string.Trial_ended), title(trialEnded));
		assertTrue(app.getFileStreamPath("settings-backup.json").exists());
		assertEquals(21, (int) SettingsAttribute.ActiveDays.getInt(app));
		assertEquals("", SettingsAttribute.Password.getString(app));
		assertFalse(SettingsAttribute.SnoozeEnabled.getBoolean(app));
		assertFalse(UpgradeService.isExtended(app));

		// Declining leads to the settings-reset notice. The discount is still marked as never
		// offered.
		trialEnded.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertEquals(app.getString(R.string.trialSettingsResetTitle), title(latestAlert()));
		assertEquals(UpgradeService.CODE_NEVER_OFFERED, (long) LocalVariableSettings.getLong(LocalVariable.DiscountExpires, app));

		long before = System.currentTimeMillis();
		// Advancing the clock 20 seconds runs the delayed offer. It stores a discount expiry
		// 1800000 ms (30 minutes) after the offer.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
		AlertDialog offer = latestAlert();
		assertEquals(app.getString(R.string.discountUpgradeSuggestTitle), title(offer));
		long discountExpires = LocalVariableSettings.getLong(LocalVariable.DiscountExpires, app);
		assertTrue(discountExpires >= before + 1800000 && discountExpires <= System.currentTimeMillis() + 1800000);

		// The same dialog object is still the latest after resuming, so no second offer was
		// raised.
		pack.pause().resume();
		idle();
		assertSame(offer, latestAlert());
	}

	@Test
	public void aPurchaseCompletedByTheTestUnlocksRestoresTheSettingsAndReportsIt() throws Exception {
		SettingsAttribute.ActiveDays.setInt(app, 24);
		SettingsAttribute.Password.setString(app, "secret");
		// An earlier run built and saved the packs with the paid settings
		Robolectric.buildActivity(PackActivity.class).setup().pause().stop().destroy();
		expireTrial();
		PackActivity pack = Robolectric.buildActivity(PackActivity.class).setup().get();
		idle();
		assertEquals("Pill no. 1, 21 left in pack", packText(pack));
		// Adding a key by hand checks that a completed purchase empties the locked set.
		SettingsActivity.LOCKED_FEATURES_KEYS.add("activeDays");

		PaidStore.install();
		final List<Runnable> backgroundTasks = new ArrayList<Runnable>();
		// Background tasks are collected instead of run, so the count shows how many requests the
		// purchase queued.
		ShadowPausedAsyncTask.overrideExecutor(backgroundTasks::add);
		// The positive button of the Trial_ended dialog starts the purchase.
		latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();

		assertTrue(LocalVariableSettings.getBoolean(LocalVariable.Extended, app));
		// After the purchase the trial expiry is marked as ended, not left at its past time.
		assertEquals(UpgradeService.CODE_ENDED, (long) LocalVariableSettings.getLong(LocalVariable.TrialExpires, app));
		assertTrue(SettingsActivity.LOCKED_FEATURES_KEYS.isEmpty());
		assertEquals(24, (int) SettingsAttribute.ActiveDays.getInt(app));
		assertEquals("secret", SettingsAttribute.Password.getString(app));
		assertEquals("Pill no. 1, 24 left in pack", packText(pack));
		// The purchase report to Bravomex is the one request sent
		assertEquals(1, backgroundTasks.size());
	}

	@Test
	public void theDiscountIsOfferedOnceOnALaterDayAndThePurchaseUsesItsSku() {
		// One day of use is enough for the pack screen to show the discount offer at launch.
		LocalVariableSettings.setInt(com.bravomex.LocalVariable.DaysUsed, app, 1);
		ActivityController<PackActivity> pack = Robolectric.buildActivity(PackActivity.class).setup();
		idle();
		AlertDialog offer = latestAlert();
		assertEquals(app.getString(R.string.discountUpgradeSuggestTitle), title(offer));

		offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// The offer's purchase uses the discount SKU. It stays unpaid here because no PaidStore is
		// installed.
		assertEquals(UpgradeService.EXTENDED_DISCOUNT_SKU, lastPurchasedSku());
		assertFalse(UpgradeService.isExtended(app));

		pack.pause().resume();
		idle();
		assertSame(offer, latestAlert());
	}

	@Test
	public void theRatePromptComesAfterFiveLaunchesAndFiveDaysAndOpensTheMarket() {
		// The discount was offered already
		LocalVariableSettings.setLong(LocalVariable.DiscountExpires, app, UpgradeService.CODE_ENDED);
		// A launch count of 4 makes this launch the fifth, and the first launch is a minute more
		// than 5 days ago, so both thresholds are met.
		app.getSharedPreferences("apprater", 0).edit().putLong("launch_count", 4)
				.putLong("date_firstlaunch", System.currentTimeMillis() - 5 * DAY - 60000).commit();

		Robolectric.buildActivity(PackActivity.class).setup();
		idle();
		Dialog rate = ShadowDialog.getLatestDialog();
		// The review button is the second child of the dialog's root layout.
		Button writeReview = (Button) ((ViewGroup) ((ViewGroup) rate.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1);
		assertEquals(app.getString(R.string.Write_a_review), writeReview.getText().toString());
		writeReview.performClick();
		assertFalse(rate.isShowing());
		// The prompt opens the market page for the app's package.
		assertEquals("market://details?id=com.symelio.mypill", shadowOf(app).getNextStartedActivity().getDataString());
	}

	@Test
	public void trialAndExtendedFollowTheStoredExpiry() {
		assertFalse(UpgradeService.isInTrial(app));
		assertFalse(UpgradeService.isExtended(app));

		// A trial expiring one minute from now also counts as extended.
		LocalVariableSettings.setLong(LocalVariable.TrialExpires, app, System.currentTimeMillis() + 60000);
		assertTrue(UpgradeService.isInTrial(app));
		assertTrue(UpgradeService.isExtended(app));

		LocalVariableSettings.setLong(LocalVariable.DiscountExpires, app, UpgradeService.CODE_ENDED);
		// Once the expiry has passed, the next isExtended call records CODE_ENDED, sets
		// ShowTrialExpired and resets DiscountExpires from CODE_ENDED to CODE_NEVER_OFFERED.
		expireTrial();
		assertFalse(UpgradeService.isExtended(app));
		assertEquals(UpgradeService.CODE_ENDED, (long) LocalVariableSettings.getLong(LocalVariable.TrialExpires, app));
		assertTrue(LocalVariableSettings.getBoolean(LocalVariable.ShowTrialExpired, app));
		assertEquals(UpgradeService.CODE_NEVER_OFFERED, (long) LocalVariableSettings.getLong(LocalVariable.DiscountExpires, app));

		// Expiry is seen once
		LocalVariableSettings.setBoolean(LocalVariable.ShowTrialExpired, app, false);
		// With the expiry already marked CODE_ENDED, another check does not raise ShowTrialExpired
		// again.
		assertFalse(UpgradeService.isInTrial(app));
		assertFalse(LocalVariableSettings.getBoolean(LocalVariable.ShowTrialExpired, app));

		// FreeExtended grants extended without any trial.
		LocalVariableSettings.setBoolean(LocalVariable.FreeExtended, app, true);
		assertTrue(UpgradeService.isExtended(app));
		assertFalse(UpgradeService.isInTrial(app));
	}

	@Test
	public void theSkuIsTheDiscountOneOnlyWhileTheDiscountRuns() {
		Activity activity = Robolectric.buildActivity(UpgradeActivity.class).setup().get();

		// With the discount never offered, the purchase uses the regular SKU and leaves the marker
		// unchanged.
		UpgradeService.getInstance().purchaseExtended(activity);
		assertEquals(UpgradeService.EXTENDED_SKU, lastPurchasedSku());
		assertEquals(UpgradeService.CODE_NEVER_OFFERED, (long) LocalVariableSettings.getLong(LocalVariable.DiscountExpires, app));

		LocalVariableSettings.setLong(LocalVariable.DiscountExpires, app, System.currentTimeMillis() + 60000);
		UpgradeService.getInstance().purchaseExtended(activity);
		assertEquals(UpgradeService.EXTENDED_DISCOUNT_SKU, lastPurchasedSku());

		// A discount expiry in the past gives the regular SKU and is replaced by CODE_ENDED.
		LocalVariableSettings.setLong(LocalVariable.DiscountExpires, app, System.currentTimeMillis() - 60000);
		UpgradeService.getInstance().purchaseExtended(activity);
		assertEquals(UpgradeService.EXTENDED_SKU, lastPurchasedSku());
		assertEquals(UpgradeService.CODE_ENDED, (long) LocalVariableSettings.getLong(LocalVariable.DiscountExpires, app));
	}

	@Test
	public void theTrialButtonParsesTheTrialDays() {
		Activity activity = Robolectric.buildActivity(UpgradeActivity.class).setup().get();

		// An unparsable day count shows trialButtonNoDays, and the click still starts a trial of 4
		// days.
		LocalVariableSettings.setString(LocalVariable.TrialDays, app, "soon");
		Button tryButton = tryButton(activity);
		assertEquals(app.getString(R.string.trialButtonNoDays), tryButton.getText().toString());
		long before = System.currentTimeMillis();
		tryButton.performClick();
		long expires = LocalVariableSettings.getLong(LocalVariable.TrialExpires, app);
		assertTrue(expires >= before + 4 * DAY && expires <= System.currentTimeMillis() + 4 * DAY);

		// 30 days and more are shown but not scheduled
		LocalVariableSettings.setLong(LocalVariable.TrialExpires, app, -1);
		LocalVariableSettings.setString(LocalVariable.TrialDays, app, "30");
		tryButton = tryButton(activity);
		assertEquals("Try it free for 30 days", tryButton.getText().toString());
		tryButton.performClick();
		assertEquals(-1L, (long) LocalVariableSettings.getLong(LocalVariable.TrialExpires, app));

		// After a trial no new one starts
		LocalVariableSettings.setLong(LocalVariable.TrialExpires, app, UpgradeService.CODE_ENDED);
		tryButton = tryButton(activity);
		assertEquals(app.getString(R.string.try_button), tryButton.getText().toString());
		tryButton.performClick();
		assertEquals(UpgradeService.CODE_ENDED, (long) LocalVariableSettings.getLong(LocalVariable.TrialExpires, app));
		// Each of the three clicks closed its delegate, whether or not it stored a trial.
		assertEquals(3, closed);
	}

	/**
	 * Counts close calls across every delegate that tryButton creates. It starts at 0 in each test
	 * because JUnit makes a new instance per test.
	 */
	private int closed;

	/**
	 * Builds a new controller on each call, so the button text reflects the TrialDays and
	 * TrialExpires values stored at that moment.
	 */
	private Button tryButton(Activity activity) {
		UpgradeViewController.Delegate delegate = new UpgradeViewController.Delegate() {
			@Override
			public void close() {
				closed++;
			}
		};
		return (Button) new UpgradeViewController(activity, activity.getLayoutInflater(), null, delegate).rootView.findViewById(R.id.try_button);
	}

	@Test
	public void theRatePromptNeedsFiveLaunchesAndFiveDaysAndComesOnce() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		SharedPreferences prefs = app.getSharedPreferences("apprater", 0);

		// The first launch counts 1 and stamps the first-launch time without prompting.
		assertFalse(AppRater.onAppLaunched(activity));
		assertEquals(1, prefs.getLong("launch_count", 0));
		assertTrue(prefs.getLong("date_firstlaunch", 0) > 0);

		// A count of 4 becomes 5 but only 4 days have passed. Then a count of 3 becomes 4 at 6
		// days. Either threshold alone is not enough.
		prefs.edit().putLong("launch_count", 4).putLong("date_firstlaunch", System.currentTimeMillis() - 4 * DAY).commit();
		assertFalse(AppRater.onAppLaunched(activity));
		prefs.edit().putLong("launch_count", 3).putLong("date_firstlaunch", System.currentTimeMillis() - 6 * DAY).commit();
		assertFalse(AppRater.onAppLaunched(activity));
		assertNull(ShadowDialog.getLatestDialog());

		// The count becomes 5 at 6 days, so the prompt shows and dontshowagain is stored. The next
		// launch returns false and leaves the count at 5.
		assertTrue(AppRater.onAppLaunched(activity));
		assertTrue(prefs.getBoolean("dontshowagain", false));
		assertFalse(AppRater.onAppLaunched(activity));
		assertEquals(5, prefs.getLong("launch_count", 0));
	}
}
