/* Stand-in for the old 2D map SDK (package com.amap.mapapi): plain replacement with only the members this app calls. */
package com.amap.mapapi.core;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A point of interest with an id. The parcel carries id, point, title and snippet (not the marker).
 */
public class PoiItem extends OverlayItem implements Parcelable {

	private final String mPoiId;

	public PoiItem(String poiId, GeoPoint point, String title, String snippet) {
		super(point, title, snippet);
		mPoiId = poiId;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mPoiId);
		getPoint().writeToParcel(dest, flags);
		dest.writeString(getTitle());
		dest.writeString(getSnippet());
	}

	public static final Parcelable.Creator<PoiItem> CREATOR = new Parcelable.Creator<PoiItem>() {
		@Override
		public PoiItem createFromParcel(Parcel in) {
			String id = in.readString();
			GeoPoint point = GeoPoint.CREATOR.createFromParcel(in);
			String title = in.readString();
			String snippet = in.readString();
			return new PoiItem(id, point, title, snippet);
		}

		@Override
		public PoiItem[] newArray(int size) {
			return new PoiItem[size];
		}
	};
}
