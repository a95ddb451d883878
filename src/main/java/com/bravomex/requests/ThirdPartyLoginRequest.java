/*
 * Sends an email and tpid to the third-party login endpoint through the API from the Request base
 * class, along with the app key and device id from the shared data provider. On success the
 * response's email and token strings go to the listener; on failure the error message is
 * forwarded.
 */
package com.bravomex.requests;

import com.bravomex.Request;

import java.util.Map;

public class ThirdPartyLoginRequest extends Request {
	/**
	 * Interface to receive the response from this request
	 */
	public interface ResponseListener {
		/**
		 * Third party login was completed.
		 */
		void onThirdPartyLoginSuccess(String email, String token);
		void onThirdPartyLoginError(String error);
	}

	private String email;
	private String tpid;

	private ResponseListener listener;

	public ThirdPartyLoginRequest(String email, String tpid, ResponseListener listener) {
		this.email = email;
		this.tpid = tpid;

		this.listener = listener;
	}

	@Override
	protected void onError(String error) {
		listener.onThirdPartyLoginError(error);
	}

	@Override
	protected void onSuccess(Map<String, Object> data) {
		// A missing key passes null to the listener.
		String email = (String) data.get("email");
		String token = (String) data.get("token");
		listener.onThirdPartyLoginSuccess(email, token);
	}

	@Override
	public Object loadDataFromNetwork() {
		return getApi().reportThirdPartyLogin(dataProvider.getAppKey(), dataProvider.getDeviceId(),
				email, tpid);
	}
}
