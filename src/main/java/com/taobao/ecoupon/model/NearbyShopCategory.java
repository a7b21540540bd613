package com.taobao.ecoupon.model;

/**
 * The shop categories of the nearby screens, in the order of their button texts. ALL means no
 * category filter; ShopInfo.setCategory stores a value's ordinal.
 */
public enum NearbyShopCategory {
	ALL,
	RESTAURANT,
	ENTERTAINMENT,
	OTHER
}
