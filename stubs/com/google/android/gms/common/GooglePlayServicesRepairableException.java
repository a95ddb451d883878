// Stand-in for Google Play services' GooglePlayServicesRepairableException, which cannot be had
// here: the error for Play services the user could repair (never thrown on this device, where
// they are missing altogether).
package com.google.android.gms.common;

public class GooglePlayServicesRepairableException extends Exception {

	public GooglePlayServicesRepairableException(String message) {
		super(message);
	}
}
