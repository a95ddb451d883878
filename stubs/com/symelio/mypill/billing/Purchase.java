// Stand-in for the in-app billing helper's Purchase (one completed purchase), part of the in-app
// billing service that cannot be had here.
package com.symelio.mypill.billing;

public class Purchase
	{
		String mOrderId;
		String mSku;

		Purchase(String orderId, String sku)
		{
			mOrderId = orderId;
			mSku = sku;
		}

		public String getSku()
		{
			return mSku;
		}

		public String toString()
		{
			return "Purchase: order " + mOrderId + ", sku " + mSku;
		}
	}
