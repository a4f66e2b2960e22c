package com.google.android.gms.auth;

// Stand-in for Play services' UserRecoverableAuthException: a token failure the user could fix.
public class UserRecoverableAuthException extends GoogleAuthException {
	public UserRecoverableAuthException(String message) {
		super(message);
	}
}
