/*
 * Sets up the app's analytics, tracking, settings, database and billing services once per process,
 * and on each activity resume decides which single prompt, if any, to show. One shared instance
 * holds currentActivity and currentContext, which are overwritten by later calls; the Bravomex
 * delegate callbacks and the delayed discount runnable read these fields when they run, not when
 * they are set up. initServices is expected before activityResumed, because it creates the
 * Bravomex instance that resume and the delegate use. On resume, trial-ended, discount and
 * rate-app are tried in that order, and each later one runs only when the earlier one returned
 * false.
 */
package com.symelio.mypill.logic;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.webkit.WebView;
import android.widget.Toast;

import com.appsee.Appsee;
import com.symelio.commons.LocalVariableSettings;
import com.symelio.commons.app.login.LoginManager;
import com.symelio.mypill.MainActivity;
import com.symelio.mypill.R;
import com.symelio.mypill.billing.UpgradeService;
import com.symelio.mypill.dao.ThemeColor;
import com.symelio.mypill.database.HistoryHelper;
import com.symelio.mypill.login.LoginActivity;
import com.symelio.mypill.pack.PackActivity;
import com.symelio.mypill.settings.LocalVariable;
import com.symelio.mypill.settings.SettingsAttribute;
import com.symelio.mypill.utils.AppRater;
import com.symelio.mypill.utils.OldPrefs;
import com.symelio.mypill.utils.PRNGFixes;
import com.symelio.mypill.utils.Utils;
import com.symelio.mypill.wizard.rows.WizardRowNumberPicker;
import com.facebook.Session;
import com.facebook.SessionState;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.mobileapptracker.MobileAppTracker;
import com.bravomex.Bravomex;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ServiceManager {

	/**
	 * The activity resumed last. The delayed discount runnable, runOnMainThread's guard and
	 * updatePacksDisplayIfShown all read it. Nothing in this class clears it.
	 */
	private Activity currentActivity;
	/**
	 * Set by initServices and by activityResumed, whichever ran last. Every BravomexDelegate
	 * callback uses it as its context.
	 */
	private Context currentContext;

	/**
	 * Compared with the Bravomex days-used count: recording starts only while that count is below
	 * 7, that is on days 0 through 6.
	 */
	private static final int APPSEE_DAYS_TO_RECORD = 7; // 7 days for each user

	/**
	 * Makes initServices' one-time setup run once per process.
	 */
	private boolean servicesInitialized = false;
	/**
	 * Lets activityResumed open the Facebook session only once per process.
	 */
	private boolean activityInitialized = false;

	/**
	 * Rebuilt on each resume on the resumed activity's main looper. It is null until the first
	 * resume, and until then runOnMainThread drops any work.
	 */
	private Handler mainHandler = null;

	private static ServiceManager _instance = null;

	private ServiceManager() {
	}

	/**
	 * Synchronized so two threads calling at the same time cannot each create their own instance.
	 */
	public static synchronized ServiceManager getInstance() {
		if (_instance == null) {
			_instance = new ServiceManager();
		}
		return _instance;
	}

	/**
	 * Stores the context on every call, but does the service setup only on the first. The trial
	 * check at the end runs on every call.
	 */
	public void initServices(Context c) {
		// Init local context, for use during the session
		currentContext = c;

		if (!servicesInitialized) {
			Log.d(Utils.getLogTag(this), "Initiating services...");
			
			// Init services
			servicesInitialized = true;

			// Applied before the other services start.
			PRNGFixes.apply();

			Utils.init(c);
			initFlurry(c);
			// Bravomex must be created before mobile app tracking and settings, because both read
			// its UDID.
			initBravomex(c);
			initMobileAppTracking(c);
			initSettings(c);
			initDatabase(c);

			UpgradeService.init(c);
		}
		
		// Runs even on repeat calls that skip setup; its boolean result is not used here.
		UpgradeService.isInTrial(c);
	}

	/**
	 * Rebinds the handler, current activity and context on every resume; Facebook starts only for
	 * the first activity resumed.
	 */
	public void activityResumed(Activity activity) {
		// Both fields point at the same activity, so delegate callbacks and delayed work act on
		// the screen now in front.
		currentActivity = activity;
		currentContext = activity;
		
		// Init main handler
		mainHandler = new Handler(currentActivity.getMainLooper());
		
		// Init activity services
		if (!activityInitialized) {
			Log.d(Utils.getLogTag(this), "Initiating activity services...");
			
			activityInitialized = true;

			// Runs only on the first resume in the process; later resumes reuse whatever session
			// exists.
			initFacebookActiveSession(activity);
		}

		// Init Bravomex session
		Bravomex.getInstance().activityResumed(activity);

		// First, show trial ended if needed
		if (!showTrialEndedIfNeeded(activity)) {
			// Then check if application discount needs to be offered
			if (!offerDiscountIfNeeded(activity)) {
				// Then offer to rate the app
				showRateAppIfNeeded(activity);
			}
		}
	}

	/**
	 * Passes results unchanged to UpgradeService, the only consumer here.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		UpgradeService.getInstance().onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Migrates first, so the first-run check and the defaults see migrated values. Any exception
	 * is logged and skips the rest of the block, including the LastRunTime update.
	 */
	private void initSettings(Context c) {
		try {
			// First migrate old setup (share pref) to Settings Provider (if needed)
			migrateOldPrefsToSettingsProvider(c);

			// Check for first time running the app
			if (LocalVariableSettings.checkFlag(LocalVariable.FirstRunFlag, c)) {
				// Setup defaults
				SettingsAttribute.ReminderMessage.setString(c, c.getResources().getString(R.string.Takeapill));
				SettingsAttribute.PackFirstDay.setLong(c, System.currentTimeMillis());
				SettingsAttribute.PillPackTheme.setInt(c, 4);
				String alarmUrl = Utils.getDefaultAlarmSoundUri().toString();
				SettingsAttribute.AlarmSoundUrl.setString(c, alarmUrl);
				SettingsAttribute.AlarmSoundTitle.setString(c, Utils.getAlarmSoundName(c, alarmUrl));
				SettingsAttribute.AlarmSoundIgnoreSilent.setBoolean(c, true);
				SettingsAttribute.PackPages.setInt(c, 3);

				// Clearing the smaller fields gives exactly 10:00:00.000 on the calendar's current
				// day.
				Calendar cal = TimeLogic.getCalendar();
				cal.set(Calendar.HOUR_OF_DAY, 10);
				cal.set(Calendar.MINUTE, 0);
				cal.set(Calendar.SECOND, 0);
				cal.set(Calendar.MILLISECOND, 0);

				SettingsAttribute.ReminderTime.setLong(c, cal.getTimeInMillis());

				LocalVariableSettings.setBoolean(LocalVariable.StopAlarmSoundFlag, c, false);
				LocalVariableSettings.setBoolean(LocalVariable.FreeExtended, c, false);
				LocalVariableSettings.setBoolean(LocalVariable.FirstWizardCompleted, c, false);
			}

			// Runs on every first init of the process, after the first-run defaults, not only on
			// first run.
			ThemeColor.init(c);

			// Get width of seekbar thumb
			WizardRowNumberPicker.thumbRadiusPixels = c.getResources().getDimensionPixelSize(R.dimen.seekbar_thumb_radius);

			// Configure Update History
			Set<String> updateHistory = LocalVariableSettings.getStringSet(com.bravomex.LocalVariable.UpdateHistory, c);
			// Stored as the set's toString text, which for a typical set with two entries looks
			// like "[a, b]".
			SettingsAttribute.UpdateHistory.setString(c, updateHistory.toString());

			// Reads the UDID from the Bravomex instance that initServices creates before calling
			// this method.
			SettingsAttribute.BravomexUDID.setString(c, Bravomex.getInstance().getPlatform().getBravomexUDID());
			
			// Update last time app run
			LocalVariableSettings.setLong(LocalVariable.LastRunTime, c, System.currentTimeMillis());
		} catch (Exception e) {
			Log.e(Utils.getLogTag(this), "Unexpected error while initializing myPill settings", e);
		}
	}

	/**
	 * Ends the Flurry session that initFlurry started.
	 */
	public void appWillBecomeInactive(Context c) {
		FlurryAgent.onEndSession(c);
	}

	/**
	 * Creating the helper and looking up id -1 opens the database at startup. The result is
	 * ignored and failures are only logged.
	 */
	private void initDatabase(Context c) {
		try {
			// Touch the database once at startup
			HistoryHelper h = new HistoryHelper(c);
			h.getEvent(-1);
		} catch (Exception e) {
			Log.e(Utils.getLogTag(this), "Unexpected error", e);
		}
	}

	/**
	 * The two flag checks are independent. The first migrates old preferences. The second sets
	 * MigrationNotifyRequiredFlag when OldPrefs reports a migration took place.
	 */
	private void migrateOldPrefsToSettingsProvider(Context c) {
		try {
			if (LocalVariableSettings.checkFlag(LocalVariable.MigrationRequiredFlag, c)) {
				Log.d(Utils.getLogTag(this), "Migrating old Prefs to new Settings format");
				OldPrefs.migrateToContentProvider(c);
			}
			if (LocalVariableSettings.checkFlag(LocalVariable.MigrationNotifyCheckRequiredFlag, c)) {
				Log.d(Utils.getLogTag(this), "Checking if was migrated");
				if (OldPrefs.wasMigrated(c)) {
					LocalVariableSettings.setBoolean(LocalVariable.MigrationNotifyRequiredFlag, c, true);
				}
			}
		} catch (Exception e) {
			Log.e(Utils.getLogTag(this), "Unexpected error", e);
		}
	}

	/**
	 * Crash capture is enabled before the session starts. Failures are logged and do not stop the
	 * other services.
	 */
	private void initFlurry(Context c) {
		try {
			FlurryAgent.setCaptureUncaughtExceptions(true);
			FlurryAgent.onStartSession(c, "YOUR_FLURRY_API_KEY");
			Log.d(Utils.getLogTag(this), "Flurry analytics successfully initialized.");
		} catch (Exception e) {
			Log.e(Utils.getLogTag(this), "Exception while initiating flurry analytics", e);
		}
	}

	/**
	 * The delegate given here receives all Bravomex callbacks for the rest of the process.
	 */
	private void initBravomex(Context c) {
		try {
			Bravomex.create(c, "YOUR_BRAVOMEX_APP_KEY", new BravomexDelegate(), R.string.class);
		} catch (Exception e) {
			Log.e(Utils.getLogTag(this), "Exception while initiating Bravomex", e);
		}
	}

	/**
	 * The SDK is set up on the calling thread. The advertising-id lookup runs on a new thread,
	 * because AdvertisingIdClient.getAdvertisingIdInfo blocks and Google Play services does not
	 * allow it on the main thread.
	 */
	private void initMobileAppTracking(final Context c) {
		try {
			// MobileAppTracker: Initialize the SDK
			MobileAppTracker.init(c, "YOUR_MAT_ADVERTISER_ID", "YOUR_MAT_CONVERSION_KEY");
			
			// PLEASE NOTE: This method should be called AFTER the initialization code above.
			final MobileAppTracker mobileAppTracker = MobileAppTracker.getInstance();

			// The UDID is read before the thread starts.
			final String udid = Bravomex.getInstance().getPlatform().getBravomexUDID();

			// MobileAppTracker: Collect user data for improved tracking
			new Thread(new Runnable() {
				public void run() {
					try {
						// If the lookup fails with any of the four caught exceptions, only the
						// Android ID is set; user ID, debug mode and duplicate handling are left
						// unset. Any other runtime exception ends the thread before measureSession
						// runs.
						AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(c.getApplicationContext());
						mobileAppTracker.setUserId(udid);
						mobileAppTracker.setGoogleAdvertisingId(adInfo.getId(), adInfo.isLimitAdTrackingEnabled());
						mobileAppTracker.setAndroidId(Settings.Secure.getString(c.getContentResolver(), Settings.Secure.ANDROID_ID));
						
						// Use the following method ONLY for debugging / testing with integrating the SDK.
						// Do not submit or distribute the app to the marketplace with this method used.
						mobileAppTracker.setDebugMode(false);
						
						// Use the following method ONLY if you know that you need to de-duplicate installs or conversions.
						mobileAppTracker.setAllowDuplicates(false);

					} catch (IOException e) {
						mobileAppTracker.setAndroidId(Settings.Secure.getString(c.getContentResolver(), Settings.Secure.ANDROID_ID));
					} catch (GooglePlayServicesNotAvailableException e) {
						mobileAppTracker.setAndroidId(Settings.Secure.getString(c.getContentResolver(), Settings.Secure.ANDROID_ID));

					} catch (GooglePlayServicesRepairableException e) {
						mobileAppTracker.setAndroidId(Settings.Secure.getString(c.getContentResolver(), Settings.Secure.ANDROID_ID));
					} catch (NullPointerException e) {
						mobileAppTracker.setAndroidId(Settings.Secure.getString(c.getContentResolver(), Settings.Secure.ANDROID_ID));
					}

					// Referral sources are read only when the context is an Activity; initServices
					// may get a non-activity context.
					if (c instanceof Activity) {
						mobileAppTracker.setReferralSources((Activity) c);
					}
					
					// MobileAppTracker: Measure a session
					mobileAppTracker.measureSession();
					
					Log.v(Utils.getLogTag(ServiceManager.class), "MAT analytics successfully initialized");
				}
			}).start();
			
		} catch (Exception e) {
			Log.e(Utils.getLogTag(this), "Exception while initiating mobile app tracking", e);
		}
	}

	/**
	 * allowLoginUI is false, so this reopens a cached session without showing a login screen. The
	 * status callback does nothing.
	 */
	private void initFacebookActiveSession(Activity a) {
		try {
			Session.openActiveSession(a, null, false, new Session.StatusCallback() {
				// callback when session changes state
				@Override
				public void call(Session session, SessionState state, Exception exception) {
				}
			});
		} catch (Exception e) {
			Log.e(Utils.getLogTag(this), "Unexpected error", e);
		}
	}

	/**
	 * Logs, for each signing certificate, the Base64 of its SHA-1 digest ("SHA" in MessageDigest),
	 * which is the key-hash form Facebook's SDK uses.
	 */
	private void printHashKey(Context pContext) {
		// Add code to print out the key hash
		try {
			PackageInfo info = pContext.getPackageManager().getPackageInfo(pContext.getPackageName(), PackageManager.GET_SIGNATURES);
			for (Signature signature : info.signatures) {
				MessageDigest md = MessageDigest.getInstance("SHA");
				md.update(signature.toByteArray());
				Log.d(Utils.getLogTag(this), "HASH:" + Base64.encodeToString(md.digest(), Base64.DEFAULT));
			}
		} catch (Exception e) {
			Log.e(Utils.getLogTag(this), "Error calculating hash key", e);
		}
	}

	/**
	 * Starts Appsee only on PackActivity and only during the first APPSEE_DAYS_TO_RECORD days.
	 * Failures are logged.
	 */
	private void startAppseeIfNeeded(Activity a) {
		if (a instanceof PackActivity) {
			try {
				// If we're in first days of use, start recording through Appsee
				if (Bravomex.getInstance().getDaysUsed(a) < APPSEE_DAYS_TO_RECORD) {
					Appsee.start("YOUR_APPSEE_API_KEY");
					Appsee.setUserId(Bravomex.getInstance().getPlatform().getBravomexUDID());
					Appsee.setDebugToLogcat(false);
				}
			} catch (Exception e) {
				Log.e(Utils.getLogTag(this), "Unexpected error", e);
			}
		}
	}

	/**
	 * Offers the discount only to users who are not extended, were not offered it before, and have
	 * used the app at least one day. On day 0 it returns false, so the rate-app check still runs.
	 */
	private boolean offerDiscountIfNeeded(Activity activity) {
		boolean result = false;
		if (activity != null && !UpgradeService.isExtended(activity) && !UpgradeService.getInstance().hasOfferedDiscount(activity)) {
			int daysUsed = Bravomex.getInstance().getDaysUsed(activity);
			if (daysUsed > 0) {
				result = UpgradeService.getInstance().showDiscountOffer(activity);
			}
		}
		return result;
	}

	/**
	 * Skips MainActivity. The flag is cleared before the dialog, so the trial-ended screen is
	 * tried only once, even if showTrialEnded returns false.
	 */
	public boolean showTrialEndedIfNeeded(Activity activity) {
		boolean result = false;
		if (activity != null && !(activity instanceof MainActivity)) {
			boolean showTrialExpired = LocalVariableSettings.getBoolean(LocalVariable.ShowTrialExpired, activity);
			if (showTrialExpired) {
				LocalVariableSettings.setBoolean(LocalVariable.ShowTrialExpired, activity, false);

				result = UpgradeService.getInstance().showTrialEnded(activity);
			}
		}
		return result;
	}
	
	/**
	 * Only PackActivity with RateAppEnabled reaches AppRater, which decides whether a dialog is
	 * shown.
	 */
	private boolean showRateAppIfNeeded(Activity activity) {
		boolean result = false;
		// Check if there's any rate app dialog needed
		if (activity != null && activity instanceof PackActivity && LocalVariableSettings.getBoolean(LocalVariable.RateAppEnabled, activity)) {
			result = AppRater.onAppLaunched(activity);
		}
		return result;
	}

	/**
	 * Redraws only when the screen resumed last is a PackActivity.
	 */
	public void updatePacksDisplayIfShown() {
		if (currentActivity != null && currentActivity instanceof PackActivity) {
			Log.d(Utils.getLogTag(this), "Requesting another redraw of pack views");
			((PackActivity) currentActivity).updatePacksDisplayIfNeeded();
		}
	}
	
	/**
	 * hasOfferedDiscount is checked only when scheduling. When the timer fires, the offer goes to
	 * currentActivity, not to the activity passed in; after a 30-second delay it shows on
	 * whichever screen resumed last.
	 */
	public void startDiscountTimer(Activity activity, int seconds) {
		if (activity != null && !UpgradeService.getInstance().hasOfferedDiscount(activity)) {
			Log.d(Utils.getLogTag(this), "Starting discount timer, " + seconds + " seconds");
			runOnMainThread(new Runnable() {
				@Override
				public void run() {
					UpgradeService.getInstance().showDiscountOffer(currentActivity);
				}
			}, seconds);
		}		
	}

	/**
	 * new Handler() uses the calling thread's looper, so the caller must be on a looper thread.
	 * The delay is in seconds, so 5 becomes 5000 ms. When the delay ends, the work is posted again
	 * through mainHandler.
	 */
	private void runOnMainThread(final Runnable r, int delay) {
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				runOnMainThread(r);
			}
		}, delay * 1000);
	}

	/**
	 * Work is dropped without notice if no activity has resumed yet.
	 */
	private void runOnMainThread(final Runnable r) {
		if (mainHandler == null || currentActivity == null) {
			return;
		}
		try {
			mainHandler.post(r);
		} catch (Exception e) {
			Log.e(Utils.getLogTag(this), "Unexpected error while running code on main thread", e);
		}
	}

	/**
	 * Callbacks use the context of the screen resumed last (or given to initServices since).
	 */
	private class BravomexDelegate implements Bravomex.Delegate {

		@Override
		public void onBravomexOpenWebpage(String url) {
			// Opens the URL with whichever app handles ACTION_VIEW for it.
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(url));
			currentContext.startActivity(intent);
		}

		@Override
		public void onBravomexUpgrade(Map<String, Object> parameters) {
			// Requires a resumed activity. The upgrade view is then opened with currentContext.
			if (currentActivity != null) {
				UpgradeService.getInstance().showUpgradeView(currentContext);
			} else {
				Log.d(Utils.getLogTag(this), "No current activity set, can't purchase upgrade.");
			}
		}

		@Override
		public void onBravomexSetConfig(Map<String, Object> config) {
			
			// The "tt" value is stored as the string it arrives as.
			String trialTime = (String) config.get("tt");
			if (trialTime != null) {
				LocalVariableSettings.setString(LocalVariable.TrialDays, currentContext, trialTime);
			}

			String freeExtended = (String) config.get("fe");
			// FreeExtended is set only for users who have not yet finished the first wizard, so
			// users past the wizard keep their current state.
			if (freeExtended != null && "811421".equals(freeExtended)) {
				boolean firstWizard = LocalVariableSettings.getBoolean(LocalVariable.FirstWizardCompleted, currentContext);
				if (!firstWizard) {
					LocalVariableSettings.setBoolean(LocalVariable.FreeExtended, currentContext, true);
				}
			}
		}
		
		@Override
		public void onBravomexSetReviews(List<Map<String, Object>> reviews) {
			// Store as json file
			com.symelio.commons.app.Utils.saveObjectToJsonFile(currentContext, "randomreviews.json", reviews);
		}

		@Override
		public void onBravomexOnLogin() {
			LoginManager.getApi().login(currentContext, LoginActivity.class);
		}

		@Override
		public void onBravomexOnLogout() {
			// After logging out, the stored user id and username are set to empty strings.
			LoginManager.getApi().logout(currentContext);
			
			// Clear stored user details
			LocalVariableSettings.setString(LocalVariable.GeetokUserId, currentContext, "");
			LocalVariableSettings.setString(LocalVariable.GeetokUsername, currentContext, "");			
		}

		@Override
		public boolean isLoggedIn() {
			return LoginManager.getApi().isLoggedIn(currentContext);
		}

		@Override
		public void onBravomexReviewApp() {
			AppRater.rateNow(currentContext);
		}

		@Override
		public void onBravomexShowText(int titleId, int textId) {
			try {
				// Just show dialog
				AlertDialog.Builder builder = new AlertDialog.Builder(currentContext);
				builder.setTitle(titleId);
				builder.setPositiveButton(R.string.OK, null);

				// Text containing "<html>" is shown in a WebView with a null base URL; any other
				// text becomes the plain dialog message.
				String text = currentContext.getString(textId);
				if (text.contains("<html>")) {
					WebView webview = new WebView(currentContext);
					builder.setView(webview);
					webview.loadDataWithBaseURL(null, text, "text/html", "UTF-8", null);
				} else {
					builder.setMessage(text);
				}
				
				builder.show();
			} catch (Exception e) {
				Log.e(Utils.getLogTag(this), "Unexpected error", e);
			}
		}
		
		@Override
		public Map<String, String> getBravomexAppAttribute() {
			// Every flag is sent as "1" or "0". extended is "1" only when extended and not in
			// trial, so a trial user reports extended=0 and trial=1.
			Map<String, String> attr = new HashMap<String, String>();
			attr.put("rateAppEnabled", LocalVariableSettings.getBoolean(LocalVariable.RateAppEnabled, currentContext) ? "1" : "0");
			attr.put("extended", (UpgradeService.isExtended(currentContext) && !UpgradeService.isInTrial(currentContext)) ? "1" : "0");
			attr.put("trial", UpgradeService.isInTrial(currentContext) ? "1" : "0");
			return attr;
		}
		
		@Override
		public void onBravomexSendEmail(String subject, String body, String email, String attachment, boolean zipAttachment) {
			// Log login before sending
			String ll = TextUtils.join(",,,", LoginManager.getApi().getLoginLog());
			SettingsAttribute.LoginLog.setString(currentContext, ll);
			
			// Open email for editing
			Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
			emailIntent.setType("message/rfc822");
			// Set recipient
			emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { email });
			// Set subject
			emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
			// Add body
			emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, body);

			// Handle attachment
			if (attachment != null && attachment.length() > 0) {
				try {
					// Create sharable uri
					InputStream zipStream = currentContext.openFileInput(attachment);
					File emailAttachment = Utils.prepareAttachment(zipStream, "analysis-2", zipAttachment);
					Uri uri = Uri.fromFile(emailAttachment);

					emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, uri);
					Log.d(Utils.getLogTag(this), "Attaching file " + attachment + " of size " + emailAttachment.length());
				} catch (Exception e) {
					Log.e(Utils.getLogTag(this), "Failed attaching attachment " + attachment, e);
				}
			}

			// Opens a chooser. If no email app is installed, a short toast is shown instead.
			try {
				currentContext.startActivity(Intent.createChooser(emailIntent, currentContext.getResources().getString(R.string.SendEmail)));
			} catch (ActivityNotFoundException ex) {
				Toast.makeText(currentContext, R.string.no_email_client, Toast.LENGTH_SHORT).show();
			}
		}
	}

}
