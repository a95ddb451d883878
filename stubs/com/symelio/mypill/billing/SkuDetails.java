// Stand-in for the in-app billing helper's SkuDetails (an item's store listing and price), part
// of the in-app billing service that cannot be had here. No store answers here, so no listing is
// ever filled in.
package com.symelio.mypill.billing;

public class SkuDetails
	{
		private final String mAmountMicros;
		private final String mCurrencyCode;

		SkuDetails(String amountMicros, String currencyCode)
		{
			mAmountMicros = amountMicros;
			mCurrencyCode = currencyCode;
		}

		public String getAmountMicros()
		{
			return mAmountMicros;
		}

		public String getCurrencyCode()
		{
			return mCurrencyCode;
		}
	}
