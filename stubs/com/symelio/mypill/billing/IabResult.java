// Stand-in for the in-app billing helper's IabResult (the outcome of a billing call), part of
// the in-app billing service that cannot be had here. Response 0 is success.
package com.symelio.mypill.billing;

public class IabResult
	{
		private final int mResponse;
		private final String mMessage;

		IabResult(int response, String message)
		{
			mResponse = response;
			mMessage = message + " (response: " + response + ")";
		}

		public int getResponse()
		{
			return mResponse;
		}

		public String getMessage()
		{
			return mMessage;
		}

		public boolean isSuccess()
		{
			return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
		}

		public boolean isFailure()
		{
			return !isSuccess();
		}

		public String toString()
		{
			return "IabResult: " + mMessage;
		}
	}
