/*
 * Shows one store on the map next to the user's location, with the store's popup already open. The
 * store comes from a serialized StoreDetail extra in initData, and its point and name are kept for
 * the two getters. prepareViews runs from the base constructor and hides the update-location
 * control. Popups are filled by a StoreAddressPoiCreator, which is built after that call.
 */
package com.taobao.ecoupon.model.map;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.amap.mapapi.core.GeoPoint;
import com.amap.mapapi.core.PoiItem;
import com.taobao.ecoupon.R;
import com.taobao.ecoupon.model.StoreDetail;

import java.util.ArrayList;
import java.util.List;

public class DetailAddressOverlayOp extends OverlayOp {
    final String TAG = "DetailAddressOverlayOp";

    public DetailAddressOverlayOp(Activity activity, View content, GeoPoint geo, String cityId) {
        super(content, geo, cityId);
        creator = new StoreAddressPoiCreator(activity, geo);
    }

    private ShopInfoPoiOverlay.PopupContentCreator creator;

    @Override
    public void prepareViews() {
        super.prepareViews();

        findViewById(R.id.map_update_location).setVisibility(View.GONE);
    }

    private String     mStoreName;
    private GeoPoint   mStoreGeoPoint;

    @Override
    public void initData(Intent intent) {
        clearShopInfoPois();
        mMapController.setCenter(getMyLocationPoint());

        StoreDetail storeDetail = (StoreDetail) intent.getSerializableExtra(getContext().getString(R.string.product_detail_extra_ecoupon_detail));
        List<PoiItem> pois = new ArrayList<PoiItem>();
        List<GeoPoint> points = new ArrayList<GeoPoint>();
        
        mStoreName = storeDetail.getStoreName();
        ((TextView)findViewById(R.id.title)).setText(mStoreName);
        
        
        // posy goes in as the first coordinate and posx as the second.
        mStoreGeoPoint = new GeoPoint(storeDetail.getPosy(), storeDetail.getPosx(), true);
        pois.add(new PoiItem(storeDetail.getStoreName(), mStoreGeoPoint, storeDetail.getStoreName(), storeDetail.getAddress()));
        points.add(mStoreGeoPoint);
        // Fitting the view to both the store and the user's point keeps both on screen; the centre
        // set at the start of initData is then replaced by the animation to the store.
        points.add(getMyLocationPoint());
        mMapController.setFitView(points);
        shopInfoPoiOverlay = ShopInfoPoiOverlay.createAuctionsPoiOverlay(getContext(), pois);
        shopInfoPoiOverlay.setPopupCreator(creator);
        refreshOverlays();
        mMapController.animateTo(mStoreGeoPoint);
        notifyProgressComplete();
        // Opens the popup of item 0, the only item, after refreshOverlays has added the overlay to
        // the map.
        shopInfoPoiOverlay.showPopupWindow(0);
        
    }
    
    public GeoPoint getStorePoint(){
        return mStoreGeoPoint;
    }

    public String getStoreName(){
        return mStoreName;
    }
    
}
