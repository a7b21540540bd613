/*
 * Shows a seller's rating on a product detail page: a header with the seller's nickname, rank
 * icons and three scores with comparison indicators, above a list of ratings. onCreateView
 * restores the seller and auction ids from the arguments and reuses the container and header views
 * it inflated before. It then calls initContentView, which switches between the progress, list and
 * error views and runs a background query on the seller id. On success the list gets the header
 * and a fresh adapter for the auction id; on failure a click on the error page runs the load
 * again. After either outcome the header is filled from the same result.
 */
package com.taobao.ecoupon.fragment;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.taobao.ecoupon.R;
import com.taobao.ecoupon.adapter.ProductDetailRatingAdapter;
import com.taobao.ecoupon.model.SellerRate;
import com.taobao.ecoupon.transaction.QuerySellerRateTransaction;

/**
 * Lint is silenced because of the two-argument constructor. When the system recreates this
 * fragment it uses the no-argument constructor, and mSellerId and mAuctionId come back from the
 * arguments.
 */
@SuppressLint("ValidFragment")
public class ProductDetailSellerRateFragment extends BaseFragment {

    public static final String GROUP_ID = "PRODUCT_DETAIL_SELLER_RATE_FRAGMENT";

    private String mSellerId;
    private String mAuctionId;
    private View mContainerView;
    private View mSellerHeaderView;

    /**
     * Five star ImageView ids in display order. setTaobaoRank shows the first rankNum+1 of them,
     * and setMallRank uses only the first slot.
     */
    private int[] mSellerRankViewIds = new int[]{
            R.id.userstar1, R.id.userstar2, R.id.userstar3, R.id.userstar4, R.id.userstar5
    };
    /**
     * Indexed by getRankType() minus one, clamped to at least zero. For example, rank type 3 gives
     * index 2, which is seller_rate3.
     */
    private int[] mSellerRankDrawableIds = new int[]{
            R.drawable.seller_rate1, R.drawable.seller_rate2, R.drawable.seller_rate3,
            R.drawable.seller_rate4
    };
    private int mMallDrawableId = R.drawable.tmall_icon;

    public ProductDetailSellerRateFragment() {
        // keep blank;
    }

    /**
     * Stores the ids both in the fields and in the arguments, so onCreateView can restore them
     * when the fields are empty after recreation.
     */
    public ProductDetailSellerRateFragment(String sellerId, String auctionId) {
        mSellerId = sellerId;
        mAuctionId = auctionId;
        Bundle args = new Bundle();
        args.putString("sellerId", sellerId);
        args.putString("auctionId", auctionId);
        setArguments(args);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        createPage();
        // The arguments take precedence over the fields, which are still null when the no-argument
        // constructor was used.
        if (getArguments() != null) {
            mSellerId = getArguments().getString("sellerId");
            mAuctionId = getArguments().getString("auctionId");
        }

        // The container view outlives a single onCreateView call. A reused view is still attached
        // to its old parent and must be detached first, because Android throws
        // IllegalStateException when a view that has a parent is added to another one.
        if (mContainerView == null) {
            mContainerView = inflater.inflate(R.layout.frag_product_detail_rating, container, false);
        } else {
            ((ViewGroup) mContainerView.getParent()).removeView(mContainerView);
        }

        if (mSellerHeaderView == null) {
            // Inflated with a null root because it is attached later as a ListView header, not to
            // a parent here.
            mSellerHeaderView = inflater.inflate(R.layout.frag_product_detail_seller_rating_header, null);
        }

        // Runs on every onCreateView, so each view creation sends a new seller-rate query.
        initContentView();

        return mContainerView;
    }

    @Override
    protected String getPageName() {
        return "ProductDetailSellerRate";
    }

