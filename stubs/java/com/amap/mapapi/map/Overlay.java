/* Stand-in for the old 2D map SDK (package com.amap.mapapi): plain replacement with only the members this app calls. */
package com.amap.mapapi.map;

import android.graphics.Canvas;
import android.view.MotionEvent;

import com.amap.mapapi.core.GeoPoint;

/**
 * Something drawn over the map. MapView draws its overlays in list order and offers touches and
 * taps to them from the last one down.
 */
public abstract class Overlay {

	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}

	/**
	 * Returns true to consume the event, so the map neither pans nor sees a tap.
	 */
	public boolean onTouchEvent(MotionEvent event, MapView mapView) {
		return false;
	}

	/**
	 * Returns true when the tap was handled; lower overlays then do not see it.
	 */
	public boolean onTap(GeoPoint point, MapView mapView) {
		return false;
	}
}
