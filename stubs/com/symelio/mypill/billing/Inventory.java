// Stand-in for the in-app billing helper's Inventory (the items owned and their store listings),
// part of the in-app billing service that cannot be had here.
package com.symelio.mypill.billing;

public class Inventory
	{
		// The account owns nothing and the store lists no details here.
		public boolean hasPurchase(String sku)
		{
			return false;
		}

		public SkuDetails getSkuDetails(String sku)
		{
			return null;
		}
	}
