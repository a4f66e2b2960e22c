package com.google.android.gms.common;

// Stand-in for Play services' GooglePlayServicesNotAvailableException: the service is missing on this device.
public class GooglePlayServicesNotAvailableException extends Exception {
	public final int errorCode;

	public GooglePlayServicesNotAvailableException(int errorCode) {
		super(new ConnectionResult(errorCode).getErrorMessage());
		this.errorCode = errorCode;
	}
}
