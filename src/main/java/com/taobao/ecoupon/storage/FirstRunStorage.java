/*
 * Keeps one boolean flag in a private SharedPreferences file. It reads false until set() is
 * called, and true from then on, across restarts. Like the other storage classes, it needs
 * StorageHelper.init to have run before first use.
 */
package com.taobao.ecoupon.storage;

import android.content.Context;
import android.content.SharedPreferences;

import com.taobao.ecoupon.R;

public class FirstRunStorage {
    private static FirstRunStorage sFirstRunStorage;
    private SharedPreferences mFirstRunPref;

    public FirstRunStorage() {
        Context context = StorageHelper.getContext();
        mFirstRunPref = context.getSharedPreferences(
                context.getString(R.string.save_firstrun_pref),
                Context.MODE_PRIVATE);
    }

    public static FirstRunStorage getInstance() {
        if (sFirstRunStorage == null) {
            sFirstRunStorage = new FirstRunStorage();
        }
        return sFirstRunStorage;
    }

    /**
     * Only ever writes true; no method here clears the flag again.
     */
    public synchronized void set() {
        savePrefBoolean(StorageHelper.getContext().getString(R.string.save_firstrun_keyname), true);
    }

    /**
     * Returns false when the key has never been written.
     */
    public synchronized boolean get() {
        Context context = StorageHelper.getContext();
        return mFirstRunPref.getBoolean(context.getString(R.string.save_firstrun_keyname), false);
    }

    private void savePrefBoolean(String key, Boolean value) {
        SharedPreferences.Editor editor = mFirstRunPref.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

}
