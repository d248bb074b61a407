package com.rallevan.permission;

/**
 * Request codes of the app's runtime permission requests.
 */
public class PermissionControl {
	/** Fine and coarse location, asked together. */
	public static final int REQUEST_ONLY_LOCATION = 101;

	private PermissionControl() {
	}
}
