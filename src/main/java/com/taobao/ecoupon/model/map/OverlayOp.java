/*
 * Base for the map screens. It owns the map view and controller found in a content view, the
 * current location and city, the shop POI overlay and the location marker overlay. The constructor
 * records the location and then calls prepareViews; subclasses override that method, so their
 * override runs before their own field initializers. Subclasses fill shopInfoPoiOverlay, calling
 * clearShopInfoPois before replacing it and refreshOverlays afterwards, and they report loading
 * through the optional ProgressCallback. initData, executeTransaction, createOverlay and
 * getOnTouchListener are hooks with empty defaults.
 */
package com.taobao.ecoupon.model.map;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.amap.mapapi.core.GeoPoint;
import com.amap.mapapi.map.MapController;
import com.amap.mapapi.map.MapView;
import com.amap.mapapi.map.Overlay;
import com.amap.mapapi.map.PoiOverlay;
import com.taobao.ecoupon.R;

import java.util.List;

public class OverlayOp {
    static final boolean SHOW_LOG = true;
    static final String TAG = "OverlayOp";

    private View         mContent;
    protected MapController mMapController;
    protected MapView       mMapView;
    protected String curCityId;
    /**
     * The current shop overlay; it is null when no shops are shown.
     */
    protected ShopInfoPoiOverlay shopInfoPoiOverlay;

    public OverlayOp(View content, GeoPoint geo, String cityId) {
        mContent = content;
        // setMyLocation runs before prepareViews so that prepareViews can centre the map on the
        // point.
        setMyLocation(geo, cityId);
        prepareViews();
    }

    public static interface ProgressCallback {
        public void onProgressBegin();

        public void onProgressComplete();
    }

    protected CurLocationOverlay    myLocationOverlay;
    private ProgressCallback progressCallback;
    /**
     * Extra POI overlays that are cleared and refreshed alongside the shop overlay; both loops
     * skip it when null.
     */
    protected List<ShopInfoPoiOverlay> mOverlays;

    public void prepareViews() {
        findViewById(R.id.light_progress).setVisibility(View.GONE);

        mMapView = (MapView) findViewById(R.id.map_view);
        mMapController = mMapView.getController();
        // With no known location, the map keeps its default centre.
        if (myLocGeoPoint != null) {
            mMapController.setCenter(myLocGeoPoint);
        }
    }

    public void initData(Intent intent) {

    }

    public void setProgressCallback(ProgressCallback callback){
        progressCallback = callback;
    }

    /**
     * sets the current location point and city id
     * 
     * @param geo
     *            current geo point
     * @param cityId
     *            current city id
     */
    public void setMyLocation(GeoPoint geo, String cityId) {
        setMyLocationPoint(geo);
        curCityId = cityId;
    }
    
    public void moveCenterToMyLocation(){
        // Does nothing until prepareViews has found the map view.
        if(mMapView!=null) {
            mMapView.getController().animateTo(myLocGeoPoint);
        }
    }

    protected GeoPoint myLocGeoPoint;

    public void setMyLocationPoint(GeoPoint point) {
        myLocGeoPoint = point;
        // Dropping the marker overlay makes the next refreshOverlays build it at the new point.
        myLocationOverlay = null;
    }

    public GeoPoint getMyLocationPoint() {
        return myLocGeoPoint;
    }

    public String getCityId() {
        return curCityId;
    }

    public void executeTransaction(GeoPoint curPoint) {

    }

    public PoiOverlay createOverlay() {
        return null;
    }

    public void clearShopInfoPois() {
        if (shopInfoPoiOverlay != null) {
            // Each overlay's popup is closed and the overlay is taken off the map before the
            // reference is dropped, so no popup is left after a clear.
            shopInfoPoiOverlay.closePopupWindow();
            shopInfoPoiOverlay.removeFromMap();
            mMapView.getOverlays().remove(shopInfoPoiOverlay);
            shopInfoPoiOverlay = null;
        }

        if (mOverlays != null && !mOverlays.isEmpty()) {
            for (int i=0; i<mOverlays.size();i++) {
                PoiOverlay poiOverlay = mOverlays.get(i);
                poiOverlay.closePopupWindow();
                poiOverlay.removeFromMap();
                mMapView.getOverlays().remove(poiOverlay);
            }
            mOverlays.clear();
        }
    }

    protected void refreshOverlays() {
        List<Overlay> rtOverlays = mMapView.getOverlays();
        // The map's whole overlay list is rebuilt on every call: the shop overlay first, then the
        // extra overlays, then the location marker last.
        rtOverlays.clear();
        if (myLocationOverlay == null) {
            // Built lazily with the subclass's touch listener, which may be null.
            myLocationOverlay = new CurLocationOverlay(getContext(), getMyLocationPoint());
            myLocationOverlay.setOnTouchListener(getOnTouchListener());            
        }

        if (shopInfoPoiOverlay != null) {
            rtOverlays.add(shopInfoPoiOverlay);
            shopInfoPoiOverlay.addToMap(mMapView);
        }

        if (mOverlays != null && !mOverlays.isEmpty()) {
            rtOverlays.addAll(mOverlays);
            for (int i = 0; i < mOverlays.size(); ++i) {
                mOverlays.get(i).addToMap(mMapView);
            }
        }

        rtOverlays.add(myLocationOverlay);
        mMapView.invalidate();
    }
    
    public GeoPoint getMapCenter(){
        return mMapView.getMapCenter();
    }

    public void notifyProgressBegin(){
        if(progressCallback!=null){
            progressCallback.onProgressBegin();
        }
    }
    
    public void notifyProgressComplete(){
        if(progressCallback!=null){
            progressCallback.onProgressComplete();
        }
    }
    
    protected Context getContext() {
        // The context and all view lookups come from the content view passed to the constructor.
        return mContent.getContext();
    }

    protected View findViewById(int id) {
        return mContent.findViewById(id);
    }
    
    protected View.OnTouchListener getOnTouchListener(){
    	return null;
    }
}
