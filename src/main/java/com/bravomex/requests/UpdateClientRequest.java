/*
 * Reports the client's usage, device and locale details to the client endpoint, together with the
 * app key and device id from the shared data provider. The constructor only stores the values.
 * loadDataFromNetwork sends them, and onSuccess and onError pass the decoded reviews and config,
 * or the error, to the listener.
 */
package com.bravomex.requests;

import android.util.Log;

import com.bravomex.Request;
import com.bravomex.Utils;

import java.util.List;
import java.util.Map;

/**
 * Update client endpoint request.
 */
public class UpdateClientRequest extends Request {
	/**
	 * Interface to receive the response from this request
	 */
	public interface ResponseListener {
		/**
		 * Update failed.
		 * @param error the error.
		 */
		void onUpdateClientResponseError(String error);

		/**
		 * Update succeeded.
		 * @param reviews the review data.
		 * @param config the config data.
		 */
		void onUpdateClientResponseSuccess(List<Map<String, Object>> reviews, Map<String, Object> config);
	}

	private String downloadType;
	private boolean loggedIn;
	private int daysUsed;
	private long minutesUsed;
	private String deviceModel;
	private String deviceName;
	private float scale;
	private float osVer;
	private float appVer;
	private String countryCode;
	private String currencyCode;
	private String langCode;
	private String timezone;
	private boolean rooted;
	private boolean fetchRandomReviews;

	private ResponseListener listener;

	public UpdateClientRequest(String downloadType, boolean loggedIn, int daysUsed,
							   long minutesUsed, String deviceModel, String deviceName, float scale,
							   float osVer, float appVer, String countryCode, String currencyCode,
							   String langCode, String timezone, boolean rooted,
							   boolean fetchRandomReviews, ResponseListener listener) {
		this.downloadType = downloadType;
		this.loggedIn = loggedIn;
		this.daysUsed = daysUsed;
		this.minutesUsed = minutesUsed;
		this.deviceModel = deviceModel;
		this.deviceName = deviceName;
		this.scale = scale;
		this.osVer = osVer;
		this.appVer = appVer;
		this.countryCode = countryCode;
		this.currencyCode = currencyCode;
		this.langCode = langCode;
		this.timezone = timezone;
		this.rooted = rooted;
		this.fetchRandomReviews = fetchRandomReviews;

		this.listener = listener;
	}

	/**
	 * Used for verbose logging before sending. It leaves out fetchRandomReviews.
	 */
	@Override
	public String toString() {
		return "UpdateClientRequest {" +
				"downloadType='" + downloadType + '\'' +
				", loggedIn=" + loggedIn +
				", daysUsed=" + daysUsed +
				", minutesUsed=" + minutesUsed +
				", deviceModel='" + deviceModel + '\'' +
				", deviceName='" + deviceName + '\'' +
				", scale=" + scale +
				", osVer=" + osVer +
				", appVer=" + appVer +
				", countryCode='" + countryCode + '\'' +
				", currencyCode='" + currencyCode + '\'' +
				", langCode='" + langCode + '\'' +
				", timezone='" + timezone + '\'' +
				", rooted=" + rooted +
				'}';
	}

	@Override
	protected void onError(String error) {
		listener.onUpdateClientResponseError(error);
	}

	@Override
	protected void onSuccess(Map<String, Object> data) {
		// The casts are unchecked. A missing key passes null. A value that is not a List or Map
		// throws ClassCastException here, while wrong element types surface only when the listener
		// reads them.
		@SuppressWarnings("unchecked")
		List<Map<String, Object>> reviews = (List<Map<String, Object>>) data.get("reviews");
		@SuppressWarnings("unchecked")
		Map<String, Object> config = (Map<String, Object>) data.get("config");

		listener.onUpdateClientResponseSuccess(reviews, config);
	}

	@Override
	public Object loadDataFromNetwork() {
		Log.d(Utils.getLogTag(this), "Sending update client request...");
		Log.v(Utils.getLogTag(this), toString());
		// loggedIn and rooted go out as 1 or 0, and fetchRandomReviews is sent as 10 when true and
		// 0 otherwise.
		return getApi().client(dataProvider.getAppKey(), dataProvider.getDeviceId(), downloadType,
				loggedIn ? 1 : 0, daysUsed, minutesUsed, deviceModel, deviceName, scale, osVer,
				appVer, countryCode, currencyCode, langCode, timezone, rooted ? 1 : 0,
				fetchRandomReviews ? 10 : 0);
	}
}
