// Stand-in for Google Play services' GoogleApiAvailability: Play services are always there.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

public class GoogleApiAvailability {
	private static final GoogleApiAvailability instance = new GoogleApiAvailability();

	public static GoogleApiAvailability getInstance() {
		return instance;
	}

	/**
	 * Always SUCCESS here; the real class checks the device's Play services.
	 */
	public int isGooglePlayServicesAvailable(Context context) {
		return ConnectionResult.SUCCESS;
	}

	public boolean isUserResolvableError(int error_code) {
		return false;
	}

	public Dialog getErrorDialog(Activity activity, int error_code, int request_code) {
		return new Dialog(activity);
	}
}
