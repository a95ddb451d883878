// Stand-in for the in-app billing helper (IabHelper), the client of a store's in-app billing
// service that cannot be had here. It answers UNPAID: setup succeeds, the inventory owns nothing
// and a purchase flow fails with "billing unavailable", so no purchase ever completes. Listeners
// are called later on the main thread, as the real helper does.
package com.symelio.mypill.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

public class IabHelper
	{
		static final int BILLING_RESPONSE_RESULT_OK = 0;
		static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

		private final Handler mHandler = new Handler(Looper.getMainLooper());
		// What this device's store account owns: nothing
		private final Inventory mInventory = new Inventory();

		public IabHelper(Context context, String base64PublicKey)
		{
		}

		/**
		 * The stand-in has nothing to log.
		 */
		public void enableDebugLogging(boolean enable)
		{
		}

		public void startSetup(final OnIabSetupFinishedListener listener)
		{
			deliver(new Runnable()
				{
					public void run()
					{
						listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
					}
				});
		}

		public void queryInventoryAsync(final QueryInventoryFinishedListener listener)
		{
			deliver(new Runnable()
				{
					public void run()
					{
						listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), mInventory);
					}
				});
		}

		public void launchPurchaseFlow(Activity act, final String sku, int requestCode, final OnIabPurchaseFinishedListener listener)
		{
			final IabResult result = new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing unavailable");
			deliver(new Runnable()
				{
					public void run()
					{
						listener.onIabPurchaseFinished(result, null);
					}
				});
		}

		/**
		 * No purchase screen is ever started, so no activity result belongs to the helper.
		 */
		public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
		{
			return false;
		}

		void deliver(Runnable callback)
		{
			mHandler.post(callback);
		}

		public interface OnIabSetupFinishedListener
			{
				void onIabSetupFinished(IabResult result);
			}

		public interface QueryInventoryFinishedListener
			{
				void onQueryInventoryFinished(IabResult result, Inventory inv);
			}

		public interface OnIabPurchaseFinishedListener
			{
				void onIabPurchaseFinished(IabResult result, Purchase info);
			}
	}
