/*
 * Fills the overlay's store-address popup with the shop title and address. A tap on its route
 * control opens the shop location in an installed map app, trying two listed packages in turn. If
 * none opens, it falls back to a directions web page from the stored own location to the shop. The
 * overlay inflates the layout from getLayoutResource and calls makeContent for each item shown.
 * The route control carries the current item as its tag, so onClick knows which shop to route to.
 */
package com.taobao.ecoupon.model.map;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.amap.mapapi.core.GeoPoint;
import com.amap.mapapi.core.PoiItem;
import com.taobao.ecoupon.R;
import com.taobao.wireless.android.utils.Build;

public class StoreAddressPoiCreator implements ShopInfoPoiOverlay.PopupContentCreator, View.OnClickListener {
	
    /**
     * Holds the popup's child views on the content view's tag so later refills skip findViewById.
     */
    static class ContentHolder {
    	TextView popupTitle;
    	TextView popupAddress;
    	View popupRoute;
    }

	private GeoPoint mMyLocationPoint;
	private Activity mActivity;
	static final String[] MAP_PACKAGES = {"com.google.android.apps.maps", "com.autonavi.minimap"};
	
	public StoreAddressPoiCreator(Activity activity, GeoPoint myLocationPoint) {
		mActivity = activity;
		mMyLocationPoint = myLocationPoint;
	}
	
	@Override
	public void makeContent(View contentView, PoiItem item) {
		if(contentView == null || item == null)
			return;
		
		// Sizes the first child to the screen width minus the default margin, which requires that
		// child to exist and have layout params.
		if (contentView instanceof ViewGroup) {
			ViewGroup parent = (ViewGroup)contentView;
			View child = parent.getChildAt(0);
			ViewGroup.LayoutParams lp = child.getLayoutParams();
			lp.width = Build.CLIENT_SCREEN_W - mActivity.getResources().getDimensionPixelSize(R.dimen.login_margin_default);
		}
		
		ContentHolder cache;
		if ( contentView.getTag() == null) {
			cache = new ContentHolder();
			cache.popupTitle = (TextView)contentView.findViewById(R.id.popup_content_title);
			cache.popupAddress = (TextView)contentView.findViewById(R.id.popup_content_address);
			cache.popupRoute = contentView.findViewById(R.id.popup_route_action);
			contentView.setTag(cache);
		} else {
			cache = (ContentHolder) contentView.getTag();
		}
		cache.popupTitle.setText(item.getTitle());
		cache.popupAddress.setText(item.getSnippet());
		// Re-tagging on every call keeps the click bound to the item now shown in the reused
		// popup.
		cache.popupRoute.setTag(item);
		cache.popupRoute.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.popup_route_action && v.getTag() != null && v.getTag() instanceof PoiItem) {
			PoiItem item = (PoiItem)v.getTag();
			showRoute(mMyLocationPoint, item.getPoint(), item.getTitle());
		}
	}

	@Override
	public int getLayoutResource() {
		return R.layout.popup_store_address;
	}

	@SuppressLint("NewApi")
	private void showRoute(GeoPoint myLocation, GeoPoint point, String title) {
        String uriFormat = "geo:%.6f,%.6f?q=%.6f,%.6f(%s)";
        
        // E6 integers are divided by 1E6 to give degrees, so a latitude E6 of 31230000 becomes
        // 31.230000. The shop point fills both the centre and the labelled query.
        Uri uri = Uri.parse(String.format(uriFormat, point.getLatitudeE6() / 1E6
        		, point.getLongitudeE6() / 1E6, point.getLatitudeE6() / 1E6, point.getLongitudeE6() / 1E6, title));
        Intent it = new Intent(Intent.ACTION_VIEW,uri);
        // Each listed package that is installed gets the intent in order; a launch failure moves
        // on to the next, and only when none starts does the web fallback run.
        for(String packageName : MAP_PACKAGES) {
        	if (findPackage(packageName)) {
				it.setPackage(packageName);
				try {
					mActivity.startActivity(it);
					return ;
				} catch (ActivityNotFoundException e) {}
        	}
        }
        
        showRouteInMapWap(myLocation, point);
	}
	
	private boolean findPackage(String packageName) {
		boolean hasFound = false;
		try {
			PackageInfo packageInfo = mActivity.getPackageManager().getPackageInfo(packageName, 0);
			// Only a NameNotFoundException or a null info counts as not installed.
			hasFound = packageInfo == null? false:true;
		} catch (PackageManager.NameNotFoundException e) {}
		return hasFound;
	}
	
	/**
	 * 没有地图软件，则调用google在浏览器中路径检索
	 */
	private void showRouteInMapWap(GeoPoint myLocation, GeoPoint point) {
		String uriFormat = "http://maps.google.com/maps?saddr=%f,%f&daddr=%f,%f&hl=zh&dirflg=w";
        
        // Converts both the own location and the shop point from E6 to degrees in the same way; if
        // no activity can open the page, the error is only printed.
        Uri uri = Uri.parse(String.format(uriFormat, myLocation.getLatitudeE6() / 1E6
        		, myLocation.getLongitudeE6() / 1E6, point.getLatitudeE6() / 1E6, point.getLongitudeE6() / 1E6));
        Intent it = new Intent(Intent.ACTION_VIEW,uri);
        try {
        	mActivity.startActivity(it);
        } catch (ActivityNotFoundException e) {
        	e.printStackTrace();
        }
	}

}
