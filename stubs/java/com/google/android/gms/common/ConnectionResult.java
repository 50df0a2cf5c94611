// Stand-in for Google Play services' ConnectionResult: the outcome of reaching Play services.
package com.google.android.gms.common;

public final class ConnectionResult {
	public static final int SUCCESS = 0;

	private final int error_code;

	public ConnectionResult(int error_code) {
		this.error_code = error_code;
	}

	public boolean hasResolution() {
		return false;
	}

	public int getErrorCode() {
		return error_code;
	}
}
