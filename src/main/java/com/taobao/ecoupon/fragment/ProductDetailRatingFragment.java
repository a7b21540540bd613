/*
 * Shows product ratings in a ListView. The auction id is kept in the fragment arguments and read
 * back in onCreateView, then handed to a ProductDetailRatingAdapter that supplies the rows.
 */
package com.taobao.ecoupon.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.taobao.ecoupon.R;
import com.taobao.ecoupon.adapter.ProductDetailRatingAdapter;

/**
 * Lists ratings for the auction id given to the constructor.
 */
@SuppressLint("ValidFragment")
public class ProductDetailRatingFragment extends BaseFragment {

    public static final String GROUP_ID = "PRODUCT_DETAIL_RATING_FRAGMENT";
    private View mContainerView;
    private String mAuctionId;

    public ProductDetailRatingFragment() {
    }

    public ProductDetailRatingFragment(String auctionId) {
        mAuctionId = auctionId;
        // Kept in the arguments, which the system hands back to a fragment that it recreates.
        Bundle args = new Bundle();
        args.putString("auctionId", auctionId);
        setArguments(args);
    }
    
    @Override
    protected String getPageName() {
        return "商品详情";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        createPage();
        if (getArguments() != null) {
            mAuctionId = getArguments().getString("auctionId");
        }
        // The inflated view is kept across view recreation and detached from its old parent before
        // it is returned again.
        if (mContainerView == null) {
            mContainerView = inflater.inflate(R.layout.frag_product_detail_rating, container, false);
        } else {
            ((ViewGroup)mContainerView.getParent()).removeView(mContainerView);
        }
        initListView();
        return mContainerView;
    }
    
    private void initListView() {
        if (mContainerView != null) {
            ListView listView = (ListView) (mContainerView.findViewById(R.id.product_detail_rating_list));
            // Each onCreateView builds a new adapter, so the ratings are reloaded every time the
            // view is recreated.
            ProductDetailRatingAdapter adapter = new ProductDetailRatingAdapter(getActivity(), mAuctionId);
            
            listView.setAdapter(adapter);
        }
    }
    
}
