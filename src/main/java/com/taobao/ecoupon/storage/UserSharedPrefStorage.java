/*
 * Saves the logged-in user's name, token, id and auto-login flag in a private SharedPreferences
 * file. A lazily created single instance implements UserStorage. saveUser and getUser move all
 * four values between a User object and the file, and each write is committed on its own.
 */
package com.taobao.ecoupon.storage;

import android.content.Context;
import android.content.SharedPreferences;

import com.taobao.ecoupon.R;

public class UserSharedPrefStorage implements UserStorage {
    private static UserSharedPrefStorage sUserStorage;
    @SuppressWarnings("FieldCanBeLocal")
    private SharedPreferences mSharedPref;

    /**
     * Needs StorageHelper.init to have run first, or the context is null.
     */
    public UserSharedPrefStorage() {
        Context context = StorageHelper.getContext();
        mSharedPref = context.getSharedPreferences(
                context.getString(R.string.save_user_pref),
                Context.MODE_PRIVATE);
    }

    public static UserSharedPrefStorage getInstance() {
        if(sUserStorage == null) {
            sUserStorage = new UserSharedPrefStorage();
        }

        return sUserStorage;
    }

    /**
     * Makes four separate commits, one per value, so the saved values change one at a time as each
     * commit completes.
     */
    public void saveUser(User user) {
        Context context = StorageHelper.getContext();
        savePrefString(context.getString(R.string.login_username), user.getUsername());
        savePrefString(context.getString(R.string.login_token), user.getToken());
        savePrefString(context.getString(R.string.login_user_id), user.getUserId());
        savePrefBoolean(context.getString(R.string.login_autologin), user.isAutoLogin());
    }

    /**
     * Putting null for a key removes it, so only the token is erased; the username, id and
     * auto-login flag stay stored.
     */
    public void clearAutoLogin() {
        savePrefString(StorageHelper.getContext().getString(R.string.login_token), null);
    }

    /**
     * Missing entries come back as null strings and false for the auto-login flag.
     */
    public User getUser() {
        String username = getUsername();
        String token = getToken();
        String userId = getUserId();
        boolean autologin = isAutoLogin();
        return new User(username, token, userId, autologin);
    }

    public String getUserId() {
        Context context = StorageHelper.getContext();
        return mSharedPref.getString(context.getString(R.string.login_user_id), null);
    }

    public String getUsername() {
        Context context = StorageHelper.getContext();
        return mSharedPref.getString(context.getString(R.string.login_username), null);
    }

    public String getToken() {
        Context context = StorageHelper.getContext();
        return mSharedPref.getString(context.getString(R.string.login_token), null);
    }

    public boolean isAutoLogin() {
        Context context = StorageHelper.getContext();
        return mSharedPref.getBoolean(context.getString(R.string.login_autologin), false);
    }

    /**
     * Each call opens its own editor and commits at once, synchronously.
     */
    private void savePrefString(String key, String value) {
        SharedPreferences.Editor editor = mSharedPref.edit();
        editor.putString(key, value);
        editor.commit();
    }

    private void savePrefBoolean(String key, boolean value) {
        SharedPreferences.Editor editor = mSharedPref.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }
}
