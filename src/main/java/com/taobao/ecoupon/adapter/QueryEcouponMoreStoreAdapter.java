/*
 * Pages the stores for one auction id into a list that grows as it is scrolled. The request
 * carries the device position and, when set, a chosen map point. cacheInBackground needs the
 * application's location manager and a current location; it queries page mCurrentPage, parks the
 * stores in mRetList and decides whether more remain. appendCachedData then hands those stores to
 * the nested adapter. The nested adapter draws address, distance, name and phone, and its distance
 * text is blanked when the location was set by hand.
 */
package com.taobao.ecoupon.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.amap.mapapi.core.GeoPoint;
import com.taobao.ecoupon.ECouponApplication;
import com.taobao.ecoupon.R;
import com.taobao.ecoupon.adapter.endlessadapter.EndlessListAdapter;
import com.taobao.ecoupon.location.LocationManager;
import com.taobao.ecoupon.model.LocationInfo;
import com.taobao.ecoupon.model.StoreDetail;
import com.taobao.ecoupon.transaction.QueryEcouponMoreStoreTransaction;

import java.util.ArrayList;
import java.util.List;

public class QueryEcouponMoreStoreAdapter extends EndlessListAdapter {
    public static final int START_PAGE_NUM = 1;

    private List<StoreDetail> mRetList;
    private Activity mActivity;
    private String mAuctionId;
    /**
     * Optional map point; when non-null its longitude and latitude are sent along with the device
     * position.
     */
    private GeoPoint mViewPoint;
    private int mCurrentPage = START_PAGE_NUM;

    public QueryEcouponMoreStoreAdapter(Activity activity, String auctionId) {
        super(new MoreStoreWrappedAdapter(activity));
        mActivity = activity;
        mAuctionId = auctionId;
    }
    
    public QueryEcouponMoreStoreAdapter(Activity activity, String auctionId , GeoPoint viewPoint) {
       this(activity,auctionId);
       mViewPoint = viewPoint;
    }

    @Override
    protected boolean cacheInBackground() throws Exception {
        boolean moreToLoad = false;

        clearErrorOccured();
        ECouponApplication application = (ECouponApplication) mActivity.getApplication();
        LocationManager locationManager = application.getLocationManager();

        // A missing location manager or location flags an error and returns false without
        // querying, leaving the page counter unchanged.
        if (locationManager != null) {
            LocationInfo locationInfo = locationManager.getLocation();
            if (locationInfo != null) {
                QueryEcouponMoreStoreTransaction.QueryEcouponMoreStoreTransParam tempParam = null;
                if(mViewPoint != null){
                    // GeoPoint holds degrees times a million as integers, so dividing by 1E6 gives
                    // degrees: 30250000 becomes 30.25.
                    tempParam = new QueryEcouponMoreStoreTransaction.QueryEcouponMoreStoreTransParam(mAuctionId, mCurrentPage, mViewPoint.getLongitudeE6() / 1E6,
                            mViewPoint.getLatitudeE6() / 1E6, locationInfo.getPosX(),
                            locationInfo.getPosY());
                }else{
                    tempParam = new QueryEcouponMoreStoreTransaction.QueryEcouponMoreStoreTransParam(mAuctionId, mCurrentPage, locationInfo.getPosX(),
                            locationInfo.getPosY());
                }
                QueryEcouponMoreStoreTransaction.QueryEcouponMoreStoreResult result = QueryEcouponMoreStoreTransaction.queryEcouponMoreStores(tempParam);

                if (result == null) {
                    setErrorOccured();
                } else {
                    int totalCount = result.totalStoreCount;
                    // The page counter advances only on a non-null result, so a failed query
                    // repeats the same page next time.
                    mCurrentPage++;
                    mRetList = result.storeDetailList;
                    // Distances are shown only when the location is automatic; with a hand-set
                    // location every row drawn afterwards gets empty distance text.
                    resetShowDistance(!locationManager.useManualLocation());
                    
                    // More remain while the server total exceeds the rows already shown plus this
                    // page. Example: total 25, 10 shown and 10 fetched gives 25 > 20, true; a next
                    // page of 5 gives 25 > 25, false. A null store list ends loading without
                    // flagging an error.
                    if (mRetList != null && totalCount > (mRetList.size() + getWrappedAdapter().getCount())) {
                        moreToLoad = true;
                    }
                }
            } else {
                setErrorOccured();
            }
        } else {
            setErrorOccured();
        }

        return moreToLoad;
    }

    @Override
    protected void appendCachedData() {
        // The pending page is added once, then released.
        if (mRetList != null) {
            MoreStoreWrappedAdapter wrappedAdapter = (MoreStoreWrappedAdapter) getWrappedAdapter();
            wrappedAdapter.addAll(mRetList);
            mRetList = null;
        }
    }

