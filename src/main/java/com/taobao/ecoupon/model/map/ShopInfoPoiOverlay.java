/*
 * Map overlay that shows shop items and opens a popup for a tapped item. A tap on an item records
 * its index, pans the map to it and, 500 ms later, notifies the action listener and shows the
 * popup. A map tap that the superclass reports as unhandled cancels any pending popup and reports
 * the close. addToMap must run before any item tap, because the item tap pans with the controller
 * it stores. The popup shell is inflated once and reused, its content is filled by an optional
 * PopupContentCreator, and its background is either a fixed focus drawable or a drawable picked by
 * shop category.
 */
package com.taobao.ecoupon.model.map;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewStub;

import com.amap.mapapi.core.GeoPoint;
import com.amap.mapapi.core.PoiItem;
import com.amap.mapapi.map.MapController;
import com.amap.mapapi.map.MapView;
import com.amap.mapapi.map.PoiOverlay;
import com.taobao.ecoupon.R;

import java.util.List;
import java.util.Map;

public class ShopInfoPoiOverlay extends PoiOverlay {
	
	final String TAG = "AuctionsPoiOverlay";
	
	private Context mContext;
	private MapController mMapController;
	private Drawable popupedMarker;
	private View emptyView;
	private View contentView;
	private Handler handler;
	/**
	 * -1 means no fixed focus drawable; only the three-argument constructor sets one.
	 */
	private int focusedResId = -1;
	/**
	 * Together with selectedIndex this lets a repeat tap on the already popped item be told apart
	 * from a new selection.
	 */
	private boolean isPopupShowing;
	private PoiItemActionListener itemTapListener = null;
	private PopupContentCreator popupContentCreator;
	private int  selectedIndex;
	private Map<Integer, Drawable> popupedMarkerMap;
	
	/**
	 * Runs after the pan delay and reads selectedIndex when it runs, not when it was posted.
	 */
	private Runnable animEndRunnable = new Runnable() {
		@Override
		public void run() {
			PoiItem item = getItem(selectedIndex);
			if(itemTapListener != null) {
				itemTapListener.onPopupShow(selectedIndex, item);
			}
			showPopupWindow(selectedIndex);
		}
	};
	
	private ShopInfoPoiOverlay(Context context, Drawable defaultMarker, List<PoiItem> poiList) {
		super(defaultMarker, poiList);
		mContext = context;
		handler = new Handler();
		populate();
		focusedResId = R.drawable.ic_loc_point_focus;
		popupedMarker = mContext.getResources().getDrawable(focusedResId);
		// Anchors the focus drawable at its bottom centre so its tip sits on the point, like the
		// default marker.
		boundCenterBottom(popupedMarker);
	}
	
	public static ShopInfoPoiOverlay createAuctionsPoiOverlay(Context context, List<PoiItem> poiList) {
		Resources res = context.getResources();
		Drawable marker = res.getDrawable(R.drawable.ic_loc_point);
		boundCenterBottom(marker);
		return new ShopInfoPoiOverlay(context, marker, poiList);
	}
	
	/**
	 * No default marker is passed, so every item needs its own marker, and focusedResId stays -1.
	 */
	public static ShopInfoPoiOverlay createAuctionsPoiOverlay(Context context, List<PoiItem> poiList, Map<Integer, Drawable> popupedMarkerMap) {
		// No default marker is passed, so items must carry their own, and focusedResId stays -1;
		// the popup background then comes from popupedMarkerMap, else the generic selected icon.
		return new ShopInfoPoiOverlay(context, null, poiList, popupedMarkerMap);
	}

	private ShopInfoPoiOverlay(Context context, Drawable defaultMarker, List<PoiItem> poiList, Map<Integer, Drawable> popupedMarkerMap) {
		super(defaultMarker, poiList);
		mContext = context;
		handler = new Handler();
		populate();
		this.popupedMarkerMap = popupedMarkerMap;
	}

	public static interface OnPoiPopupClickListener {
		public void onClick(int pos, ShopInfoPoiItem poiItem);
	}
	
	public static interface PoiItemActionListener {
		public void onPopupShow(int pos, PoiItem item);
		public void onPopupClose();
	}
	
	public static interface PopupContentCreator {
		public int getLayoutResource();
		public void makeContent(View contentView, PoiItem item);
	}
	
	public void setPoiItemActionListener(PoiItemActionListener listener) {
		this.itemTapListener = listener;
	}
	
	public void setPopupCreator(PopupContentCreator creator) {
		this.popupContentCreator = creator;
	}
	
