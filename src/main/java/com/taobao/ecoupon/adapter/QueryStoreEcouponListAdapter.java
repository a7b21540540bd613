/*
 * Pages the e-coupons of one store through the shared coupon list adapter, passing null in place
 * of a row initialiser. cacheInBackground runs the store query; its observer fills mRetList and
 * updates the inherited total and page counter. appendCachedData hands the rows over and resets
 * both pending values. resetStoreId clears the rows and restarts paging for another store.
 */
package com.taobao.ecoupon.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.taobao.ecoupon.R;
import com.taobao.ecoupon.model.ECouponSummary;
import com.taobao.ecoupon.transaction.QueryStoreECouponTransaction;

import java.util.List;

public class QueryStoreEcouponListAdapter extends EcouponListAdapter {

    private Activity mActivity;
    private String mStoreId;
    private List<ECouponSummary> mRetList;

    public QueryStoreEcouponListAdapter(List<ECouponSummary> list, Activity activity,
            String storeId) {
        super(list, activity, null);
        mActivity = activity;
        mStoreId = storeId;
    }
    
    public void resetStoreId(String storeId) {
    	mStoreId = storeId;
    	clear();
    	restartAppending();
    	notifyDataSetChanged();
    }

    @Override
    protected boolean cacheInBackground() {
        boolean moreToLoad = true;

        clearErrorOccured();
        // The checks below read mRetList and mTotalECoupons right after this call, so they rely on
        // the observer having run before it returns.
        queryStoreEcoupons();

        // True only when the query succeeded and the total exceeds shown plus fetched rows.
        // Example: total 12 with 10 shown and 2 fetched gives false. A failed query flags an error
        // and returns false.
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
    protected View getFinishedView(ViewGroup parent) {
        View view;
        // With one row and no error set, the sold-out page is shown, sized to the end-view height.
        if (getCount() == 1 && !isErrorOccured()) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.soldout_error_page, null);
            view.setMinimumHeight(getEndViewSize());
        } else {
            view = super.getFinishedView(parent);
        }
        return view;
    }

    @Override
    protected void appendCachedData() {
        // 如果mRetList非空，则把返回的结果追加到listgridView上
        if (mRetList != null) {
            ECouponWrappedAdapter wrappedAdapter = (ECouponWrappedAdapter) getWrappedAdapter();
            wrappedAdapter.addAll(mRetList);
            mRetList = null;
            // The total is zeroed along with the rows, so the next comparison uses only the next
            // response's count.
            mTotalECoupons = 0;
        }
    }

    @Override
    protected Context getContext() {
        return mActivity;
    }

    private void queryStoreEcoupons() {
        QueryStoreECouponTransaction.QueryStoreECouponTransParam tempParam = new QueryStoreECouponTransaction.QueryStoreECouponTransParam(mStoreId,
                mCurrentPage);

        QueryStoreECouponTransaction.queryStoreEcoupons(tempParam,
                new QueryStoreECouponTransaction.QueryStoreECouponTransObserver() {
                    @Override
                    public void onSuccess(QueryStoreECouponTransaction.QueryStoreEcouponResult list) {
                        mRetList = list.ecouponSummaryList;
                        mTotalECoupons = list.totalECouponNum;

                        // 把当期的页数+1，放在成功里面进行
                        mCurrentPage++;
                    }

                    @Override
                    public void onError() {
                        // Error and failure both leave no rows, which cacheInBackground turns into
                        // an error flag.
                        mRetList = null;
                    }

                    @Override
                    public void onFailed() {
                        mRetList = null;
                    }
                }, false);
    }
}
