package com.symelio.mypill.generic;

/**
 * success is false when the purchase attempt fails.
 */
public interface PurchaseListener {
	/**
	 * Callback to be called when a billing purchase (or attempt) has just been processed
	 * with the success value.
	 * 
	 * @param success
	 */
	void billingPurchaseCompleted(boolean success);
}
