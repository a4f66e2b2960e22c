package com.google.android.gms.common.api;

// Stand-in for Play services' Api: a plain value naming an API to add to a GoogleApiClient.
public final class Api<O> {
}
