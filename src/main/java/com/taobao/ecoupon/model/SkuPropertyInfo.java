/*
 * Represents one SKU property paired with one chosen value, read from JSON, where identity rests
 * only on the two numeric ids. The text fields are kept for display but play no part in equals or
 * hashCode, so two entries with the same ids and different text compare equal and hash alike.
 */
package com.taobao.ecoupon.model;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuPropertyInfo {
	private long mPropertyId;       
	private long mValueId;      
	private String mPropertyText;
	private String mValueText;

	public static SkuPropertyInfo createFromJson(JSONObject json){
		// The placeholder values are overwritten below; if any of the four keys is missing or of
		// the wrong type, the JSONException discards the object and null is returned.
		SkuPropertyInfo skuProperty = new SkuPropertyInfo("", "", 1, 1);
		try {
			skuProperty.mPropertyId = json.getLong("propertyId");
			skuProperty.mValueId = json.getLong("valueId");
			skuProperty.mPropertyText = json.getString("propertyText");
			skuProperty.mValueText = json.getString("valueText");
		} catch (JSONException e) {
			skuProperty = null;
		}
		
		return skuProperty;
	}

	public SkuPropertyInfo(String propertyText, String valueText, long propertyId, long valueId){
		this.mPropertyText = propertyText;
		this.mValueText = valueText;
		this.mPropertyId = propertyId;
		this.mValueId = valueId;
	}

	public long getPropertyId(){
		return mPropertyId;
	}

	public long getValueId(){
		return mValueId;
	}

	public String getPropertyText(){
		return mPropertyText;
	}

	public String getValueText(){
		return mValueText;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Each long is folded to an int by XOR of its high and low halves. With propertyId 1 and
		// valueId 2 the result is 31 * (31 + 1) + 2 = 994.
		result = prime * result + (int) (mPropertyId ^ (mPropertyId >>> 32));
		result = prime * result + (int) (mValueId ^ (mValueId >>> 32));
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		SkuPropertyInfo other = (SkuPropertyInfo) obj;
		if (mPropertyId != other.mPropertyId)
			return false;
		if (mValueId != other.mValueId)
			return false;
		return true;
	}
}
