package com.taobao.ecoupon.activity.params;

import android.os.Parcel;
import android.os.Parcelable;

import com.taobao.ecoupon.view.NearbyCategorySelector;

/**
 * Para for api.homepage
 */
public class NearbyHomeParam implements Parcelable {
	
	/**
	 * Required by Parcelable. It rebuilds instances through the private Parcel constructor.
	 */
	public static final Parcelable.Creator<NearbyHomeParam> CREATOR
			= new Parcelable.Creator<NearbyHomeParam>() {
		@Override
		public NearbyHomeParam createFromParcel(Parcel source) {
			return new NearbyHomeParam(source);
		}

		@Override
		public NearbyHomeParam[] newArray(int size) {
			return new NearbyHomeParam[size];
		}
	};
	
	/**
	 * All three values are kept as strings, including the numeric codes for scope and order.
	 */
	public NearbyHomeParam(String categoryId,String scopeId,
		String orderBy){
		mCategoryId = categoryId;
		mScopeId = scopeId;
		mOrderBy = orderBy;
	}
	/**
	 * 类别ID，类别的ID,通过categories返回的ID 
	 */
	private String mCategoryId;
	/**
	 * 范围。0:全城 1:当前位置
	 */
	private String mScopeId;

	/**
	 * 排序方式。1距离 2评价 3销售
	 */
	private String mOrderBy;
	
	/**
	 * Selects this category, scope and order in the home screen's selectors, without a refresh. Scope 1 is the
	 * selectors' default (5千米); order 1 is 综合排序 (nearest first), 3 销量最高; 评价 has no sort here.
	 */
	public void select(NearbyCategorySelector category, NearbyCategorySelector scope, NearbyCategorySelector order) {
		category.setSelectedById(mCategoryId, false);
		if ("0".equals(mScopeId)) {
			scope.setSelected(0, 0, false);
		}
		order.setSelectedById("1".equals(mOrderBy) ? "zb" : "3".equals(mOrderBy) ? "sale-desc" : null, false);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order must match the read order in the Parcel constructor. Swapping two writes
		// silently swaps the field values.
		dest.writeString(mCategoryId);
		dest.writeString(mScopeId);
		dest.writeString(mOrderBy);
	}

	private NearbyHomeParam(Parcel source) {
		mCategoryId = source.readString();
		mScopeId = source.readString();
		mOrderBy = source.readString();
		
	}
	

}
