package com.symelio.mypill.billing;

import android.app.Activity;

import java.lang.reflect.Field;
import java.util.UUID;

/**
 * Test code only: a store that answers paid. It takes the place of the billing stand-in in the
 * running UpgradeService, so that a purchase flow completes with a purchase of the asked SKU.
 */
public final class PaidStore extends IabHelper {

	private PaidStore() {
		super(null, null);
	}

	public static void install() throws Exception {
		Field helper = UpgradeService.class.getDeclaredField("mHelper");
		helper.setAccessible(true);
		helper.set(UpgradeService.getInstance(), new PaidStore());
	}

	@Override
	public void launchPurchaseFlow(Activity act, final String sku, int requestCode, final OnIabPurchaseFinishedListener listener) {
		deliver(new Runnable() {
			public void run() {
				listener.onIabPurchaseFinished(new IabResult(0, "Success"), new Purchase(UUID.randomUUID().toString(), sku));
			}
		});
	}
}
