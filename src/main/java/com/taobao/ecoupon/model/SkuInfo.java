/*
 * Parses one SKU entry from JSON, with its id, stock quantity, price and list of property/value
 * pairs, and offers a formatted price and an order-sensitive hash over the pairs. Any missing
 * required key, a null argument or a propertyList that is not an array makes createFromJson return
 * null.
 */
package com.taobao.ecoupon.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SkuInfo {
	private List<SkuPropertyInfo> mSkuList;
	private long mQuantity;
	private double mPrice;
	private long mSkuId;
	
	public static SkuInfo createFromJson(JSONObject json){
		SkuInfo skuInfo = new SkuInfo();
		
        try {
    		skuInfo.mSkuId = json.getLong("skuId");
			skuInfo.mQuantity = json.getLong("quantity");
			skuInfo.mPrice = json.getDouble("price");
			
			JSONArray propertyJsonArray = json.getJSONArray("propertyList");
			
			int num=propertyJsonArray.length();
			for(int i=0;i<num;i++){
				// Property entries that fail to parse come back null and are skipped, so the list
				// can be shorter than the array.
				SkuPropertyInfo sku = SkuPropertyInfo.createFromJson(propertyJsonArray.getJSONObject(i));
				if(sku!=null)
					skuInfo.mSkuList.add(sku);
			}
        }catch (Exception e) { 
			skuInfo = null; 
		} 

        return skuInfo;
	}
	
	/**
	 * The list is created here, so createFromJson relies on this constructor having run before it
	 * adds entries.
	 */
	public SkuInfo(){
		mSkuList = new ArrayList<SkuPropertyInfo>();
	}
	
	public List<SkuPropertyInfo> getPropertyInfoList(){
		return mSkuList;
	}
	
	public String getPrice(){
		return "\uffe5"+String.format("%1$.2f", mPrice);
	}
	
	public double getRawPrice(){
		return mPrice;
	}
	
	public long getQuantity(){
		return mQuantity;
	}
	
	public String getSkuId(){
		return String.format("%1$d", mSkuId);
	}
	
	/**
	 * Same 31-based fold as List.hashCode: for hashes a then b it gives (31 + a) * 31 + b, so the
	 * same pairs in another order usually hash differently.
	 */
	public int calcSkuListHash(){
		int result = 1;
		for(SkuPropertyInfo p : mSkuList){
			result = result*31 + (p.hashCode());
		}
		
		return result;
	}
}
