package com.symelio.mypill.billing;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;

import com.symelio.commons.LocalVariableSettings;
import com.symelio.mypill.R;
import com.symelio.mypill.generic.PurchaseListener;
import com.symelio.mypill.logic.ServiceManager;
import com.symelio.mypill.settings.LocalVariable;
import com.symelio.mypill.settings.SettingsActivity;
import com.symelio.mypill.settings.SettingsAttribute;
import com.symelio.mypill.settings.SettingsProvider;
import com.symelio.mypill.upgrade.UpgradeActivity;
import com.symelio.mypill.utils.Utils;
import com.flurry.android.FlurryAgent;
import com.bravomex.Bravomex;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class UpgradeService
	{
		public static final String TEST_SKU = "android.test.purchased";
		public static final String EXTENDED_DISCOUNT_SKU = "com.symelio.mypill.extended2";
		public static final String EXTENDED_SKU = "com.symelio.mypill.extended";
		public static final long CODE_ENDED = 0;
		public static final long CODE_NEVER_OFFERED = -1;

		/**
		 * Share of the price reported as developer proceeds.
		 */
		private static final float DEVELOPER_PROCEEDS = 0.7f;
		private static final int RC_REQUEST = 10001;

		// The helper object
		private IabHelper mHelper;
		private Inventory skuInventory;
		private boolean isUpgraded;

		private List<PurchaseListener> registeredActivities;

		private static UpgradeService _instance = null;

		private UpgradeService(Context activity)
		{
			registeredActivities = new LinkedList<PurchaseListener>();
			isUpgraded = false;

			initiateIAB(activity);
		}

		public static synchronized void init(Context activity)
		{
			// Only the first call creates the instance; contexts passed later are ignored.
			if (_instance == null) _instance = new UpgradeService(activity);
		}

		/**
		 * Returns null until init has run, so isInTrial and isExtended must not be called before
		 * that.
		 */
		public static synchronized UpgradeService getInstance()
		{
			return _instance;
		}

		public static String getKey()
		{
			// Placeholder for the obfuscated in-app billing public key
			byte[] bytesKey = new byte[] { 0 };
			return Utils.getKey(bytesKey);
		}

		/**
		 * Initiates the in-app billing API
		 * 
		 * @param context
		 *            the context
		 */
		private void initiateIAB(final Context context)
		{
			Log.d(Utils.getLogTag(this), "Creating IAB helper.");
			mHelper = new IabHelper(context, getKey());

			// enable debug logging (for a production application, you should set this to false).
			mHelper.enableDebugLogging(false);

			// Start setup. This is asynchronous and the specified listener
			// will be called once setup completes.
			Log.d(Utils.getLogTag(this), "Starting setup.");
			mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener()
				{
					public void onIabSetupFinished(IabResult result)
					{
						Log.d(Utils.getLogTag(UpgradeService.class), "Setup finished.");

						// After a failed setup no inventory is queried, so skuInventory stays null
						// and purchases are not reported to Bravomex.
						if (!result.isSuccess())
						{
							// Oh noes, there was a problem.
							Log.w(Utils.getLogTag(UpgradeService.class), "Problem setting up in-app billing: " + result);
							return;
						}

						// IAB is fully set up. Now, let's get an inventory of stuff we own.
						Log.d(Utils.getLogTag(UpgradeService.class), "Setup successful. Querying inventory.");
						mHelper.queryInventoryAsync(new QueryInventoryHandler(context));
					}
				});
		}

		/**
		 * Reports a new purchase to Bravomex
		 * 
		 * @param info
		 *            the purchase info
		 */
		private void reportPurchaseToBravomex(Context context, Purchase info)
		{
			try
			{
				// Stays -1 when the SKU has no details or the amount does not parse, and the
				// proceeds sent are then -0.7.
				Float price = -1f;
				String currencyCode = "";
				String sku = info.getSku();

				// A test purchase is priced with the regular or discount SKU's details, while the
				// report below still passes the original SKU and the test flag.
				if (TEST_SKU.equals(sku)) sku = getInappSku(context, false);

				// Without a successful inventory query nothing is reported.
				if (skuInventory == null) return;

				SkuDetails skuDetails = skuInventory.getSkuDetails(sku);

				if (skuDetails != null)
				{
					try
					{
						// For example, 2,990,000 micros gives 2.99, reported with proceeds of 2.99
						// × 0.7 ≈ 2.093.
						price = Float.parseFloat(skuDetails.getAmountMicros()) * 0.000001f; // 1,000,000 micros = 1 unit in currency
					}
					catch (NumberFormatException nfe)
					{
						Log.e(Utils.getLogTag(this), "Unexpected error while converting price to a float", nfe);
					}

					currencyCode = skuDetails.getCurrencyCode();
				}

				Log.d(Utils.getLogTag(this), "Reporting purchase to Bravomex...");
				Bravomex.getInstance().reportPurchase(TEST_SKU.equals(info.mSku), info.mOrderId, currencyCode, price, price * DEVELOPER_PROCEEDS, info.getSku(), 1, -1);
			}
			catch (NumberFormatException nfe)
			{
				Log.e(Utils.getLogTag(this), "Unexpected error while reporting purchase to Bravomex", nfe);
			}
		}

		private void unlockExtended(Context context)
		{
			Log.d(Utils.getLogTag(this), "UNLOCKING EXTENDED FEATURES");

			// Set the extended flag in the local variables
			LocalVariableSettings.setBoolean(LocalVariable.Extended, context, true);

			// Make sure there are no trial limits
			LocalVariableSettings.setLong(LocalVariable.TrialExpires, context, CODE_ENDED);
			// Clears the feature keys that SettingsActivity treats as locked.
			SettingsActivity.LOCKED_FEATURES_KEYS.clear();

			// Restore backed-up data (if any)
			int numUpdated = context.getContentResolver().update(SettingsProvider.RESTORE_CONTENT_URI, null, null, null);

			// The pack config is reloaded only when the restore updated exactly one row.
			if (numUpdated == 1)
			{
				// Make sure the pack config is reloaded
				LocalVariableSettings.setBoolean(LocalVariable.PackConfigChangedFlag, context, true);
				ServiceManager.getInstance().updatePacksDisplayIfShown();
			}
		}

		/**
		 * Called when a purchase has been completed
		 * 
		 * @param isPremiumUpgrade
		 *            whether the upgrade took place successfully
		 */
		private void notifyPurchaseComplete(boolean isPremiumUpgrade)
		{
			try
			{
				Log.d(Utils.getLogTag(this), "Purchase completed, notifying " + registeredActivities.size() + " registered subscribers");

				// Call all registered activities so that they can update their premium features appropriately
				for (PurchaseListener purchaseListener : registeredActivities)
					purchaseListener.billingPurchaseCompleted(isPremiumUpgrade);

			}
			catch (Exception e)
			{
				Log.e(Utils.getLogTag(this), "Unexpected error notifying with purchase complete to activities", e);
			}
		}

		private String getInappSku(Context context, boolean showDebugPurchase)
		{
			String sku;

			if (showDebugPurchase)
			{
				sku = TEST_SKU;
			}
			else
			{
				long discountExpires = LocalVariableSettings.getLong(LocalVariable.DiscountExpires, context);

				if (discountExpires > 0)
				{
					// Once the discount has passed, DiscountExpires becomes CODE_ENDED (0), which
					// fails the > 0 test, so the discount SKU is never returned again.
					// CODE_NEVER_OFFERED (-1) also fails it and gives the regular SKU.
					if (discountExpires > System.currentTimeMillis()) return EXTENDED_DISCOUNT_SKU;

					// Discount has expired, reset the variable
					LocalVariableSettings.setLong(LocalVariable.DiscountExpires, context, CODE_ENDED);
				}

				sku = EXTENDED_SKU;
			}

			return sku;
		}

		private synchronized boolean _isExtended(Context context)
		{
			boolean boughtFull = LocalVariableSettings.getBoolean(LocalVariable.Extended, context);
			boolean freeFull = LocalVariableSettings.getBoolean(LocalVariable.FreeExtended, context);
			// isInTrial may write local variables when the trial has just expired.
			return boughtFull || freeFull || isInTrial(context);
		}

		private boolean _isInTrial(Context context)
		{
			boolean isInTrial = false;
			long trialExpires = LocalVariableSettings.getLong(LocalVariable.TrialExpires, context);

			// A value of 0 (CODE_ENDED) or below means no trial. An expired trial is reset to 0,
			// so setTrialExpired runs only once per trial.
			if (trialExpires > 0)
			{
				if (trialExpires > System.currentTimeMillis()) isInTrial = true;
				else setTrialExpired(context);
			}

			return isInTrial;
		}

		private synchronized void setTrialExpired(Context context)
		{
			Log.d(Utils.getLogTag(UpgradeService.class), "Trial expired!");

			// Reset local variables
			LocalVariableSettings.setLong(LocalVariable.TrialExpires, context, CODE_ENDED);
			LocalVariableSettings.setBoolean(LocalVariable.ShowTrialExpired, context, true);

			// Enable receiving a discount and set the flag to true so that only happens once
			LocalVariableSettings.setLong(LocalVariable.DiscountExpires, context, CODE_NEVER_OFFERED);
		}

		private static void resetPaidFeatures(Context context)
		{
			// Reset paid features and save the preference row in the database
			SettingsAttribute.ActiveDays.delete(context);
			SettingsAttribute.BreakDays.delete(context);
			SettingsAttribute.HasPlacebo.delete(context);
			SettingsAttribute.Password.delete(context);
			SettingsAttribute.ReminderMessage.delete(context);
			SettingsAttribute.SnoozeEnabled.setBoolean(context, false);

			// Flag the change in local variables, so that ServiceManager knows when it should reload the configuration
			LocalVariableSettings.setBoolean(LocalVariable.PackConfigChangedFlag, context, true);
		}

		public void showUpgradeView(Context context)
		{
			Intent intent = new Intent(context, UpgradeActivity.class);
			context.startActivity(intent);
		}

		public boolean showDiscountOffer(final Activity act)
		{
			final long discountExpires = LocalVariableSettings.getLong(LocalVariable.DiscountExpires, act);

			// Offer only if never offered before and the upgrade was not purchased
			boolean offerDiscount = discountExpires == CODE_NEVER_OFFERED && !(isExtended(act) && !isInTrial(act));

			if (offerDiscount)
			{
				Log.d(Utils.getLogTag(this), "Offering discount!");

				// Discount is for 30 minutes only
				long expires = System.currentTimeMillis() + 1800000;

				// Save the discount settings
				LocalVariableSettings.setLong(LocalVariable.DiscountExpires, act, expires);

				// Prompt for discount-upgrade
				String msg = act.getString(R.string.discountUpgradeSuggest, 40);

				new AlertDialog.Builder(act).setTitle(R.string.discountUpgradeSuggestTitle).setMessage(msg).setPositiveButton(R.string.Upgrade, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							purchaseExtended(act);
						}
					}).setNegativeButton(R.string.Later, null).show();
			}

			return offerDiscount;
		}

		public boolean showTrialEnded(final Activity act)
		{
			// Back up the current settings before resetting the paid features
			act.getContentResolver().update(SettingsProvider.BACKUP_CONTENT_URI, null, null, null);

			resetPaidFeatures(act);

			new AlertDialog.Builder(act).setTitle(R.string.Trial_ended).setMessage(R.string.trialEndedAlertBody).setPositiveButton(R.string.Upgrade, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						purchaseExtended(act);
					}
				}).setNegativeButton(R.string.Later, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						// Start 20 min timer now for the user to access the purchase discount
						ServiceManager.getInstance().startDiscountTimer(act, 20);

						// Show the user an alert describing what happened with his settings
						Utils.showOkAlert(act, R.string.trialSettingsResetTitle, R.string.trialSettingsResetBody, null);
					}
				}).show();

			// Always returns true.
			return true;
		}

		public boolean hasOfferedDiscount(Context context)
		{
			return LocalVariableSettings.getLong(LocalVariable.DiscountExpires, context).longValue() != CODE_NEVER_OFFERED;
		}

		public void purchaseExtended(Activity activity)
		{
			FlurryAgent.logEvent("Inapp-Request");
			String sku = getInappSku(activity, false);

			Log.d(Utils.getLogTag(this), "Starting purchase process for " + sku);
			// The host activity has to forward its results to onActivityResult so the helper,
			// which was given RC_REQUEST here, can finish the flow.
			mHelper.launchPurchaseFlow(activity, sku, RC_REQUEST, new IabHelperHandler(activity));
		}

		/**
		 * Handles the activity result
		 */
		public boolean onActivityResult(int requestCode, int resultCode, Intent data)
		{
			Log.i(Utils.getLogTag(this), "onActivityResult: " + requestCode + "," + resultCode + "," + data);

			// Pass on the activity result to the helper for handling
			return mHelper.handleActivityResult(requestCode, resultCode, data);
		}

		/**
		 * Register an activity to receive callback from the purchase complete event
		 */
		public synchronized void registerPurchaseListener(PurchaseListener listener)
		{
			registeredActivities.add(listener);
		}

		/**
		 * Unregister an activity to receive callback from the purchase complete event
		 */
		public synchronized void unregisterPurchaseListener(PurchaseListener listener)
		{
			registeredActivities.remove(listener);
		}

		public static boolean isInTrial(Context context)
		{
			return getInstance()._isInTrial(context);
		}

		public static boolean isExtended(Context context)
		{
			return getInstance()._isExtended(context);
		}

		private class QueryInventoryHandler implements IabHelper.QueryInventoryFinishedListener
		{

			private Context context;

			private QueryInventoryHandler(Context context)
			{
				this.context = context;
			}

			/**
			 * Callback that gets successful inventory query data
			 */
			public void onQueryInventoryFinished(IabResult result, Inventory inventory)
			{

				Log.v(Utils.getLogTag(UpgradeService.class), "Query inventory finished.");

				// Is it a failure?
				if (result.isFailure()) Log.e(Utils.getLogTag(UpgradeService.class), "Failed to query inventory: " + result);
				else
				{
					skuInventory = inventory;
					// Only the regular and discount SKUs count as the upgrade; a TEST_SKU purchase
					// leaves isUpgraded false here.
					isUpgraded = inventory.hasPurchase(EXTENDED_SKU) || inventory.hasPurchase(EXTENDED_DISCOUNT_SKU);
					Log.d(Utils.getLogTag(UpgradeService.class), "Upgrade purchased: " + isUpgraded);

					// Unlock extended if the inventory contains the regular premium upgrade item
					if (isUpgraded && !isExtended(context)) unlockExtended(context);

					notifyPurchaseComplete(isUpgraded);
				}
			}
		}

		private class IabHelperHandler implements IabHelper.OnIabPurchaseFinishedListener
		{
			private Context context;

			private IabHelperHandler(Context context)
			{
				this.context = context;
			}

			/**
			 * Callback for when a purchase is finished
			 */
			public void onIabPurchaseFinished(IabResult result, Purchase info)
			{

				Log.d(Utils.getLogTag(this), "Purchase finished: " + result + ", info: " + info);

				// Flurry logging
				if (result.getResponse() == 7)
				{
					// Item already owned: the user might have quit the activity, but has a purchase!
					// Query the inventory so the owned purchase is loaded and verified before unlocking
					mHelper.queryInventoryAsync(new QueryInventoryHandler(context));
					// Returning here skips the notification below; the inventory handler notifies
					// the listeners once the query finishes.
					return;
				}
				else if (result.getResponse() == -1005)
				{
					// Purchase canceled by the user
					Map<String, String> m = new HashMap<String, String>();
					m.put("result", result.getMessage());
					FlurryAgent.logEvent("Inapp-Canceled", m);

				}
				else if (result.isFailure())
				{
					Log.e(Utils.getLogTag(UpgradeService.class), "Error purchasing: " + result);

					Map<String, String> m = new HashMap<String, String>();
					m.put("result", result.getMessage());
					FlurryAgent.logEvent("Inapp-Failed", m);
				}
				else
				{
					Log.d(Utils.getLogTag(UpgradeService.class), "Purchase successful.");
					if (info != null)
					{
						isUpgraded = info.getSku().equals(EXTENDED_SKU) || info.getSku().equals(EXTENDED_DISCOUNT_SKU);
						// Reported before the unlock below, and only when the purchase info is
						// present.
						reportPurchaseToBravomex(context, info);
					}
				}

				// isUpgraded is a field, so after a canceled or failed flow it still holds the
				// value from the last inventory query or purchase; an earlier upgrade then
				// triggers the unlock and the completion event again.
				if (isUpgraded)
				{
					// Upgraded successfully! Congratulate the user
					Log.d(Utils.getLogTag(UpgradeService.class), "Purchase is premium upgrade. Congratulating user.");
					FlurryAgent.logEvent("Inapp-Completed");

					// Unlock extended features
					unlockExtended(context);
				}

				notifyPurchaseComplete(isUpgraded);
			}
		}
	}
