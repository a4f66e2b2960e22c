package com.google.android.gms.plus;

import com.google.android.gms.common.api.Api;

// Stand-in for Play services' Plus: the API value added to a GoogleApiClient.
public final class Plus {
	public static final Api<Void> API = new Api<Void>();
}
