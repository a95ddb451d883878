// Stand-in for Google Play services' GooglePlayServicesNotAvailableException, which cannot be had
// here: thrown when Play services are missing (always, on this device).
package com.google.android.gms.common;

public class GooglePlayServicesNotAvailableException extends Exception {

	public GooglePlayServicesNotAvailableException(int errorCode) {
		super("Google Play services not available (error " + errorCode + ")");
	}
}
