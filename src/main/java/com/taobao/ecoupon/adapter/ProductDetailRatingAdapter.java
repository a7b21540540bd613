/*
 * Pages product ratings for one auction id into a list that grows as it is scrolled.
 * cacheInBackground fetches the page numbered by mCurrentPage and parks its rows in mRetList.
 * appendCachedData then moves those rows into the nested adapter, which owns the displayed list
 * and draws each rating as nick, date, text and star images. mRetList is the only hand-off between
 * the two steps, so appending needs a fetch to have run first. clear resets both the page counter
 * and that pending list.
 */
package com.taobao.ecoupon.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.taobao.ecoupon.R;
import com.taobao.ecoupon.adapter.endlessadapter.EndlessListAdapter;
import com.taobao.ecoupon.model.ProductEvaluate;
import com.taobao.ecoupon.transaction.QueryProductDetailRatingTransaction;

import java.util.ArrayList;
import java.util.List;

public class ProductDetailRatingAdapter extends EndlessListAdapter {
    public static final int START_PAGE_NUM = 1;

    /**
     * Rows fetched but not yet handed to the nested adapter; null when nothing is pending.
     */
    private List<ProductEvaluate> mRetList;
    private Activity mActivity;
    private String mAuctionId;
    private int mCurrentPage = START_PAGE_NUM;

    public ProductDetailRatingAdapter(Activity activity, String auctionId) {
        super(new ProductDetailRatingWrappedAdapter(activity));
        mActivity = activity;
        mAuctionId = auctionId;
    }

    @Override
    protected boolean cacheInBackground() throws Exception {
        boolean moreToLoad = false;

        // The error flag is cleared first so it reflects only this fetch.
        clearErrorOccured();
        QueryProductDetailRatingTransaction.QueryProductDetailRatingResult result = QueryProductDetailRatingTransaction
                .queryProductDetailRatings(mAuctionId, mCurrentPage);

        // A null result is a failed query and flags an error. A result with zero pages means the
        // product has no ratings, so nothing is pending and no error is set. In both cases the
        // page counter stays put, so the same page is asked for next time.
        if (result == null || result.totalRatingPages == 0) {
            mRetList = null;
            if (result == null)
                setErrorOccured();
        } else {
            int totalPages = result.totalRatingPages;
            mCurrentPage++;
            mRetList = result.retList;
            // The counter now names the next page, so more remain while it does not pass the
            // total. Example: with 3 pages, fetching page 1 leaves the counter at 2, giving true;
            // after page 3 the counter is 4, giving false.
            if (mCurrentPage <= totalPages) {
                moreToLoad = true;
            }
        }
        return moreToLoad;
    }

    @Override
    protected View getFinishedView(ViewGroup parent) {
        View row;
        // When the adapter reports exactly one row and the last fetch set no error, the no-rating
        // page replaces the default finished view. Its minimum height is the height of parent's
        // own parent minus 100 pixels.
        if (getCount() == 1 && !isErrorOccured()) {
            row = LayoutInflater.from(parent.getContext()).inflate(R.layout.norating_error_page, null);
            row.setMinimumHeight(((View) parent.getParent()).getHeight() - 100);
        } else {
            row = super.getFinishedView(parent);
        }
        return row;
    }

    @Override
    protected void appendCachedData() {
        // Drops the reference after appending so the same page cannot be added twice.
        if (mRetList != null) {
            ProductDetailRatingWrappedAdapter wrappedAdapter = (ProductDetailRatingWrappedAdapter) getWrappedAdapter();
            wrappedAdapter.addAll(mRetList);
            mRetList = null;
        } else if (mCurrentPage == START_PAGE_NUM) {

        }
    }

    @Override
    protected Context getContext() {
        return mActivity;
    }

    /**
     * The index must lie between 0 and the current row count, or the list throws
     * IndexOutOfBoundsException.
     */
    public void add(int index, ProductEvaluate item) {
        ProductDetailRatingWrappedAdapter wrappedAdapter = (ProductDetailRatingWrappedAdapter) getWrappedAdapter();
        wrappedAdapter.add(index, item);
        super.notifyDataSetChanged(); // 这里notify下
    }

