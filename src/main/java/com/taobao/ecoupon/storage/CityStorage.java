/*
 * Saves the selected city's id and name in a private SharedPreferences file named by a string
 * resource. A single lazily created instance reads its Context from StorageHelper, so
 * StorageHelper.init must run before the first getInstance call. The synchronized setCity and
 * getCity read and write both fields as one pair.
 */
package com.taobao.ecoupon.storage;

import android.content.Context;
import android.content.SharedPreferences;

import com.taobao.ecoupon.R;

public class CityStorage {
    private static CityStorage sCityStorage;
    @SuppressWarnings("FieldCanBeLocal")
    private SharedPreferences mCityPref;

    /**
     * StorageHelper.getContext returns null until init has been called, and this constructor then
     * fails.
     */
    public CityStorage() {
        Context context = StorageHelper.getContext();
        mCityPref = context.getSharedPreferences(
                context.getString(R.string.save_city_pref),
                Context.MODE_PRIVATE);
    }

    /**
     * The instance is created on first use and kept for the life of the process.
     */
    public static CityStorage getInstance() {
        if(sCityStorage == null) {
            sCityStorage = new CityStorage();
        }

        return sCityStorage;
    }

    /**
     * A null argument is ignored. The id and name are committed in two separate writes.
     */
    public synchronized void setCity(CityInfo cityInfo) {
        if(cityInfo != null) {
            setCityId(cityInfo.cityId);
            setCityName(cityInfo.cityName);
        }
    }

    /**
     * With nothing saved, both fields of the returned CityInfo are null.
     */
    public synchronized CityInfo getCity() {
        return new CityInfo(getCityId(), getCityName());
    }
    private void setCityId(String cityId) {
        savePrefString(StorageHelper.getContext().getString(R.string.save_cityid_keyname), cityId);
    }

    private void setCityName(String cityName) {
        savePrefString(StorageHelper.getContext().getString(R.string.save_cityname_keyname), cityName);
    }

    private String getCityName() {
        return mCityPref.getString(StorageHelper.getContext().getString(R.string.save_cityname_keyname), null);
    }

    private String getCityId() {
        return mCityPref.getString(StorageHelper.getContext().getString(R.string.save_cityid_keyname), null);
    }

    /**
     * commit writes to disk synchronously before returning.
     */
    private void savePrefString(String key, String value) {
        SharedPreferences.Editor editor = mCityPref.edit();
        editor.putString(key, value);
        editor.commit();
    }


    public static class CityInfo {
        public String cityId;
        public String cityName;
        public CityInfo(String cityId, String cityName) {
            this.cityId = cityId;
            this.cityName = cityName;
        }

    }
}
