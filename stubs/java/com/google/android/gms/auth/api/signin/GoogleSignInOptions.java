package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;

// Stand-in for Play services' GoogleSignInOptions: a plain value built by the Builder chain.
public class GoogleSignInOptions {
	public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions();

	public static final class Builder {
		public Builder(GoogleSignInOptions options) {
		}

		public Builder requestId() {
			return this;
		}

		public Builder requestProfile() {
			return this;
		}

		public Builder requestEmail() {
			return this;
		}

		public Builder requestScopes(Scope scope) {
			return this;
		}

		public GoogleSignInOptions build() {
			return new GoogleSignInOptions();
		}
	}
}
