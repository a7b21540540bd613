/* Stand-in for the old 2D map SDK (package com.amap.mapapi): plain replacement with only the members this app calls. */
package com.amap.mapapi.map;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;

import com.amap.mapapi.core.GeoPoint;
import com.amap.mapapi.core.OverlayItem;

import java.util.ArrayList;

/**
 * Overlay of marked items. Each item's marker (its own, else the default) is drawn with its bounds
 * relative to the item's projected place, so bounds set by boundCenter/boundCenterBottom pick the
 * anchor. A tap on a marker calls onTap(index).
 */
public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {

	private final Drawable mDefaultMarker;
	private final ArrayList<Item> mItems = new ArrayList<Item>();

	public ItemizedOverlay(Drawable defaultMarker) {
		mDefaultMarker = defaultMarker;
	}

	/**
	 * Sets the bounds so the drawable's centre sits on the point.
	 */
	protected static Drawable boundCenter(Drawable d) {
		int w = d.getIntrinsicWidth();
		int h = d.getIntrinsicHeight();
		d.setBounds(-w / 2, -h / 2, w - w / 2, h - h / 2);
		return d;
	}

	/**
	 * Sets the bounds so the drawable's bottom centre sits on the point.
	 */
	public static Drawable boundCenterBottom(Drawable d) {
		int w = d.getIntrinsicWidth();
		int h = d.getIntrinsicHeight();
		d.setBounds(-w / 2, -h, w - w / 2, 0);
		return d;
	}

	protected abstract Item createItem(int i);

	public abstract int size();

	/**
	 * Rebuilds the item list from size() and createItem(i).
	 */
	protected final void populate() {
		mItems.clear();
		int n = size();
		for (int i = 0; i < n; i++) {
			mItems.add(createItem(i));
		}
	}

	public final Item getItem(int position) {
		return mItems.get(position);
	}

	/**
	 * Called for a tapped item. Returns true when the tap was handled.
	 */
	protected boolean onTap(int index) {
		return false;
	}

	/** The marker drawn for item i: its own, else the default; may be null. */
	Drawable markerFor(int i) {
		Drawable marker = mItems.get(i).getMarker(0);
		return marker != null ? marker : mDefaultMarker;
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		if (shadow) {
			return;
		}
		for (int i = 0; i < mItems.size(); i++) {
			Drawable marker = markerFor(i);
			GeoPoint point = mItems.get(i).getPoint();
			if (marker == null || point == null) {
				continue;
			}
			Point p = mapView.toPixels(point);
			canvas.save();
			canvas.translate(p.x, p.y);
			marker.draw(canvas);
			canvas.restore();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event, MapView mapView) {
		return false;
	}

	/**
	 * Finds the topmost item whose marker lies under the tap and returns onTap(index) for it;
	 * false when no marker was hit.
	 */
	@Override
	public boolean onTap(GeoPoint point, MapView mapView) {
		Point tap = mapView.toPixels(point);
		for (int i = mItems.size() - 1; i >= 0; i--) {
			Drawable marker = markerFor(i);
			GeoPoint itemPoint = mItems.get(i).getPoint();
			if (marker == null || itemPoint == null) {
				continue;
			}
			Point p = mapView.toPixels(itemPoint);
			Rect bounds = marker.getBounds();
			if (bounds.contains(tap.x - p.x, tap.y - p.y)) {
				return onTap(i);
			}
		}
		return false;
	}
}
