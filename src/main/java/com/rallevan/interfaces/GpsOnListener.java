/*
 * Callbacks that report a fetched location, whether it is mocked, and a permission-denied status
 * code.
 */
package com.rallevan.interfaces;

import android.location.Location;

public interface GpsOnListener {
	public void gpsLocationFetched(Location location);

	public void gpsStatus(boolean isMocking);

	public void gpsPermissionDenied(int status);
}