	@Override
	protected boolean onTap(int i) {
		boolean ret = true;
		// Any tap while no popup is open, or a tap on a different item, starts a new selection;
		// tapping the item already popped returns false.
		if(!isPopupShowing || i!=selectedIndex) {
			isPopupShowing = true;
			selectedIndex = i;
			final PoiItem item = getItem(i);
			mMapController.animateTo(item.getPoint());
			handler.postDelayed(animEndRunnable, 500);
		} else {
			ret = false;
		}
		
		return ret;
	}

	@Override
	public boolean onTap(GeoPoint pt, MapView mapView) {
		boolean ret = super.onTap(pt, mapView);
		if(!ret) {
			isPopupShowing = false;
			// Drops a popup that is still waiting on the pan delay, so it cannot open after the
			// close.
			handler.removeCallbacks(animEndRunnable);
			if(itemTapListener != null) {
				itemTapListener.onPopupClose();
			}
		}
		return ret;
	}
	
	@Override
	public boolean showPopupWindow(int i) {
		return super.showPopupWindow(i);
	}
	
	public int getCurrentPopupedIndex() {
		return selectedIndex;
	}
	
	public PoiItem getCurrentPopupedItem() {
		return selectedIndex>-1?getItem(selectedIndex):null;
	}
	
	 @Override
	 public void addToMap(MapView mapview) {
		  // Stores the controller that onTap(int) uses to pan; without it an item tap dereferences
		  // null.
		  mMapController = mapview.getController();
		  super.addToMap(mapview);
	 }
	 
	 @Override
	 protected View getPopupView(PoiItem poiItem) {
			// The shell and content view are built only on the first call; later calls refill the
			// same content view for the new item.
			if(emptyView == null) {
				emptyView = View.inflate(mContext, R.layout.popup_poi_focus, null);
				if(focusedResId != -1) {
					emptyView.setBackgroundResource(focusedResId);
				}
				
				 if(popupContentCreator != null) {
					 ViewStub stub = (ViewStub)emptyView.findViewById(R.id.popup_content_stub);
					 stub.setLayoutResource(popupContentCreator.getLayoutResource());
					 contentView = stub.inflate();
					 popupContentCreator.makeContent(contentView, poiItem);
				 }
			}
			if(popupContentCreator != null && contentView != null)
				popupContentCreator.makeContent(contentView, poiItem);
			
			// With a non-empty category map, the background follows the item's shop category; a
			// category missing from the map gets the generic selected icon from getPopupMarker.
			if (popupedMarkerMap != null && !popupedMarkerMap.isEmpty() && poiItem instanceof ShopInfoPoiItem) {
				ShopInfoPoiItem shopItem = (ShopInfoPoiItem)poiItem;
				popupedMarker = getPopupMarker(shopItem.getShopInfo().getCategory());
				boundCenterBottom(popupedMarker);
			}
			return emptyView;
	}
	 
	private Drawable getPopupMarker(int category) {
		Drawable drawable = popupedMarkerMap.get(category);
		if (drawable == null) {
			drawable = mContext.getResources().getDrawable(R.drawable.other_icon_selected);
		}
		return drawable;
	}
	 
	 @Override
	 protected Drawable getPopupBackground() {
		 Drawable d;
		 // The fallback is the focus drawable when one is set, else the generic selected icon, and
		 // it is bounded bottom-centre like the markers.
		 if(popupedMarker != null) 
			 d = popupedMarker;
		 else {
			 d = mContext.getResources().getDrawable(focusedResId != -1 ? focusedResId : R.drawable.other_icon_selected);
			 boundCenterBottom(d);
		 }
		 return d;
	 }
	 
	@Override
	protected MapView.LayoutParams getLayoutParam(int i) {
		MapView.LayoutParams lp = super.getLayoutParam(i);
		// If the superclass gives params, only x is forced to 20; otherwise the first two values
		// of the popup_pos array become the x and y offsets from the item's point.
		if (lp != null) {
			Log.d(TAG, "popup LayoutParams x=" + lp.x + " | y="+lp.y);
			lp.x = 20;
		} else {
			PoiItem poiItem = getItem(i);
			Resources resources = mContext.getResources();
			int[] pops = resources.getIntArray(R.array.popup_pos);
			int offsetX = pops[0];
			int offsetY = pops[1];
			// Places the popup's bottom centre on the point.
			lp = new MapView.LayoutParams(MapView.LayoutParams.WRAP_CONTENT, MapView.LayoutParams.WRAP_CONTENT, poiItem.getPoint(),
					offsetX, offsetY, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
		}
		return lp;
	}
}
