package com.rallevan;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import com.rallevan.interfaces.GpsOnListener;
import com.rallevan.permission.PermissionControl;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds the device's location through the platform LocationManager for an Activity that implements
 * GpsOnListener, and reports back to it:
 * <ul>
 * <li>gpsPermissionDenied(1) when the user refuses the location permission (it is asked for when
 * missing);</li>
 * <li>gpsStatus(false) when the device's location is turned off;</li>
 * <li>gpsLocationFetched(location) with a fix, or with null when none came in time.</li>
 * </ul>
 * A single fix is the default; getContinuousLocation(true) keeps reporting fixes until the activity
 * is destroyed. Updates stop when the activity is destroyed.
 */
public class GetCurrentLocation {
	private static final String TAG = "GetCurrentLocation";
	private static final String PERMISSION_FRAGMENT_TAG = "com.rallevan.GetCurrentLocation.permission";
	private static final String[] LOCATION_PERMISSIONS = {
			Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
	/** A last known fix younger than this is answered at once in single-fix mode. */
	private static final long RECENT_FIX_MS = 2 * 60 * 1000L;
	/** How long a single fix is waited for before the last known one (or null) is answered. */
	private static final long SINGLE_FIX_TIMEOUT_MS = 20 * 1000L;

	/** Status given to gpsPermissionDenied when the user refused the permission. */
	public static final int PERMISSION_DENIED_BY_USER = 1;

	private final Activity activity;
	private final GpsOnListener listener;
	private final LocationManager locationManager;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private boolean continuous = false;
	private boolean updatesRunning = false;

	private final LocationListener locationListener = new LocationListener() {
		@Override
		public void onLocationChanged(@NonNull Location location) {
			if (!continuous) {
				stopUpdates();
			}
			deliver(location);
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(@NonNull String provider) {
		}

		@Override
		public void onProviderDisabled(@NonNull String provider) {
		}
	};

	private final Runnable singleFixTimeout = new Runnable() {
		@Override
		public void run() {
			stopUpdates();
			deliver(lastKnownLocation());
		}
	};

	/**
	 * The activity must implement GpsOnListener.
	 */
	public GetCurrentLocation(Activity activity) {
		this.activity = activity;
		this.listener = (GpsOnListener) activity;
		this.locationManager = (LocationManager) activity.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
		if (activity instanceof LifecycleOwner) {
			((LifecycleOwner) activity).getLifecycle().addObserver(new LifecycleEventObserver() {
				@Override
				public void onStateChanged(@NonNull LifecycleOwner source, @NonNull Lifecycle.Event event) {
					if (event == Lifecycle.Event.ON_DESTROY) {
						stopUpdates();
					}
				}
			});
		}
	}

	/**
	 * True keeps reporting every fix; false (the default) reports one fix and stops.
	 */
	public void getContinuousLocation(boolean continuous) {
		this.continuous = continuous;
	}

	/**
	 * Asks for the location permission when it is missing, checks that location is on, then
	 * reports the location.
	 */
	public void getCurrentLocation() {
		if (activity.isFinishing()) {
			return;
		}
		if (!hasPermission()) {
			requestPermission();
			return;
		}
		if (!isLocationEnabled()) {
			listener.gpsStatus(false);
			return;
		}
		startUpdates();
	}

	private boolean hasPermission() {
		return ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
				|| ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
	}

	private boolean isLocationEnabled() {
		return locationManager != null && !enabledProviders().isEmpty();
	}

	private List<String> enabledProviders() {
		List<String> providers = new ArrayList<>();
		if (locationManager == null) {
			return providers;
		}
		for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
			try {
				if (locationManager.isProviderEnabled(provider)) {
					providers.add(provider);
				}
			} catch (IllegalArgumentException e) {
				// The device has no such provider.
			}
		}
		return providers;
	}

	/**
	 * The permission is asked through a fragment without a view, so the answer comes back here
	 * whatever the activity does with its own permission results.
	 */
	private void requestPermission() {
		if (activity instanceof FragmentActivity) {
			FragmentManager fragmentManager = ((FragmentActivity) activity).getSupportFragmentManager();
			if (!fragmentManager.isStateSaved()) {
				PermissionFragment fragment = (PermissionFragment) fragmentManager.findFragmentByTag(PERMISSION_FRAGMENT_TAG);
				if (fragment == null) {
					fragment = new PermissionFragment();
					fragmentManager.beginTransaction().add(fragment, PERMISSION_FRAGMENT_TAG).commitNow();
				}
				fragment.owner = this;
				fragment.requestPermissions(LOCATION_PERMISSIONS, PermissionControl.REQUEST_ONLY_LOCATION);
				return;
			}
		}
		ActivityCompat.requestPermissions(activity, LOCATION_PERMISSIONS, PermissionControl.REQUEST_ONLY_LOCATION);
	}

	void onPermissionResult(boolean granted) {
		if (granted) {
			getCurrentLocation();
		} else {
			listener.gpsPermissionDenied(PERMISSION_DENIED_BY_USER);
		}
	}

	@SuppressLint("MissingPermission")
	private void startUpdates() {
		Location last = lastKnownLocation();
		if (!continuous && last != null && System.currentTimeMillis() - last.getTime() < RECENT_FIX_MS) {
			deliver(last);
			return;
		}
		stopUpdates();
		try {
			for (String provider : enabledProviders()) {
				locationManager.requestLocationUpdates(provider, 1000L, 0f, locationListener, Looper.getMainLooper());
			}
			updatesRunning = true;
		} catch (SecurityException e) {
			Log.e(TAG, "Location permission was withdrawn", e);
			listener.gpsPermissionDenied(PERMISSION_DENIED_BY_USER);
			return;
		}
		if (!continuous) {
			handler.postDelayed(singleFixTimeout, SINGLE_FIX_TIMEOUT_MS);
		}
	}

	private void stopUpdates() {
		handler.removeCallbacks(singleFixTimeout);
		if (updatesRunning && locationManager != null) {
			locationManager.removeUpdates(locationListener);
		}
		updatesRunning = false;
	}

	/** The newest of the providers' last known fixes, or null. */
	@SuppressLint("MissingPermission")
	private Location lastKnownLocation() {
		Location best = null;
		if (!hasPermission()) {
			return null;
		}
		for (String provider : enabledProviders()) {
			try {
				Location location = locationManager.getLastKnownLocation(provider);
				if (location != null && (best == null || location.getTime() > best.getTime())) {
					best = location;
				}
			} catch (SecurityException e) {
				return best;
			}
		}
		return best;
	}

	private void deliver(Location location) {
		if (!activity.isFinishing()) {
			listener.gpsLocationFetched(location);
		}
	}

	/**
	 * Receives the answer to the permission request for the GetCurrentLocation that made it.
	 */
	public static class PermissionFragment extends Fragment {
		GetCurrentLocation owner;

		@Override
		public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
			if (requestCode != PermissionControl.REQUEST_ONLY_LOCATION || owner == null) {
				return;
			}
			boolean granted = false;
			for (int result : grantResults) {
				granted |= result == PackageManager.PERMISSION_GRANTED;
			}
			owner.onPermissionResult(granted);
		}
	}
}
