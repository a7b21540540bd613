/*
 * Lists the stores where one coupon item can be used, for the auction id in the launching intent.
 * The list adapter is created once. When a new intent arrives with a different id, the adapter is
 * re-pointed at the new id and position instead of being rebuilt. The map button converts every
 * store in the adapter into parallel lists of map points and POIs for the map page. Tapping an
 * address opens a single store on the map, and tapping a phone number opens the dialer. Back is
 * passed to the parent activity when this page is embedded.
 */
package com.taobao.ecoupon.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.mapapi.core.GeoPoint;
import com.amap.mapapi.core.PoiItem;
import com.taobao.ecoupon.ECouponApplication;
import com.taobao.ecoupon.R;
import com.taobao.ecoupon.activity.baseactivities.BaseChildActivity;
import com.taobao.ecoupon.adapter.QueryEcouponMoreStoreAdapter;
import com.taobao.ecoupon.location.LocationManager;
import com.taobao.ecoupon.model.StoreDetail;
import com.taobao.ecoupon.model.map.ShopInfosData;

import java.util.ArrayList;

/**
 * 券券详情页更多适用店铺页
 */
public class ECouponMoreStoreActivity extends BaseChildActivity {
    
    public static final String GROUP_ID = "ECOUPON_MORE_STORE_ACTIVITY";
    
    private QueryEcouponMoreStoreAdapter mEcouponStoreListAdapter;

    /**
     * Starts empty and is replaced by each intent's id. needUpdate compares incoming ids against
     * it.
     */
    private String mAuctionId = "";

    private GeoPoint mViewPoint;

    private ListView mListView;
    
    @Override
    protected String getPageName(){
    	return "适用店铺";
    }
    