    @Override
    protected Context getContext() {
        return mActivity;
    }

    /**
     * Puts the store-info icon at the right end of the text when show is true. Otherwise it clears
     * every compound drawable, since a recycled row may still carry the icon.
     */
    private static void showActionTag(View layout, int id, boolean show) {
        TextView textView = (TextView) layout.findViewById(id);
        if (textView != null) {
            if (show) {
                Drawable storeInfoIcon = layout.getContext().getResources().getDrawable(R.drawable.ic_ecoupon_detail_store_info);
                textView.setCompoundDrawablesWithIntrinsicBounds(null, null, storeInfoIcon, null);
            } else {
                textView.setCompoundDrawables(null, null, null, null);
            }
        }
    }

    /**
     * The index must lie between 0 and the current row count.
     */
    public void add(int index, StoreDetail item) {
        MoreStoreWrappedAdapter wrappedAdapter = (MoreStoreWrappedAdapter) getWrappedAdapter();
        wrappedAdapter.add(index, item);
        super.notifyDataSetChanged(); // 这里notify下
    }

    /**
     * No notification here; the caller refreshes the list.
     */
    public void addAll(List<StoreDetail> items) {
        MoreStoreWrappedAdapter wrappedAdapter = (MoreStoreWrappedAdapter) getWrappedAdapter();
        wrappedAdapter.addAll(items);
    }

    public void clear() {
        MoreStoreWrappedAdapter wrappedAdapter = (MoreStoreWrappedAdapter) getWrappedAdapter();
        wrappedAdapter.clear();
        mCurrentPage = START_PAGE_NUM;
        mRetList = null;
    }
    
    /**
     * clear empties the rows and resets the page to 1 before restartAppending runs, so the next
     * fetch asks for page 1 of the new auction.
     */
    public void resetAuctionId(String auctionId) {
    	mAuctionId = auctionId;
    	clear();
    	restartAppending();
    	notifyDataSetChanged();
    }
    
    /**
     * Takes effect from the next fetch only; rows already shown are not fetched again.
     */
    public void resetViewPoint(GeoPoint viewpoint){
        mViewPoint = viewpoint;
    }
    
    public void resetShowDistance(boolean show){
        MoreStoreWrappedAdapter wrappedAdapter = (MoreStoreWrappedAdapter) getWrappedAdapter();
        // Writes the nested adapter's private flag directly. Rows already on screen change only
        // when they are drawn again.
        wrappedAdapter.mShowDistance = show;
    }

    /**
     * Holds StoreDetail rows.
     */
    protected static class MoreStoreWrappedAdapter extends BaseAdapter {
        
        private List<StoreDetail> mItemList;
        private boolean mShowDistance = true;

        public MoreStoreWrappedAdapter(Activity activity) {
            mItemList = new ArrayList<StoreDetail>();
        }

        @Override
        public int getCount() {
            return mItemList.size();
        }

        @Override
        public Object getItem(int position) {
            return mItemList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View retView = null;
            if (convertView != null) {
                retView = convertView;
            } else {
                retView = LayoutInflater.from(parent.getContext()).inflate(R.layout.more_store_item, null);
            }
            if (retView != null) {
                StoreDetail storeDetail = mItemList.get(position);
                initViewContent(retView, storeDetail);
            }
            return retView;
        }

        private void initViewContent(View view, StoreDetail storeDetail) {
            // 地址
            setViewText(view, R.id.more_store_item_store_address, "地址:" + storeDetail.getAddress());
            
            setViewText(view, R.id.more_store_item_store_distance, mShowDistance ? storeDetail.getDistanceText() : "");
            
            setViewText(view, R.id.more_store_item_store_name, storeDetail.getStoreName());
            String mobile = storeDetail.getMobile();
            // A null or empty mobile number shows a placeholder and drops the icon.
            if (mobile != null && !mobile.equals("")) {
                setViewText(view, R.id.more_store_item_store_phone, "电话:" + mobile);
                showActionTag(view, R.id.more_store_item_store_phone, true);
            } else {
                setViewText(view, R.id.more_store_item_store_phone, "电话:暂无");
                showActionTag(view, R.id.more_store_item_store_phone, false);
            }
            
            // The row's StoreDetail is set as the address view's tag, so code given that view can
            // recover the store.
            View addressBlock = view.findViewById(R.id.more_store_item_store_address);
            if (addressBlock != null) {
                addressBlock.setTag(storeDetail);
            }
        }
       
        public void addAll(List<StoreDetail> items) {
            mItemList.addAll(items);
        }

        public void add(int position, StoreDetail item) {
            mItemList.add(position, item);
        }

        public void clear() {
            mItemList.clear();
        }
    }
}
