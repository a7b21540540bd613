/*
 * Shows a set of stores passed in through the intent, with popups filled by a
 * StoreAddressPoiCreator. initData reads a PoiItem list and an optional GeoPoint list from
 * parcelable extras. It then replaces any current shop overlay with one built from the items and
 * refreshes the map. The view is fitted to the points only when that list is present; otherwise
 * the centre set in prepareViews stays.
 */
package com.taobao.ecoupon.model.map;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.amap.mapapi.core.GeoPoint;
import com.amap.mapapi.core.PoiItem;
import com.taobao.ecoupon.R;

import java.util.ArrayList;

public class MoreStoresOverlayOp extends OverlayOp {
    public MoreStoresOverlayOp(View content, Activity activity, GeoPoint geo, String cityId) {
        super(content, geo, cityId);
        mActivity = activity;
        creator = new StoreAddressPoiCreator(activity, geo);
    }

    private Activity                        mActivity;
    private ShopInfoPoiOverlay.PopupContentCreator creator;

    @Override
    public void prepareViews() {
        super.prepareViews();
        // Runs from within the base constructor, so only superclass state and the content view are
        // available here.
        findViewById(R.id.map_update_location).setVisibility(View.GONE);
    }

    @Override
    public void initData(Intent intent) {
        ArrayList<PoiItem> pois = intent.getParcelableArrayListExtra(getContext().getString(R.string.map_view_more_store_pois));
        ArrayList<GeoPoint> points = intent.getParcelableArrayListExtra(getContext().getString(R.string.map_view_more_store_points));
        
        clearShopInfoPois();
        shopInfoPoiOverlay = ShopInfoPoiOverlay.createAuctionsPoiOverlay(getContext(), pois);
        shopInfoPoiOverlay.setPopupCreator(creator);
        refreshOverlays();
        if(points!=null){
            mMapController.setFitView(points);
        }
        notifyProgressComplete();
    }
    
}
