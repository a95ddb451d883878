// Stand-in for the Appsee SDK, an outside session-recording service that cannot be had here:
// every call is accepted and nothing is recorded or sent.
package com.appsee;

public final class Appsee {

	private Appsee() {
	}

	public static void start(String apiKey) {
	}

	public static void setUserId(String userId) {
	}

	public static void setDebugToLogcat(boolean debug) {
	}
}
