/*
 * Shows the store part of a group-buy detail screen: store name, address, optional distance, a
 * phone button and a link to more stores. parseData pulls the StoreDetail, auction id and store
 * count out of an ECouponDetail into fields. inflaterStubView binds the widgets and routes clicks
 * to this object. fillData and the click handlers then read the stored fields: the address opens a
 * map of this store, the phone opens the dialer, and the more-stores link opens a list seeded with
 * the view point and auction id.
 */
package com.taobao.ecoupon.view.detail;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.amap.mapapi.core.GeoPoint;
import com.taobao.ecoupon.ECouponApplication;
import com.taobao.ecoupon.R;
import com.taobao.ecoupon.activity.ECouponMoreStoreActivity;
import com.taobao.ecoupon.activity.MapViewActivity;
import com.taobao.ecoupon.location.LocationManager;
import com.taobao.ecoupon.model.ECouponDetail;
import com.taobao.ecoupon.model.StoreDetail;

/**
 * 团购详情界面 门店信息
 *
 */
public class ECouponDetailModuleStore extends ECouponDetailModule implements View.OnClickListener {

    private TextView storeNameValue;
    private TextView addressValue;
    private TextView distanceValue;
    private ImageView telephoneValue;
    private TextView showMoreStores;
    private View storeAddressBlock;
    private StoreDetail mStoreDetail;
    private long mStoreNum;
    private String mAuctionId;
    
    private Activity activity;
    private GeoPoint mViewPoint;

    public ECouponDetailModuleStore(Context context) {
        super((Activity)context);
    }
    
    /**
     * The view point is only forwarded to the more-stores screen; the activity is kept for
     * starting screens and for reaching the application's location manager.
     */
    public ECouponDetailModuleStore(Activity activity , GeoPoint viewPoint) {
        super(activity);
        this.activity = activity;
        mViewPoint = viewPoint;
    }

    @Override
    public View initView() {
        return null;
    }

    public void onShowMoreStoreClicked(View v) {
        Intent moreStoreIntent = new Intent(getContext(), ECouponMoreStoreActivity.class);
        // The view point and auction id let the more-stores screen query the other branches of the
        // same deal around the same position.
        moreStoreIntent.putExtra(getContext().getString(R.string.query_store_ecoupon_view_pos), mViewPoint);
        moreStoreIntent.putExtra(getContext().getString(R.string.query_more_store_extra_auctionid), mAuctionId);
        moreStoreIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        activity.startActivity(moreStoreIntent);
    }
    
    public void onShowAddressMapClicked(View v) {
        Intent mapViewIntent = new Intent(getContext(), MapViewActivity.class);
        mapViewIntent.putExtra(getContext().getString(R.string.product_detail_extra_ecoupon_detail),mStoreDetail);
        // MODE_DETAIL_ADDRESS tells the map screen to show the single store passed in under the
        // detail extra key.
        mapViewIntent.putExtra(getContext().getString(R.string.map_launch_mode), MapViewActivity.MODE_DETAIL_ADDRESS);
        mapViewIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        activity.startActivity(mapViewIntent);
    }
    
    public void onDialClicked(View v) {
        //打开拨号界面
        if(!TextUtils.isEmpty(mStoreDetail.getMobile())){
            // ACTION_VIEW with a tel: URI opens the dialer with the number filled in rather than
            // placing the call; an empty number does nothing, matching the disabled icon set in
            // fillData.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("tel:"+mStoreDetail.getMobile())));  
        }
    }
    
    @Override
    public void onClick(View v) {
        // All three clickable views share this listener, so the view id decides the action; ids
        // not listed are ignored.
        switch(v.getId()){
            case R.id.ecoupon_detail_store_address_block:
                onShowAddressMapClicked(v);
                break;
            case R.id.ecoupon_detail_store_phone:
                onDialClicked(v);
                break;
            case R.id.ecoupon_detail_more_stores:
                onShowMoreStoreClicked(v);
                break;
            default:
                break;
        }
    }

    @Override
    public int getViewType() {
        return TYPE_STORE;
    }

    @Override
    protected View inflaterStubView(int layoutId) {
        super.inflaterStubView(layoutId);
        layoutId = R.layout.module_ecoupon_detail_store;
        // The module's own layout is always used, whatever id the caller passed, and it is
        // inflated with this module as parent.
        View view = View.inflate(getContext(), layoutId, this);
        storeNameValue = (TextView)view.findViewById(R.id.ecoupon_detail_store_name);
        addressValue = (TextView)view.findViewById(R.id.ecoupon_detail_store_address);
        distanceValue = (TextView)view.findViewById(R.id.ecoupon_detail_store_distance);
        storeAddressBlock = view.findViewById(R.id.ecoupon_detail_store_address_block);
        telephoneValue = (ImageView)view.findViewById(R.id.ecoupon_detail_store_phone);
        showMoreStores = (TextView)view.findViewById(R.id.ecoupon_detail_more_stores);
        telephoneValue.setOnClickListener(this);
        storeAddressBlock.setOnClickListener(this);
        showMoreStores.setOnClickListener(this);
        return view;
    }

    @Override
    public void fillData() {
        //判断手动定位和自动定位
        LocationManager locMgr = ((ECouponApplication)activity.getApplication()).getLocationManager();
        // The distance is only meaningful relative to the device's real position, so it is shown
        // when there is no location manager or when automatic location is in use, and hidden when
        // the user picked a location by hand.
        if(locMgr==null||!locMgr.useManualLocation()){
            //自动定位,才显示距离
            distanceValue.setVisibility(View.VISIBLE);
            distanceValue.setText(mStoreDetail.getDistanceText());
        }else{
            //手动定位，隐藏距离
            distanceValue.setVisibility(View.GONE);
        }
        storeNameValue.setText(mStoreDetail.getStoreName());
        if(TextUtils.isEmpty(mStoreDetail.getMobile())){
            telephoneValue.setImageResource(R.drawable.ic_phone_none_big);
            // Runs after setOnClickListener in inflaterStubView has made the icon clickable, so
            // inflation must come first for this to disable it; the gray icon marks a store with
            // no number.
            telephoneValue.setClickable(false);
        }
        addressValue.setText(mStoreDetail.getAddress());
        // A deal with 0 or 1 store hides the more-stores link, while a count of 3 leaves it
        // visible.
        if(mStoreNum<2){
            showMoreStores.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean parseData(Object data) {
        // Only an ECouponDetail carrying a StoreDetail is accepted, since fillData and the click
        // handlers read mStoreDetail directly.
        if(data == null || !(data instanceof ECouponDetail) || ((ECouponDetail)data).getStoreDetail() == null){
            return false;
        }
        mStoreDetail = ((ECouponDetail)data).getStoreDetail();
        mAuctionId = ((ECouponDetail)data).getAuctionId();
        mStoreNum = ((ECouponDetail)data).getStoreNum();
        
        return true;
    }

    
}
