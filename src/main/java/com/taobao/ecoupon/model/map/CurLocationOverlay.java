/*
 * Draws a single marker for the current location on the map using the ItemizedOverlay model, and
 * can pass its touch events to an outside listener. The constructor stores the point before
 * populate(), which asks size() and createItem() for the item. A null point yields zero items, so
 * nothing is drawn. OverlayOp creates this overlay in refreshOverlays and sets its touch listener
 * right after construction.
 */
package com.taobao.ecoupon.model.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;

import com.amap.mapapi.core.GeoPoint;
import com.amap.mapapi.core.OverlayItem;
import com.amap.mapapi.map.ItemizedOverlay;
import com.amap.mapapi.map.MapView;
import com.taobao.ecoupon.R;

public class CurLocationOverlay extends ItemizedOverlay<OverlayItem> {

    public CurLocationOverlay(Context context, GeoPoint geo) {
        super(boundCenter(context.getResources().getDrawable(R.drawable.ic_loc_point_cur)));
        mContext = context;
        mMarker = boundCenter(context.getResources().getDrawable(R.drawable.ic_loc_point_cur));
        this.mGeoPoint = geo;
        populate();
    }

    private OverlayItem        curLocItem;
    protected Context          mContext;
    private Drawable           mMarker;
    private GeoPoint           mGeoPoint;
    private View.OnTouchListener touchListener;

    @Override
    protected OverlayItem createItem(int i) {
        // Every index returns the same cached item, which fits because size() reports at most one.
        if (curLocItem == null) {
            curLocItem = new OverlayItem(mGeoPoint, "", "");
        }
        return curLocItem;
    }

    @Override
    public int size() {
        // One item when a location is known, none when the point is null.
        return mGeoPoint != null ? 1 : 0;
    }

    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        super.draw(canvas, mapView, shadow);
        boundCenter(mMarker);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event, MapView mapview) {
        // A listener that has been set takes over entirely and its return value becomes the
        // result; the map view is passed to it as the touched view.
        return touchListener != null ? touchListener.onTouch(mapview, event) : super.onTouchEvent(event, mapview);
    }

    public void setOnTouchListener(View.OnTouchListener touchListener) {
        this.touchListener = touchListener;
    }
}
