/*
 * Holds the Context shared by the storage classes in this package, which read it through the
 * package-private getContext. init must be called before any of them is used.
 */
package com.taobao.ecoupon.storage;

import android.content.Context;
import android.content.SharedPreferences;

import com.taobao.ecoupon.R;

public class StorageHelper {
    private static Context sContext;

    public static void init(Context context) {
        sContext = context;
    }

    static Context getContext() {
        return sContext;
    }

    /**
     * Both getters return null when init has not been called; otherwise they look up the file
     * named by a string resource on every call.
     */
    public static SharedPreferences getSavedECouponSharedPreferences() {
        return sContext != null ? sContext.getSharedPreferences(sContext.getString(R.string.savedecoupon_storage_name), Context.MODE_PRIVATE) : null;
    }

    public static SharedPreferences getUpdateSharedPreferences() {
        return sContext != null ? sContext.getSharedPreferences(sContext.getString(R.string.update_storage_name), Context.MODE_PRIVATE) : null;
    }


}
