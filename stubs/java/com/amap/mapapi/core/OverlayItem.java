/* Stand-in for the old 2D map SDK (package com.amap.mapapi): plain replacement with only the members this app calls. */
package com.amap.mapapi.core;

import android.graphics.drawable.Drawable;

/**
 * One marked point of an ItemizedOverlay.
 */
public class OverlayItem {

	protected final GeoPoint mPoint;
	protected final String mTitle;
	protected final String mSnippet;
	protected Drawable mMarker;

	public OverlayItem(GeoPoint point, String title, String snippet) {
		mPoint = point;
		mTitle = title;
		mSnippet = snippet;
	}

	public GeoPoint getPoint() {
		return mPoint;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getSnippet() {
		return mSnippet;
	}

	/**
	 * The item's own marker, or null when the overlay's default marker is to be used.
	 */
	public Drawable getMarker(int stateBitset) {
		return mMarker;
	}

	public void setMarker(Drawable marker) {
		mMarker = marker;
	}
}