    /**
     * Puts the UI into the loading state before querying: the list and error views are GONE and
     * the progress view is visible. A retry from the error page re-enters here and resets the
     * state the same way.
     */
    private void initContentView() {
        if (mContainerView != null) {
            removeView(mContainerView, R.id.product_detail_rating_list);
            removeView(mContainerView, R.id.frag_product_detail_seller_error);
            showView(mContainerView, R.id.frag_product_detail_seller_progress);

            new AsyncTask<String, Void, SellerRate>() {
                @Override
                protected SellerRate doInBackground(String... params) {
                    // Runs off the UI thread. params[0] is the mSellerId passed to execute.
                    return QuerySellerRateTransaction.querySellerRate(params[0]);
                }

                // Runs on the UI thread. A null result is treated as a failed query.
                protected void onPostExecute(SellerRate sellerRate) {
                    if (sellerRate != null) {
                        showView(mContainerView, R.id.product_detail_rating_list);
                        removeView(mContainerView, R.id.frag_product_detail_seller_error);
                        removeView(mContainerView, R.id.frag_product_detail_seller_progress);

                        initListView();
                    } else {
                        removeView(mContainerView, R.id.product_detail_rating_list);
                        showView(mContainerView, R.id.frag_product_detail_seller_error);
                        removeView(mContainerView, R.id.frag_product_detail_seller_progress);
                        // The retry listener is attached again on every failure. Each click starts
                        // a new AsyncTask through initContentView.
                        if (mContainerView != null) {
                            View errorView = mContainerView.findViewById(R.id.network_error_page);
                            if (errorView != null) {
                                errorView.setOnClickListener(new View.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        initContentView();
                                    }
                                });
                            }
                        }
                    }

                    // Called in both branches. doInitContentView ignores a null result, so after a
                    // failure the header keeps whatever it showed before.
                    doInitContentView(sellerRate);

                }

            }.execute(mSellerId);
        }
    }

    private void doInitContentView(SellerRate sellerRate) {
        // getActivity() is null when the fragment was detached while the query ran. The later
        // getResources() calls need the fragment to be attached.
        if (mSellerHeaderView != null && sellerRate != null && getActivity() != null) {
            setViewText(mSellerHeaderView, R.id.product_detail_seller_nickname, sellerRate.getUserNick());
            setViewText(mSellerHeaderView, R.id.product_detail_seller_starts, sellerRate.getStarts());
            setViewText(mSellerHeaderView, R.id.product_detail_seller_product_count, sellerRate.getProductCountString());

            setSellerRank(mSellerHeaderView, sellerRate);
            // Scores and indicators are set only when the shop has a DSR score. Otherwise those
            // header views keep their layout or earlier values.
            if (sellerRate.hasShopDSRScore()) {
                setScores(sellerRate);
                setIndicators(sellerRate);
            }
        }
    }

    private void setDeltaTexts(SellerRate sellerRate) {
        setDeltaTextView(mSellerHeaderView, R.id.product_detail_seller_merchandise_delta, sellerRate.getMgString());
        setDeltaTextView(mSellerHeaderView, R.id.product_detail_seller_service_delta, sellerRate.getSgString());
        setDeltaTextView(mSellerHeaderView, R.id.product_detail_seller_consignment_delta, sellerRate.getCgString());
    }

    private void setDeltaTextView(View containerView, int viewId, String deltaText) {
        if (containerView != null) {
            TextView deltaTextView = (TextView) containerView.findViewById(viewId);
            if (deltaTextView != null) {
                deltaTextView.setText(deltaText);
            }
        }
    }

    private void setScores(SellerRate sellerRate) {
        setViewText(mSellerHeaderView, R.id.product_detail_seller_merchandis_score, sellerRate.getMerchandisScoreString());
        setViewText(mSellerHeaderView, R.id.product_detail_seller_service_score, sellerRate.getServiceScoreString());
        setViewText(mSellerHeaderView, R.id.product_detail_seller_consignment_score, sellerRate.getConsignmentScoreString());
    }

    private void setIndicators(SellerRate sellerRate) {
        setIndicatorView(mSellerHeaderView, R.id.product_detail_seller_merchandise_delta_hint, R.id.product_detail_seller_merchandise_delta,
                sellerRate.getMg(), sellerRate.getMgString());
        setIndicatorView(mSellerHeaderView, R.id.product_detail_seller_service_delta_hint, R.id.product_detail_seller_service_delta,
                sellerRate.getSg(), sellerRate.getSgString());
        setIndicatorView(mSellerHeaderView, R.id.product_detail_seller_consignment_delta_hint, R.id.product_detail_seller_consignment_delta,
                sellerRate.getCg(), sellerRate.getCgString());
    }

    /**
     * Classifies the delta in three bands: -0.5 or less is low, 0.5 or more is high, anything in
     * between counts as equal. For example, 0.3 gives the equal text with the above color, and
     * -0.7 gives the below background, the below color and a low-prefixed delta string. The hint
     * label is recolored to match.
     */
    private void setIndicatorView(View containerView, int hintViewId, int textViewId, double delta, String deltaString) {
        if (containerView != null) {
            // Every branch below assigns resId, so the initial 0 is never passed to getColor.
            int resId = 0;
            if (delta <= -0.5) {
                setIndicatorViewLow(containerView, textViewId, deltaString);
                resId = R.color.seller_rating_below_text_color;
            } else if (delta >= 0.5) {
                setIndicatorViewHigh(containerView, textViewId, deltaString);
                resId = R.color.seller_rating_above_text_color;
            } else {
                setIndicatorViewEqual(containerView, textViewId);
                resId = R.color.seller_rating_above_text_color;
            }
            TextView hintView = (TextView) containerView.findViewById(hintViewId);
            if (hintView != null)
                hintView.setTextColor(getResources().getColor(resId));
        }

    }

    private void setIndicatorViewLow(View containerView, int viewId, String deltaString) {
        // Adds a fixed one-character prefix to the delta string and uses the below background.
        setTextViewBackgroundAndText(containerView, viewId, R.drawable.bg_rate_below, "\u4f4e" + deltaString);
    }

    private void setIndicatorViewHigh(View containerView, int viewId, String deltaString) {
        setTextViewBackgroundAndText(containerView, viewId, R.drawable.bg_rate_above, "\u9ad8" + deltaString);
    }

    private void setIndicatorViewEqual(View containerView, int viewId) {
        // The equal case ignores the delta value and shows fixed text on the above background.
        setTextViewBackgroundAndText(containerView, viewId, R.drawable.bg_rate_above, "\u6301\u5e73----");
    }

    private void setTextViewBackgroundAndText(View containerView, int viewId, int drawableId, String deltaString) {
        if (containerView != null) {
            TextView textView = (TextView) containerView.findViewById(viewId);
            textView.setBackgroundResource(drawableId);
            textView.setText(deltaString);
        }
    }

    private void setSellerRank(View containerView, SellerRate sellerRate) {
        if (sellerRate.getIsMall()) {
            setMallRank(containerView);
        } else {
            setTaobaoRank(containerView, sellerRate);
        }
    }

    /**
     * Mall sellers get a single mall icon in the first slot. Slots 1 to 4 become INVISIBLE, so the
     * row keeps its width.
     */
    private void setMallRank(View containerView) {

        if (containerView != null) {
            Resources res = this.getResources();
            Drawable drawable = res.getDrawable(mMallDrawableId);
            setViewImage(containerView, mSellerRankViewIds[0], drawable);
            for (int i = 1; i < 5; i++) {
                hideView(containerView, mSellerRankViewIds[i]);
            }
        }
    }

    private void setTaobaoRank(View containerView, SellerRate sellerRate) {
        if (containerView != null) {
            Resources res = this.getResources();

            // getRankType() and getRankNum() are one-based, and both are clamped at zero. For
            // example, rank type 2 with rank number 3 selects seller_rate2 and shows slots 0 to 2,
            // hiding slots 3 and 4. A rank number of 0 or less still shows one icon.
            int rankType = sellerRate.getRankType() - 1;
            if (rankType < 0) {
                rankType = 0;
            }
            int rankNum = sellerRate.getRankNum() - 1;
            if (rankNum < 0) {
                rankNum = 0;
            }
            // The same Drawable instance is set on every visible slot.
            Drawable drawable = res.getDrawable(mSellerRankDrawableIds[rankType]);
            for (int i = 0; i < 5; i++) {
                // set the image if it need to be seen, otherwise hide it.
                if (i <= rankNum) {
                    setViewImage(containerView, mSellerRankViewIds[i], drawable);
                } else {
                    hideView(containerView, mSellerRankViewIds[i]);
                }
            }
        }
    }

    private void setViewImage(View view, int viewId, Drawable drawable) {
        if (view != null && drawable != null) {
            ImageView tempView = (ImageView) view.findViewById(viewId);
            if (tempView != null) {
                tempView.setImageDrawable(drawable);
                tempView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * INVISIBLE keeps the view's layout space, unlike removeView, which uses GONE and collapses
     * it.
     */
    private void hideView(View view, int viewId) {
        if (view != null) {
            View tempView = view.findViewById(viewId);
            if (tempView != null) {
                tempView.setVisibility(View.INVISIBLE);
            }
        }
    }

    private void removeView(View view, int viewId) {
        if (view != null) {
            View tempView = view.findViewById(viewId);
            if (tempView != null) {
                tempView.setVisibility(View.GONE);
            }
        }
    }

    private void showView(View view, int viewId) {
        if (view != null) {
            View tempView = view.findViewById(viewId);
            if (tempView != null) {
                tempView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Unlike the other helpers, this one requires a non-null view. A null text leaves the current
     * text unchanged instead of clearing it.
     */
    private void setViewText(View view, int viewId, String text) {
        TextView tempTextView = (TextView) view.findViewById(viewId);
        if (tempTextView != null && text != null) {
            tempTextView.setText(text);
        }
    }

    /**
     * The header is added before the first setAdapter, and only once: a later load reuses the list
     * that already has it. Older ListView versions reject addHeaderView after an adapter is set.
     */
    private void initListView() {
        if (mContainerView != null) {
            ListView listView = (ListView) mContainerView.findViewById(R.id.product_detail_rating_list);
            if (listView.getHeaderViewsCount() == 0) {
                listView.addHeaderView(mSellerHeaderView);
            }
            // A new adapter is built on every successful load, bound to mAuctionId. setAdapter
            // replaces any adapter from an earlier load.
            ProductDetailRatingAdapter adapter = new ProductDetailRatingAdapter(getActivity(), mAuctionId);
            listView.setAdapter(adapter);
        }
    }
}
