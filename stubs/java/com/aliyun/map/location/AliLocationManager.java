/* Stand-in for the cloud location SDK (package com.aliyun.map.location): plain replacement with only the members this app calls. */
package com.aliyun.map.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import java.util.List;

/**
 * Gets fixes from the platform network and GPS providers. start() asks for updates,
 * getCurrentLocation hands the newest fix (last known, else the next one) to a listener, stop()
 * ends the updates.
 */
public class AliLocationManager {

	private static final String[] PROVIDERS = { LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER };

	private final LocationManager mManager;
	private String mAppName;
	private boolean mStarted;
	private Location mLastFix;
	private IAliLocationListener mWaiting;

	private final LocationListener mListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			IAliLocationListener waiting;
			synchronized (AliLocationManager.this) {
				mLastFix = location;
				waiting = mWaiting;
				mWaiting = null;
			}
			if (waiting != null) {
				waiting.onLocationChanged(location);
			}
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	};

	public AliLocationManager(Context context) {
		mManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
	}

	/**
	 * Keeps the name of the app using the service.
	 */
	public void register(String appName) {
		mAppName = appName;
	}

	/**
	 * Asks the network and GPS providers (those the device has) for updates, delivered on the main
	 * looper. Does nothing when already started.
	 */
	public synchronized void start() {
		if (mStarted) {
			return;
		}
		List<String> providers = mManager.getAllProviders();
		for (String provider : PROVIDERS) {
			if (providers.contains(provider)) {
				mManager.requestLocationUpdates(provider, 0, 0, mListener, Looper.getMainLooper());
			}
		}
		mStarted = true;
	}

	/**
	 * Hands the newest known fix to the listener at once; without one, the listener gets the next
	 * fix that arrives after start().
	 */
	public void getCurrentLocation(IAliLocationListener listener) {
		Location fix;
		synchronized (this) {
			fix = mLastFix;
			for (String provider : PROVIDERS) {
				Location known = mManager.getLastKnownLocation(provider);
				if (known != null && (fix == null || known.getTime() > fix.getTime())) {
					fix = known;
				}
			}
			if (fix == null) {
				mWaiting = listener;
				return;
			}
		}
		listener.onLocationChanged(fix);
	}

	/**
	 * Ends the updates asked for by start().
	 */
	public synchronized void stop() {
		if (mStarted) {
			mManager.removeUpdates(mListener);
			mStarted = false;
		}
	}
}
