// Stand-in for the in-app billing helper's Inventory (the items owned and their store listings),
// part of the in-app billing service that cannot be had here.
package com.symelio.mypill.billing;

import java.util.HashMap;
import java.util.Map;

public class Inventory
	{
		private final Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();
		private final Map<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();

		public boolean hasPurchase(String sku)
		{
			return mPurchaseMap.containsKey(sku);
		}

		public SkuDetails getSkuDetails(String sku)
		{
			return mSkuMap.get(sku);
		}

		void addPurchase(Purchase purchase)
		{
			mPurchaseMap.put(purchase.getSku(), purchase);
		}
	}
