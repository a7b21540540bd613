/* Stand-in for the old 2D map SDK's location part (package com.amap.mapapi): plain replacement with only the members this app calls. */
package com.amap.mapapi.location;

import android.content.Context;
import android.location.Criteria;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Hands location requests on to the platform LocationManager. One shared instance lives until
 * destory().
 */
public class LocationManagerProxy {

	private static LocationManagerProxy sInstance;

	private final LocationManager mManager;
	private final List<LocationListener> mListeners = new ArrayList<LocationListener>();

	private LocationManagerProxy(Context context) {
		mManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
	}

	public static synchronized LocationManagerProxy getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new LocationManagerProxy(context);
		}
		return sInstance;
	}

	public String getBestProvider(Criteria criteria, boolean enabledOnly) {
		return mManager.getBestProvider(criteria, enabledOnly);
	}

	/**
	 * Fixes arrive on the calling thread's looper, or on the main looper when it has none.
	 */
	public synchronized void requestLocationUpdates(String provider, long minTime, float minDistance,
			LocationListener listener) {
		Looper looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
		mManager.requestLocationUpdates(provider, minTime, minDistance, listener, looper);
		if (!mListeners.contains(listener)) {
			mListeners.add(listener);
		}
	}

	public synchronized void removeUpdates(LocationListener listener) {
		mManager.removeUpdates(listener);
		mListeners.remove(listener);
	}

	/**
	 * Stops every update still requested through this instance and drops the shared instance, so
	 * the next getInstance makes a new one.
	 */
	public void destory() {
		synchronized (this) {
			for (LocationListener listener : mListeners) {
				mManager.removeUpdates(listener);
			}
			mListeners.clear();
		}
		synchronized (LocationManagerProxy.class) {
			if (sInstance == this) {
				sInstance = null;
			}
		}
	}
}
