/* Stand-in for the old 2D map SDK (package com.amap.mapapi): plain replacement with only the members this app calls. */
package com.amap.mapapi.core;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A point on the earth, kept as microdegrees (degrees * 1E6).
 */
public class GeoPoint implements Parcelable {

	private final int mLatitudeE6;
	private final int mLongitudeE6;

	/**
	 * Takes degrees. The flag is always passed as true by the callers and changes nothing here.
	 */
	public GeoPoint(double latitude, double longitude, boolean isDegrees) {
		mLatitudeE6 = (int) Math.round(latitude * 1E6);
		mLongitudeE6 = (int) Math.round(longitude * 1E6);
	}

	private GeoPoint(Parcel in) {
		mLatitudeE6 = in.readInt();
		mLongitudeE6 = in.readInt();
	}

	public int getLatitudeE6() {
		return mLatitudeE6;
	}

	public int getLongitudeE6() {
		return mLongitudeE6;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof GeoPoint)) {
			return false;
		}
		GeoPoint other = (GeoPoint) obj;
		return other.mLatitudeE6 == mLatitudeE6 && other.mLongitudeE6 == mLongitudeE6;
	}

	@Override
	public int hashCode() {
		return mLatitudeE6 * 31 + mLongitudeE6;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(mLatitudeE6);
		dest.writeInt(mLongitudeE6);
	}

	public static final Parcelable.Creator<GeoPoint> CREATOR = new Parcelable.Creator<GeoPoint>() {
		@Override
		public GeoPoint createFromParcel(Parcel in) {
			return new GeoPoint(in);
		}

		@Override
		public GeoPoint[] newArray(int size) {
			return new GeoPoint[size];
		}
	};
}
