package com.google.android.gms.common;

// Stand-in for Play services' GooglePlayServicesRepairableException: the service needs a repair by the user.
public class GooglePlayServicesRepairableException extends Exception {
	public GooglePlayServicesRepairableException(String message) {
		super(message);
	}
}
