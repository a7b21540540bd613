/*
 * Holds a store's address, name, id, phone number, distance and coordinates read from JSON. It
 * implements Serializable so instances can be written out and passed whole. A null argument gives
 * null, missing text becomes an empty string and missing numbers become NaN.
 */
package com.taobao.ecoupon.model;

import java.io.Serializable;

import org.json.JSONObject;

public class StoreDetail implements Serializable{
    /**
     * Fixed so that serialized instances stay readable as long as the field layout stays
     * compatible.
     */
    private static final long serialVersionUID = -1386563099857131664L;
	private String mAddress;
    private String mStoreName;
    private String mStoreId;
    private String mMobile;
    private double mDistance;
    private double mPosx;
    private double mPosy;

    public static StoreDetail createFromJson(JSONObject jsons){
        StoreDetail bean=null;
		if(jsons!=null){
    		bean = new StoreDetail();       
            bean.mAddress = jsons.optString("address");
            bean.mDistance = jsons.optDouble("distance");
            bean.mMobile = jsons.optString("mobile");
            bean.mPosx = jsons.optDouble("posx");
            bean.mPosy = jsons.optDouble("posy");
            bean.mStoreId = jsons.optString("storeId");
            bean.mStoreName = jsons.optString("storeName");
    	} 
    	
        return bean;
    }

    public String getAddress(){
        return mAddress;
    }

    public String getStoreName(){
        return mStoreName;
    }

    public String getStoreId(){
        return mStoreId;
    }

    public String getMobile(){
        return mMobile;
    }

    public double getDistance(){
        return mDistance;
    }
    
    public String getDistanceText(){
    	// Distance is in kilometres. NaN prints as an empty string; below 1.0 the value is
    	// truncated to whole metres, so 0.2567 gives "256m"; otherwise Double.toString is used, so
    	// 2.5 gives "2.5km".
    	return Double.isNaN(mDistance)?"":(mDistance<1.0 ?
                (Integer.valueOf((int)(mDistance*1000)).toString())+"m":
                (Double.valueOf(mDistance).toString()+"km"));
    }

    public double getPosx(){
        return mPosx;
    }

    public double getPosy(){
        return mPosy;
    }
}
