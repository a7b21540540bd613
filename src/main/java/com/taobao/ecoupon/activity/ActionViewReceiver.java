package com.taobao.ecoupon.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.amap.mapapi.core.GeoPoint;
import com.taobao.ecoupon.R;
import com.taobao.ecoupon.activity.params.NearbyHomeParam;
import com.taobao.ecoupon.utils.UrlChecker;
import com.taobao.locallife.joybaselib.utils.JoyPrint;
import com.taobao.locallife.joybaselib.utils.MethodsParser;
import com.taobao.locallife.joybaselib.utils.MethodsParser.Method;
import com.taobao.wireless.android.utils.Build;

import java.util.HashMap;
import java.util.Map;

/**
 * 处理taobaolife://类型的URI，并跳转
 * 
 */
public class ActionViewReceiver extends Activity {
    static final String TAG = "ActionViewReceiver";
    /**
     * Handler table keyed by action name; filled once by the static block below and shared by
     * every instance.
     */
    static Map<String, Method> sProcessMap = new HashMap<String, Method>();

    static {
        sProcessMap.put("nearby", new ShowNearbyMethod());
        sProcessMap.put("item", new ShowECouponDetailMethod());
        sProcessMap.put("search", new ShowSearchMethod());
        sProcessMap.put("seller", new ShowStoreMethod());
        sProcessMap.put("browser", new ShowUrlMethod());
        sProcessMap.put("login", new LoginMethod());
        sProcessMap.put("scancode", new ScanCodeMethod());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        Uri uri = intent.getData();
        MethodsParser.parse(this, uri, sProcessMap);

        // Runs unconditionally, so the receiver closes whether or not any handler started an
        // activity.
        finish();
    }

    /**
     * Opens the code scanner; the parameter map is not read.
     */
    static class ScanCodeMethod implements Method {

        @Override
        public void invoke(Context context, Map<String, String> map) {
            Intent intent = new Intent(context, QbarScannerActivity.class);
            // CLEAR_TOP together with SINGLE_TOP reuses an instance of the target already in the
            // task instead of stacking a second copy.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra(context.getString(R.string.back_to_nearbyhome), true);
            context.startActivity(intent);
        }
    }

    /**
     * Opens the login screen without the back_to_nearbyhome extra; the parameter map is not read.
     */
    static class LoginMethod implements Method {

        @Override
        public void invoke(Context context, Map<String, String> map) {
            Intent intent = new Intent(context, LoginActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            context.startActivity(intent);
        }
    }

    /**
     * Opens the in-app browser on the "url" parameter; nothing starts when the map is null, the
     * key is missing or the host check fails.
     */
    static class ShowUrlMethod implements Method {

        @Override
        public void invoke(Context context, Map<String, String> map) {
            // Only the app's own hosts open in the app's browser.
            if (map != null && map.get("url") != null && UrlChecker.checkUrlAuthority(map.get("url"))) {
                Intent intent = new Intent(context, BrowserActivity.class);
                intent.putExtra(context.getString(R.string.back_to_nearbyhome), true);
                // BrowserActivity reads this extra as its start page and falls back to its own
                // home URL when it is empty.
                intent.putExtra(context.getString(R.string.browser_init_url), map.get("url"));
                context.startActivity(intent);
            }
        }
    }

    /**
     * Opens a store page for the "id" parameter; skipped silently when the map or the id is
     * missing.
     */
    static class ShowStoreMethod implements Method {

        @Override
        public void invoke(Context context, Map<String, String> map) {
            if (map != null && map.get("id") != null) {
                Intent intent = new Intent(context, StoreActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtra(context.getString(R.string.back_to_nearbyhome), true);
                intent.putExtra(context.getString(R.string.query_store_ecoupon_extra_storeid), map.get("id"));
                context.startActivity(intent);
            }
        }

    }

    static class ShowSearchMethod implements Method {

        @Override
        public void invoke(Context context, Map<String, String> map) {
            // A null map, a missing key and an empty value all count as no keyword, so an empty q
            // goes to the search home while q=coffee opens results for "coffee".
            String keyword = (map == null ? null : map.get("q"));

            if (TextUtils.isEmpty(keyword)) {
                Intent intent = new Intent(context, SearchHomeActivity.class);
                // Unlike the other branches, this one uses NEW_TASK instead of the clear-top pair.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra(context.getString(R.string.back_to_nearbyhome), true);
                context.startActivity(intent);
            } else {
                Intent intent = new Intent(context, SearchResultActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtra(context.getString(R.string.back_to_nearbyhome), true);
                intent.putExtra(context.getString(R.string.search_keyword), keyword);
                context.startActivity(intent);
            }

        }

    }

    /**
     * Opens coupon detail for the "id" parameter together with a fixed map position.
     */
    static class ShowECouponDetailMethod implements Method {

        @Override
        public void invoke(Context context, Map<String, String> map) {
            JoyPrint.i(TAG, "data=" + map);
            JoyPrint.i(TAG, "getId");
            String id = map.get("id");

            JoyPrint.i(TAG, "getPoint");
            // Build's client-city coordinates are scaled down by 100000, Y passed first and X
            // second; a stored 3912345, for example, becomes 39.12345.
            GeoPoint gp = new GeoPoint(Build.CLIENT_CITY_LOCATION_Y / 100000d, Build.CLIENT_CITY_LOCATION_X / 100000d,
                    true);

            Intent intent = new Intent(context, ECouponDetailActivity.class);
            intent.putExtra(context.getString(R.string.query_store_ecoupon_extra_auctionid), id);
            intent.putExtra(context.getString(R.string.query_store_ecoupon_view_pos), gp);
            intent.putExtra(context.getString(R.string.back_to_nearbyhome), true);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            JoyPrint.i(TAG, "start");
            context.startActivity(intent);
        }

    }

    /**
     * Opens the nearby list; category_id, scope_id and order_by are passed through as read, null
     * when absent, inside one NearbyHomeParam extra, and no back_to_nearbyhome extra is set.
     */
    static class ShowNearbyMethod implements Method {

        @Override
        public void invoke(Context context, Map<String, String> map) {
            Intent intent = new Intent(context, NearbyActivity.class);

            String categoryId = map.get("category_id");
            String scopeId = map.get("scope_id");
            String orderBy = map.get("order_by");
            NearbyHomeParam nearbyParams = new NearbyHomeParam(categoryId, scopeId, orderBy);
            intent.putExtra(context.getString(R.string.nearby_home_param), nearbyParams);

            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            context.startActivity(intent);
        }

    }

}
