package com.facebook.login;

// Stand-in for the Facebook SDK's LoginBehavior: the value the caller picks.
public enum LoginBehavior {
	NATIVE_WITH_FALLBACK
}
