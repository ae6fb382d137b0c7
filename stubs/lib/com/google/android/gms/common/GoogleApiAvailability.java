// Stands in for Google Play services' GoogleApiAvailability. It answers as a device without Play services and
// without a store to install them from: services missing, and not an error the user can resolve.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public class GoogleApiAvailability {
	private static final GoogleApiAvailability instance = new GoogleApiAvailability();

	public static GoogleApiAvailability getInstance() {
		return instance;
	}

	public int isGooglePlayServicesAvailable(Context context) {
		// Always SERVICE_MISSING, whatever the device; Play services checks the device.
		return ConnectionResult.SERVICE_MISSING;
	}

	public boolean isUserResolvableError(int errorCode) {
		return false;
	}

	public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode) {
		return new AlertDialog.Builder(activity)
				.setMessage("Google Play services are not available (" + errorCode + ")")
				.setPositiveButton(android.R.string.ok, null)
				.create();
	}
}
