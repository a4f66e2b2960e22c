package com.google.android.gms.common;

// Stand-in for Play services' Scopes: the scope names the sign-in asks for.
public final class Scopes {
	public static final String PROFILE = "profile";
	public static final String PLUS_ME = "https://www.googleapis.com/auth/plus.me";
	public static final String PLUS_LOGIN = "https://www.googleapis.com/auth/plus.login";
}