    /**
     * Unlike add, this sends no change notification, so refreshing is left to the caller.
     */
    public void addAll(List<ProductEvaluate> items) {
        ProductDetailRatingWrappedAdapter wrappedAdapter = (ProductDetailRatingWrappedAdapter) getWrappedAdapter();
        wrappedAdapter.addAll(items);
    }

    /**
     * Empties the displayed rows and resets paging so the next fetch starts again at page 1; no
     * change notification is sent.
     */
    public void clear() {
        ProductDetailRatingWrappedAdapter wrappedAdapter = (ProductDetailRatingWrappedAdapter) getWrappedAdapter();
        wrappedAdapter.clear();
        mCurrentPage = START_PAGE_NUM;
        mRetList = null;
    }

    protected static class ProductDetailRatingWrappedAdapter extends BaseAdapter {
        private List<ProductEvaluate> mItemList;
        private Activity mActivity;

        // 各等级对应的星星图片资源ID
        private int[] starDrawables = new int[] { R.drawable.buyer_rate1, R.drawable.buyer_rate2, R.drawable.buyer_rate3,
                R.drawable.buyer_rate4 };

        // 五颗星的id
        private int[] starViews = new int[] { R.id.userstar1, R.id.userstar2, R.id.userstar3, R.id.userstar4,
                R.id.userstar5 };

        public ProductDetailRatingWrappedAdapter(Activity activity) {
            mItemList = new ArrayList<ProductEvaluate>();
            mActivity = activity;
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
                retView = LayoutInflater.from(parent.getContext()).inflate(R.layout.frag_product_detail_rating_item,
                        null);
            }
            if (retView != null) {
                ProductEvaluate productEvaluate = mItemList.get(position);
                initViewContent(retView, productEvaluate);
            }
            return retView;
        }

        private void initViewContent(View view, ProductEvaluate productEvaluate) {
            // 用户
            setViewText(view, R.id.product_detail_rating_usernick, productEvaluate.getUsernick());
            // 评价时间
            setViewText(view, R.id.product_detail_rating_feedback_date, productEvaluate.getFeedbackDate());
            // 评价
            setViewText(view, R.id.product_detail_rating_feedback, productEvaluate.getFeedBack());
            // 设置星
            setViewStars(view, productEvaluate.getUserStar());
        }

        /**
         * Each image level covers five counts. The level index is (stars + 4) / 5 minus one,
         * clamped to the four images, and the lit count is (stars + 4) % 5 + 1. Example: 7 gives
         * index 1 (buyer_rate2) and two lit stars; 20 gives index 3 and five lit stars.
         */
        private void setViewStars(View view, int stars) {
            Resources res = mActivity.getResources();
            // 每5星为一个等级，按等级取图片; a count outside 1-20 takes the nearest level.
            Drawable drawable = res.getDrawable(starDrawables[Math.max(0, Math.min((stars + 4) / 5, starDrawables.length) - 1)]);

            // 先置顶亮星
            for (int i = 0; i < 5; i++) {
                if (i <= (stars + 4) % 5) {
                    ImageView imageView = (ImageView) view.findViewById(starViews[i]); // 5个ImageView
                    setViewDrawable(imageView, drawable);
                } else {
                    // 剩下的隐藏
                    hideView(view.findViewById(starViews[i]));
                }
            }
            return;
        }

        private void setViewDrawable(ImageView imageView, Drawable drawable) {
            if (imageView != null) {
                imageView.setImageDrawable(drawable); // 给5颗星设置图片
                imageView.setVisibility(View.VISIBLE);
            }
        }

        private void hideView(View view) {
            if (view != null) {
                // INVISIBLE rather than GONE keeps each hidden star's space, so the lit stars keep
                // their positions.
                view.setVisibility(View.INVISIBLE);
            }
        }

        private void setViewText(View view, int id, String text) {
            TextView tempTextView = (TextView) view.findViewById(id);
            if (tempTextView != null)
                tempTextView.setText(text);
        }

        public void addAll(List<ProductEvaluate> items) {
            mItemList.addAll(items);
        }

        public void add(int position, ProductEvaluate item) {
            mItemList.add(position, item);
        }

        public void clear() {
            mItemList.clear();
        }
    }
}