    // ------------------------life cycle------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_more_store);
        findViewById(R.id.back_button).setVisibility(View.VISIBLE);
        // 第一次启动界面时初始化数据
        Intent intent = getIntent();
        initStoreIdAndTitle(intent);
        initSlipListView();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // 如果和上次启动不同，则重新加载数据
        if (needUpdate(intent)) {
            // load the new data
            initStoreIdAndTitle(intent);
            initSlipListView();
        }
    }
    
    @Override
    public void onBack(View view) {
        onBackPressed();
    }
    
    @Override
    public void onBackPressed() {
        // When embedded, the parent activity handles back instead of this page finishing itself.
        if(isEmbedded()) {
            getParent().onBackPressed();
        } else {
            super.onBackPressed();
        }
    }

    public void onShowMapClicked(View v) {
        // 振动提示
        Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        // Vibrates for 100 ms before opening the map.
        vibrator.vibrate(100);
        
        Intent intent = new Intent(this,MapViewActivity.class);
        ShopInfosData shopData = createShopInfoData();
        // shopData is null when the adapter has no stores, and in that case no map is opened.
        if(shopData != null){
            intent.putParcelableArrayListExtra(
                            getString(R.string.map_view_more_store_pois), 
                            shopData.shopInfoPoiItems);
            intent.putParcelableArrayListExtra(
                            getString(R.string.map_view_more_store_points), 
                            shopData.shopInfoPoints);
            intent.putExtra(getString(R.string.map_launch_mode), MapViewActivity.MODE_MORE_STORE);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(MapViewActivity.GROUP_ID, intent);
        }
    }

    private ShopInfosData createShopInfoData() {
        ShopInfosData shopData = null;
        // This counts the adapter's own items. The transparent header belongs to the ListView, not
        // the adapter, so indices 0 to count-1 are all stores.
        int count = mEcouponStoreListAdapter.getCount();
        if (count > 0) {
            LocationManager locationmanager = ((ECouponApplication) this.getApplication()).getLocationManager();
            String cityId = locationmanager.getLocation().getCityId();
            if (TextUtils.isEmpty(cityId)) {
            }
            shopData = new ShopInfosData();
            ArrayList<PoiItem> pois = new ArrayList<PoiItem>();
            ArrayList<GeoPoint> points = new ArrayList<GeoPoint>();
            pois.ensureCapacity(count);
            points.ensureCapacity(count);
            for(int i = 0;i<count;i++){
                StoreDetail shop = (StoreDetail)mEcouponStoreListAdapter.getItem(i);
                // Null items are skipped. The two lists may then be shorter than count, but they
                // stay parallel: each index refers to the same store in both.
                if(shop!= null){
                    // posy is passed as the first constructor argument and posx as the second.
                    GeoPoint point = new GeoPoint(shop.getPosy(),shop.getPosx(),true);
                    PoiItem poi = new PoiItem(shop.getStoreId(),point,shop.getStoreName(),shop.getAddress());
                    pois.add(poi);
                    points.add(point);
                }
            }
            shopData.shopInfoPoiItems = pois;
            shopData.shopInfoPoints = points;
        } 
        return shopData;
    }
    
    private void showStoreItemOnMap(StoreDetail store) {
        Intent intent = new Intent(this,MapViewActivity.class);
        // The single store travels under the detail extra key, and the detail-address mode tells
        // the map page to show just that store.
        intent.putExtra(getString(R.string.product_detail_extra_ecoupon_detail), store);
        intent.putExtra(getString(R.string.map_launch_mode), MapViewActivity.MODE_DETAIL_ADDRESS);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(MapViewActivity.GROUP_ID, intent);
    }
    
    private boolean needUpdate(Intent intent) {
        String newAuctionId =
                intent.getStringExtra(getString(R.string.query_more_store_extra_auctionid));
        // Id equality is the only test for a reload. A new view point with the same id does not
        // trigger one.
        if (newAuctionId.equals(mAuctionId)) {
            return false;
        }
        return true;
    }

    private void initStoreIdAndTitle(Intent intent) {
        mAuctionId = intent.getStringExtra(getString(R.string.query_more_store_extra_auctionid));
        mViewPoint = intent.getParcelableExtra(getString(R.string.query_store_ecoupon_view_pos));
        // 设置标题
        String title = getString(R.string.ecoupon_detail_more_store_title_hint);
        setTitle(title);
    }

    // 初始化ListView对象
    private void initSlipListView() {
        // 实例化Activity所关联的ListView
        mListView = (ListView) findViewById(R.id.ecoupon_detail_more_store_list);
        // 得到SystemService
        LayoutInflater layoutInflater =
                (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // initSlipListView also runs on new intents, so the header count check keeps the blank
        // header from being added twice. It is added before setAdapter, which older Android
        // versions require.
        if (layoutInflater != null && mListView.getHeaderViewsCount() == 0) {
            // 插入一段为空的区域
            View headerView = layoutInflater.inflate(R.layout.transparent_view, null);
            if (headerView != null) {
                mListView.addHeaderView(headerView);
                mListView.setHeaderDividersEnabled(false);
            }
        }
        
        if (mListView != null) {
            // Later calls reset the id, and the point only when one is given. A new intent without
            // a view point therefore keeps the previous point.
            if(mEcouponStoreListAdapter == null) {
                if (mViewPoint != null) {
                    mEcouponStoreListAdapter =
                            new QueryEcouponMoreStoreAdapter(this, mAuctionId, mViewPoint);
                } else {
                    mEcouponStoreListAdapter = new QueryEcouponMoreStoreAdapter(this, mAuctionId);
                }
            } else {
                if (mViewPoint != null) {
                    mEcouponStoreListAdapter.resetViewPoint(mViewPoint);
                }
                mEcouponStoreListAdapter.resetAuctionId(mAuctionId);
            }

            // 设定Adapter对象
            mListView.setAdapter(mEcouponStoreListAdapter);
        }
    }


    // 图标按钮点击相关函数定义
    public void onDialClicked(View v) {
        // 获取电话号码字串
        TextView tempPhoneTextView = (TextView) v.findViewById(R.id.more_store_item_store_phone);
        if (tempPhoneTextView != null) {
            String phoneNum = tempPhoneTextView.getText().toString();
            // Strips the label prefix so that only the number goes into the tel URI.
            phoneNum = phoneNum.replace("电话:", "");
            dial(phoneNum);
        }
    }

    // imageView点击事件
    public void onAddressClicked(View v) {
        StoreDetail storeDetail = (StoreDetail) v.getTag();
        if (storeDetail != null) {
            showStoreItemOnMap(storeDetail);
        }
    }

    // ---- tools-----------------------------------
    private void dial(String phoneNum) {
        // The placeholder shown when a store has no phone number is not dialed. ACTION_VIEW on a
        // tel URI opens the dialer without placing the call.
        if (!phoneNum.equals("暂无")) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("tel:" + phoneNum)));
        }
    }
}
