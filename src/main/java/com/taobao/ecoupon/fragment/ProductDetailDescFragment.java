/*
 * Shows a coupon's title, validity and HTML description in a WebView. The detail comes from the
 * constructor and is kept in the fragment arguments, which onCreateView reads back before building
 * the view. makeWebViewContent assembles the HTML, and parseContentSetImageWidth rewrites image
 * tags to full width. The back key on the WebView goes to the parent activity when there is one,
 * or to this activity otherwise.
 */
package com.taobao.ecoupon.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.taobao.ecoupon.R;
import com.taobao.ecoupon.model.ECouponDetail;

@SuppressLint("ValidFragment")
public class ProductDetailDescFragment extends BaseFragment {

    public static final String GROUP_ID = "PRODUCT_DETAIL_DESC_FRAGMENT";
    private View mContainerView;
    private ECouponDetail mECouponDetail;
    private int mWidth=720;
    public ProductDetailDescFragment() {
    }

    public ProductDetailDescFragment(ECouponDetail eCouponDetail) {
        mECouponDetail = eCouponDetail;
        // Kept in the arguments, which the system hands back to a fragment that it recreates.
        Bundle args = new Bundle();
        args.putSerializable("detail", eCouponDetail);
        setArguments(args);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        createPage();
        if (getArguments() != null) {
            mECouponDetail = (ECouponDetail) getArguments().getSerializable("detail");
        }
        // The inflated view is kept across view recreation and detached from its old parent before
        // it is returned again.
        if (mContainerView == null) {
            mContainerView = inflater.inflate(R.layout.frag_product_detail_desc, container, false);
        } else {
            ((ViewGroup)mContainerView.getParent()).removeView(mContainerView);
        }
        initWebView();
        return mContainerView;
    }

    @Override
    protected String getPageName() {
        return "ProductDetailDesc";
    }

    private void initWebView() {
        if (mContainerView != null) {
            WebView productDetailDescDetail = (WebView) mContainerView
                    .findViewById(R.id.product_detail_desc_detail);

            if (productDetailDescDetail != null) {
                productDetailDescDetail.setOnKeyListener(new View.OnKeyListener() {

                    @Override
                    public boolean onKey(View v, int keyCode, KeyEvent event) {
                        boolean ret = false;
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            // Both the down and the up event are consumed; only the up goes back.
                            if (event.getAction() == KeyEvent.ACTION_UP) {
                                // A nested activity passes back to its parent, so the whole host
                                // goes back instead of just the inner activity.
                                Activity activity = getActivity().getParent();
                                if (activity != null) {
                                    activity.onBackPressed();
                                } else {
                                    getActivity().onBackPressed();
                                }
                            }
                            ret = true;
                        }
                        return ret;
                    }
                });
                // The HTML string is loaded directly with an empty base URL, so the page has no
                // base for relative links.
                productDetailDescDetail.loadDataWithBaseURL("", makeWebViewContent(), "text/html",
                        "utf-8", "");
                productDetailDescDetail.getSettings().setBuiltInZoomControls(true);
                productDetailDescDetail.getSettings().setSupportZoom(true);
            }
        }
    }
    
    private void setImageDensity(){
        float density = getResources().getDisplayMetrics().density;  
        int margin = getResources().getDimensionPixelSize(R.dimen.product_detail_margin_default);
        mWidth = getResources().getDisplayMetrics().widthPixels;
        mWidth =  (int)((mWidth - 2 * margin) / density + 0.5);
        mWidth = 360;
    }
    
    private String parseContentSetImageWidth(String content){
        setImageDensity();
        /*
         * 就是图片前加个width
         */
        String replace = "<img width=\"100%\" src=";
        // Each img tag's attributes before " src=" are dropped and replaced by a full-width
        // attribute; for example, <img class="a" src="x.jpg"> becomes <img width="100%"
        // src="x.jpg">.
        return content.replaceAll("<img([^>]*) src=", replace);
    }

    private String makeWebViewContent() {
        // With no detail, the WebView gets an empty page.
        String webViewContent = "";

        if (mECouponDetail != null) {
            // The title and validity lines are indented with non-breaking spaces; the description
            // is appended as raw HTML after them.
            webViewContent = "&nbsp;&nbsp;商品名称：" + mECouponDetail.getTitle() + "</br>" + 
                    "&nbsp;&nbsp;使用期限：" + mECouponDetail.getValidateInfo() + "</br>" + 
                    mECouponDetail.getDescription();
            webViewContent=parseContentSetImageWidth(webViewContent);
        }

        return webViewContent;

    }
}
