/*
 * Wraps a ShopInfo as a map point item whose id, position, title and address are read from the
 * shop once, at construction. It keeps its own marker drawable, which getMarker returns whatever
 * state bits are passed. Two items of this type are equal when their points match in both E6
 * coordinates.
 */
package com.taobao.ecoupon.model.map;

import android.graphics.drawable.Drawable;

import com.amap.mapapi.core.GeoPoint;
import com.amap.mapapi.core.PoiItem;
import com.taobao.ecoupon.model.ShopInfo;

public class ShopInfoPoiItem extends PoiItem {
	
	private ShopInfo mShopInfo;
	private Drawable mMarker;
	
	public static ShopInfoPoiItem createFromAuctionsPoi(ShopInfo shopInfo) {
		// A null shop yields null instead of reaching the constructor, which would dereference it.
		return shopInfo == null? null:new ShopInfoPoiItem(shopInfo);
	}
	
	public ShopInfoPoiItem(ShopInfo shopInfo) {
		// posY is passed as latitude and posX as longitude.
		super(shopInfo.getAuctionId(), new GeoPoint(shopInfo.getPosY(), shopInfo.getPosX(), true), shopInfo.getTitle(), shopInfo.getAddress());
		mShopInfo = shopInfo;
	}
	
	public ShopInfo getShopInfo() {
		return mShopInfo;
	}
	
	public void setAuctionsPoi(ShopInfo shopInfo) {
		mShopInfo = shopInfo;
	}

	@Override
	public Drawable getMarker(int stateBitset) {
		return mMarker;
	}

	@Override
	public void setMarker(Drawable drawable) {
		mMarker = drawable;
	}
	
	@Override
	public boolean equals(Object obj) {
		boolean equal = super.equals(obj);
		// For another ShopInfoPoiItem the superclass result is replaced, so only the latitude and
		// longitude E6 values decide equality.
		if(obj != null && obj instanceof ShopInfoPoiItem) {
			PoiItem poi = (PoiItem)obj;
			GeoPoint point = poi.getPoint();
			equal = point.getLatitudeE6() == getPoint().getLatitudeE6() && point.getLongitudeE6() == getPoint().getLongitudeE6();
		} 
		return equal;
	}

}
