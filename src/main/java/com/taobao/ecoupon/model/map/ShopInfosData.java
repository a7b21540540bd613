/*
 * Turns a list of ShopInfo into two matching lists, the map items and their points, and supplies
 * the category marker drawables for them. Each item gets an unselected marker looked up by its
 * category id. The marker is loaded once into a static field and then reused, so all items of a
 * category share one Drawable. getCategoryPopupMarkerMap builds a new map of selected drawables
 * for the same eight ids, which the overlay uses to choose the popup background.
 */
package com.taobao.ecoupon.model.map;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import com.amap.mapapi.core.GeoPoint;
import com.amap.mapapi.core.PoiItem;
import com.amap.mapapi.map.PoiOverlay;
import com.taobao.ecoupon.R;
import com.taobao.ecoupon.model.NearbyShopCategory;
import com.taobao.ecoupon.model.ShopInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ShopInfosData {
	
	/**
	 * Returns null for a null or empty list, so callers must check the result before reading its
	 * lists.
	 */
	public static ShopInfosData createShopInfosDataFromShopInfos(Resources res, List<ShopInfo> shopInfos, NearbyShopCategory category) {
		ShopInfosData data = null;
		if (shopInfos != null && !shopInfos.isEmpty()) {
			data = new ShopInfosData();
			ArrayList<PoiItem> shopInfoPoiItems = new ArrayList<PoiItem>();
			ArrayList<GeoPoint> shopInfoPoints = new ArrayList<GeoPoint>();
			shopInfoPoints.ensureCapacity(shopInfos.size());
			// Items and points are added in input order, so one index refers to the same shop in
			// both lists.
			for (int i = 0; i < shopInfos.size(); i++) {
				ShopInfo shopInfo = shopInfos.get(i);
				ShopInfoPoiItem shopInfoItem = ShopInfoPoiItem.createFromAuctionsPoi(shopInfo);
				// A non-null category overwrites each shop's own category before the marker lookup
				// below reads it back.
				if (category != null) {
					shopInfoItem.getShopInfo().setCategory(category);
				}
				// shopInfo and the item's ShopInfo are the same object, so the overwrite above
				// also applies to this lookup.
				shopInfoItem.setMarker(getCategoryMarker(res, shopInfo.getCategory()));
				shopInfoPoiItems.add(shopInfoItem);
				shopInfoPoints.add(shopInfoItem.getPoint());
			}
			data.shopInfoPoiItems = shopInfoPoiItems;
			data.shopInfoPoints = shopInfoPoints;
		}
		return data;
	}
	
	public ShopInfosData() {}
	
	/**
	 * 酒店
	 */
	private static Drawable hotelMark; 
	
	/**
	 * 铁路交通
	 */
	private static Drawable trainMark; 
	
	/**
	 * 休闲娱乐
	 */
	private static Drawable recreationMark; 
	
	/**
	 * 旅游景点
	 */
	private static Drawable tourismMark;
	
	/**
	 * 餐饮
	 */
	private static Drawable foodMark;  
	
	/**
	 * 超市
	 */
	private static Drawable supermarketMark;
	
	/**
	 * 生活服务
	 */
	private static Drawable serviceMark;
	
	/**
	 * 电影
	 */
	private static Drawable movieMark;
	
	/**
	 * 其它
	 */
	private static Drawable otherMark; 
	
	
	/**
	 * Each drawable is loaded from the first Resources passed in, bounded bottom-centre and kept
	 * in its static field for later calls. Any id outside the eight cases gets the other marker,
	 * so category 0 returns other_icon_unselected.
	 */
	public static Drawable getCategoryMarker(Resources res, int category) {
		Drawable ret = null;
		
		switch (category) {
		//饮食
		case 50008075:
			if(foodMark == null) {
				foodMark = res.getDrawable(R.drawable.food_icon_unselected);
				PoiOverlay.boundCenterBottom(foodMark);  
			}
			ret = foodMark;
			break;
		//酒店
		case 50011949:
			if(hotelMark == null) {
				hotelMark = res.getDrawable(R.drawable.hotel_icon_unselected);
				PoiOverlay.boundCenterBottom(hotelMark);
			}
			ret = hotelMark;
			break;
		//休闲娱乐
		case 50026523:
			if(recreationMark == null) {
				recreationMark = res.getDrawable(R.drawable.recreation_icon_unselected);
				PoiOverlay.boundCenterBottom(recreationMark);
			}
			ret = recreationMark;
			break;
		//旅游景点
		case 50025707:
			if(tourismMark == null) {
				tourismMark = res.getDrawable(R.drawable.tourism_icon_unselected);
				PoiOverlay.boundCenterBottom(tourismMark);
			}
			ret = tourismMark;
			break;
		//电影
		case 50025110:
			if(movieMark == null) {
				movieMark = res.getDrawable(R.drawable.movie_icon_unselected);
				PoiOverlay.boundCenterBottom(movieMark);
			}
			ret = movieMark;
			break;
		//生活服务
		case 50025111:
			if (serviceMark == null) {
				serviceMark = res.getDrawable(R.drawable.service_icon_unselected);
				PoiOverlay.boundCenterBottom(serviceMark);
			}
			ret = serviceMark;
			break;
		//超市
		case 50019095:
			if(supermarketMark == null) {
				supermarketMark = res.getDrawable(R.drawable.supermarket_icon_unselected);
				PoiOverlay.boundCenterBottom(supermarketMark);
			}
			ret = supermarketMark;
			break;
		//铁路交通
		case 50014927:
			if(trainMark == null) {
				trainMark = res.getDrawable(R.drawable.train_icon_unselected);
				PoiOverlay.boundCenterBottom(trainMark);
			}
			ret = trainMark;
			break;
		default:
			if(otherMark == null) {
				otherMark = res.getDrawable(R.drawable.other_icon_unselected);
				PoiOverlay.boundCenterBottom(otherMark);
			}
			ret = otherMark;
			break;
		}

		
		return ret;
	}
	
	
	/**
	 * A new map with new drawables is built on each call, and none is bounded here; the overlay
	 * bounds the one it picks. Ids that are not keys here fall back to other_icon_selected in the
	 * overlay.
	 */
	public static Map<Integer, Drawable> getCategoryPopupMarkerMap(Resources res) {
		HashMap<Integer, Drawable> map = new HashMap<Integer, Drawable>();
		map.put(50008075, res.getDrawable(R.drawable.food_icon_selected));
		map.put(50011949, res.getDrawable(R.drawable.hotel_icon_selected));
		map.put(50025110, res.getDrawable(R.drawable.movie_icon_selected));
		map.put(50026523, res.getDrawable(R.drawable.recreation_icon_selected));
		map.put(50025111, res.getDrawable(R.drawable.service_icon_selected));
		map.put(50019095, res.getDrawable(R.drawable.supermarket_icon_selected));
		map.put(50025707, res.getDrawable(R.drawable.tourism_icon_selected));
		map.put(50014927, res.getDrawable(R.drawable.train_icon_selected));
		return map;
	}
	
	
	
	/**
	 * Set only by the factory, so both lists stay null on an instance made with the public
	 * constructor.
	 */
	public ArrayList<GeoPoint> shopInfoPoints;
	public ArrayList<PoiItem> shopInfoPoiItems;

}
