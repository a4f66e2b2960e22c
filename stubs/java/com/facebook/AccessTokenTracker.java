package com.facebook;

// Stand-in for the Facebook SDK's AccessTokenTracker: only the type of an unused field.
public abstract class AccessTokenTracker {
}
