/*
 * Checks Google Play services availability for an activity, returning true only on SUCCESS.
 */
package com.rallevan.playservices;

import android.app.Activity;
import android.app.Dialog;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

public class PlayServiceAvailability {
	public static boolean isAvailable(Activity context) {
		int statusCode = GooglePlayServicesUtil
				.isGooglePlayServicesAvailable(context);
		if (statusCode != ConnectionResult.SUCCESS) {
			// On any other status, the library's error dialog is built with request code 0 and
			// shown before false is returned.
			Dialog d = GooglePlayServicesUtil.getErrorDialog(statusCode,
					context, 0);
			d.show();
			return false;
		} else {
			return true;
		}
	}
}
