package com.bravomex.requests;

import com.bravomex.Request;

import java.util.Map;

/**
 * Report purchase's endpoint request.
 */
public class ReportPurchaseRequest extends Request {
	/**
	 * Interface to receive the response from this request
	 */
	public interface ResponseListener {
		/**
		 * Report purchase was completed.
		 * @param error an error message if there was one
		 *        null if the request was successful.
		 */
		void onReportPurchaseCompleted(String error);
	}

	/**
	 * These are boxed types, so any of them may be null when handed to the API call.
	 */
	private Boolean sandbox;
	private String transactionId;
	private String currencyCode;
	private Float price;
	private Float proceeds;
	private String productId;
	private Integer quantity;
	private Integer minutes;

	private ResponseListener listener;

	public ReportPurchaseRequest(Boolean sandbox, String transactionId, String currencyCode, Float price,
								 Float proceeds, String productId, Integer quantity, Integer minutes,
								 ResponseListener listener) {

		this.sandbox = sandbox;
		this.transactionId = transactionId;
		this.currencyCode = currencyCode;
		this.price = price;
		this.proceeds = proceeds;
		this.productId = productId;
		this.quantity = quantity;
		this.minutes = minutes;
		this.listener = listener;
	}

	/**
	 * Both outcomes reach the same listener method, and a null error means success.
	 */
	@Override
	protected void onError(String error) {
		listener.onReportPurchaseCompleted(error);
	}

	@Override
	protected void onSuccess(Map<String, Object> data) {
		listener.onReportPurchaseCompleted(null);
	}

	@Override
	public Object loadDataFromNetwork() {
		return getApi().reportPurchase(dataProvider.getAppKey(), dataProvider.getDeviceId(),
				transactionId, sandbox, currencyCode, price, proceeds,
				productId, quantity, minutes);
	}
}
