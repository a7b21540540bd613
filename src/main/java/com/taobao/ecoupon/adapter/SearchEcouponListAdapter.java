/*
 * Pages e-coupon search results for a keyword in the city of the current location. The keyword and
 * the row initialiser are static, so every instance shares them. While a non-empty keyword is set
 * the initialiser draws only the title; otherwise it draws the title plus a downloaded image.
 * Constructing or resetting any instance changes the keyword that all instances search and draw
 * with. cacheInBackground needs the location manager and a location and runs the search, whose
 * observer fills mRetList and the inherited total and page counter; appendCachedData then moves
 * the rows into the wrapped adapter.
 */
package com.taobao.ecoupon.adapter;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.taobao.ecoupon.ECouponApplication;
import com.taobao.ecoupon.GlobalConfig;
import com.taobao.ecoupon.R;
import com.taobao.ecoupon.location.LocationManager;
import com.taobao.ecoupon.model.ECouponSummary;
import com.taobao.ecoupon.model.LocationInfo;
import com.taobao.ecoupon.transaction.SearchECouponTransaction;

import java.util.List;

public class SearchEcouponListAdapter extends EcouponListAdapter {

    private static ViewIniter sViewIniter = new ViewIniter() {

        @Override
        public void initView(View ECouponView, ECouponSummary ecouponSummary, int position) {
            if (sKeyWord != null && !sKeyWord.equals("")) {
                initSearchView(ECouponView, ecouponSummary);
            } else {
                initDefaultView(ECouponView, ecouponSummary, position);
            }
        }

        public void initDefaultView(View ECouponView, ECouponSummary ecouponSummary, int position) {
            setViewText(ECouponView, R.id.ecoupon_list_title, ecouponSummary.getTitle());
            String picUrl = ecouponSummary.getPicUrl();
            // Without a picture URL no download starts, and the image view keeps whatever it last
            // showed, which may be a recycled row's image.
            if (picUrl != null && !picUrl.equals("")) {
                // 设置具体的View数据
                ImageView tempImageView = (ImageView) ECouponView
                        .findViewById(R.id.ecoupon_list_image);
                ECouponApplication tempApplication = (ECouponApplication) GlobalConfig
                        .getContext();
                if (tempApplication != null) {
                    tempApplication.getImageDownloader().download(picUrl, tempImageView);
                }
            }
        }

        public void initSearchView(View ECouponView, ECouponSummary ecouponSummary) {
            setViewText(ECouponView, R.id.ecoupon_list_title, ecouponSummary.getTitle());
        }
    };

    private Activity mActivity;
    /**
     * Static, so it is shared by every instance and read by the static initialiser above.
     */
    private static String sKeyWord;
    private List<ECouponSummary> mRetList;
    private String mCityId;

    public SearchEcouponListAdapter(List<ECouponSummary> list, Activity activity,
            String keyword) {
        super(list, activity, sViewIniter);
        mActivity = activity;
        sKeyWord = keyword;
    }
    
    public void resetKeyword(String keyword) {
    	sKeyWord = keyword;
    	clear();
    	restartAppending();
    	notifyDataSetChanged();
    }

    @Override
    protected boolean cacheInBackground() {
        boolean moreToLoad = true;

        clearErrorOccured();

        // If the activity or the location manager is missing, no search runs and nothing flags an
        // error here; the null-list check below flags it when mRetList is null.
        if (mActivity != null) {
            ECouponApplication tempApp = (ECouponApplication) mActivity.getApplication();
            //获取位置管理
            LocationManager locationManager = tempApp.getLocationManager();
            if (locationManager != null) {
                    //可以获取到位置
                    if (locationManager.getLocation() != null) {
                        searchEcoupons(locationManager);
                    }else
                        setErrorOccured();
            }
        }

        // More remain while the total exceeds shown plus fetched rows. Example: total 30, 20 shown
        // and 10 fetched gives false.
        if (mRetList != null) {
            if (mTotalECoupons > (mRetList.size() + getWrappedAdapter().getCount()))
                moreToLoad = true;
            else
                moreToLoad = false;
        } else {
            setErrorOccured();
        }

        return moreToLoad && mRetList != null;
    }

    @Override
    protected void appendCachedData() {
        // 如果mRetList非空，则把返回的结果追加到listgridView上
        if (mRetList != null) {
            ECouponWrappedAdapter wrappedAdapter = (ECouponWrappedAdapter) getWrappedAdapter();
            wrappedAdapter.addAll(mRetList);
            mRetList = null;
            mTotalECoupons = 0;
        }
    }

    @Override
    protected Context getContext() {
        return mActivity;
    }

    private void searchEcoupons(LocationManager locationManager) {
        LocationInfo locationInfo = locationManager.getLocation();
        if (locationInfo != null) {
            // The city id is refreshed from the location on every search and is what
            // getSearchCityId later reports.
            mCityId = locationInfo.getCityId();
            
            //是否为自动定位
            boolean autoLocation = !locationManager.useManualLocation();
            
            // The request carries the city, the shared keyword, the current page and the location
            // mode.
            SearchECouponTransaction.SearchECouponTransParam tempParam = new SearchECouponTransaction.SearchECouponTransParam(mCityId, sKeyWord, mCurrentPage,
                    autoLocation);

            SearchECouponTransaction.searchEcoupons(tempParam, new SearchECouponTransaction.SearchECouponTransObserver() {
                @Override
                public void onSuccess(SearchECouponTransaction.SearchEcouponResult list) {
                    mRetList = list.ecouponSummaryList;
                    mTotalECoupons = list.totalECouponNum;

                    // 把当期的页数+1，放在成功里面进行
                    mCurrentPage++;
                }

                @Override
                public void onError() {
                    mRetList = null;
                }

                @Override
                public void onFailed() {
                    mRetList = null;
                }
            }, false);
        }
    }
    
    /**
     * A null and an empty city id both come back as an empty string.
     */
    public String getSearchCityId() {
        return TextUtils.isEmpty(mCityId) ? "" : mCityId;
    }
}
