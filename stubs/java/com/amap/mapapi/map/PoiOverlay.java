/* Stand-in for the old 2D map SDK (package com.amap.mapapi): plain replacement with only the members this app calls. */
package com.amap.mapapi.map;

import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.TextView;

import com.amap.mapapi.core.GeoPoint;
import com.amap.mapapi.core.PoiItem;

import java.util.List;

/**
 * Overlay of PoiItems that can show one popup view on the map at an item. While the popup shows,
 * the item is drawn with getPopupBackground() instead of its own marker.
 */
public class PoiOverlay extends ItemizedOverlay<PoiItem> {

	private final List<PoiItem> mPoiItems;
	private MapView mMapView;
	private View mPopupView;
	private int mPopupIndex = -1;
	private Drawable mPopupMarker;

	/**
	 * The default marker may be null when every item carries its own.
	 */
	public PoiOverlay(Drawable defaultMarker, List<PoiItem> poiItems) {
		super(defaultMarker);
		mPoiItems = poiItems;
		populate();
	}

	@Override
	protected PoiItem createItem(int i) {
		return mPoiItems.get(i);
	}

	@Override
	public int size() {
		return mPoiItems.size();
	}

	/**
	 * Puts this overlay on the map (once) and keeps the map for the popup.
	 */
	public void addToMap(MapView mapView) {
		mMapView = mapView;
		List<Overlay> overlays = mapView.getOverlays();
		if (!overlays.contains(this)) {
			overlays.add(this);
		}
		mapView.invalidate();
	}

	/**
	 * Takes this overlay off its map. Returns false when it was not on one.
	 */
	public boolean removeFromMap() {
		if (mMapView == null) {
			return false;
		}
		boolean removed = mMapView.getOverlays().remove(this);
		mMapView.invalidate();
		mMapView = null;
		return removed;
	}

	/**
	 * Lays the view from getPopupView(item) on the map at item i, with getLayoutParam(i) or, when
	 * that is null, bottom-centred just above the item's marker. Closes any popup shown before.
	 * Returns false when the overlay is not on a map or there is no view.
	 */
	public boolean showPopupWindow(int i) {
		if (mMapView == null) {
			return false;
		}
		closePopupWindow();
		PoiItem item = getItem(i);
		View view = getPopupView(item);
		if (view == null) {
			return false;
		}
		// Read after getPopupView, which may pick the background for this item.
		Drawable background = getPopupBackground();
		MapView.LayoutParams lp = getLayoutParam(i);
		if (lp == null) {
			Drawable marker = markerFor(i);
			int offsetY = marker != null ? marker.getBounds().top : 0;
			lp = new MapView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
					item.getPoint(), 0, offsetY, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
		}
		ViewParent parent = view.getParent();
		if (parent instanceof ViewGroup) {
			((ViewGroup) parent).removeView(view);
		}
		mMapView.addView(view, lp);
		mPopupView = view;
		mPopupIndex = i;
		mPopupMarker = background;
		mMapView.invalidate();
		return true;
	}

	/**
	 * Removes the popup from the map, if one shows.
	 */
	public void closePopupWindow() {
		if (mPopupView != null) {
			ViewParent parent = mPopupView.getParent();
			if (parent instanceof ViewGroup) {
				((ViewGroup) parent).removeView(mPopupView);
			}
			mPopupView = null;
		}
		mPopupIndex = -1;
		mPopupMarker = null;
		if (mMapView != null) {
			mMapView.invalidate();
		}
	}

	/**
	 * The view shown by showPopupWindow for the item. The base shows the title and snippet.
	 */
	protected View getPopupView(PoiItem item) {
		TextView text = new TextView(mMapView.getContext());
		text.setText(item.getSnippet() != null ? item.getTitle() + "\n" + item.getSnippet() : item.getTitle());
		return text;
	}

	/**
	 * The marker drawn at the item whose popup shows; null keeps its own marker.
	 */
	protected Drawable getPopupBackground() {
		return null;
	}

	/**
	 * Layout params for the popup of item i; null for the default place.
	 */
	protected MapView.LayoutParams getLayoutParam(int i) {
		return null;
	}

	/**
	 * Shows the popup of the tapped item.
	 */
	@Override
	protected boolean onTap(int index) {
		return showPopupWindow(index);
	}

	/**
	 * A tap that no item handles closes the popup and returns false.
	 */
	@Override
	public boolean onTap(GeoPoint point, MapView mapView) {
		boolean handled = super.onTap(point, mapView);
		if (!handled) {
			closePopupWindow();
		}
		return handled;
	}

	@Override
	Drawable markerFor(int i) {
		if (i == mPopupIndex && mPopupMarker != null) {
			return mPopupMarker;
		}
		return super.markerFor(i);
	}
}
