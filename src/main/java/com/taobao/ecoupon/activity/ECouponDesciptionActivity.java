/*
 * Shows an item's description in a fragment, with a price text and a buy button whose state
 * depends on stock and on the start time. onCreate and onNewIntent both read the ECouponDetail and
 * the price text from the intent, then install the description fragment and set the button.
 * Pressing buy returns RESULT_CODE_BUY to the caller and finishes.
 */
package com.taobao.ecoupon.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.CompoundButton;

import com.taobao.ecoupon.R;
import com.taobao.ecoupon.activity.baseactivities.BaseFragmentActivity;
import com.taobao.ecoupon.fragment.ProductDetailDescFragment;
import com.taobao.ecoupon.model.ECouponDetail;

import java.util.Calendar;

public class ECouponDesciptionActivity extends BaseFragmentActivity implements CompoundButton.OnCheckedChangeListener {
    /**
     * The request code value is a layout resource id.
     */
    public static final int REQUEST_CODE = R.layout.activity_product_detail;

    public static final String GROUP_ID = "PRODUCT_DETAIL_ACTIVITY";

    public static final int RESULT_CODE_BACK = 100;

    public static final int RESULT_CODE_BUY = 110;

    private ECouponDetail mECouponDetail;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mECouponDetail = (ECouponDetail) getIntent().getSerializableExtra(
                getString(R.string.product_detail_extra_ecoupon_detail));

        setContentView(R.layout.activity_ecoupon_detail_description);
        findViewById(R.id.back_button).setVisibility(View.VISIBLE);

        String price = getIntent().getStringExtra(getString(R.string.confirm_order_extra_price));
        setViewText(R.id.ecoupon_detail_bottom_price, price);

        setTitle(getString(R.string.ecoupon_detail_title));
        setCurrentFragment(R.id.product_detail_desc_btn);
        setBuyButton(mECouponDetail);
    }

    @Override
    protected String getPageName() {
        return "商品描述";
    }

    @Override
    public void onBack(View view) {
        onBackPressed();
    }

    public void onBuyButtonClicked(View view) {
        // The caller tells a buy apart from other returns by this code.
        setResult(RESULT_CODE_BUY);
        finish();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // When the instance is reused, the new intent refreshes the detail, the price, the
        // fragment and the button, just as onCreate does.
        mECouponDetail = (ECouponDetail) intent
                .getSerializableExtra(getString(R.string.product_detail_extra_ecoupon_detail));
        setViewText(R.id.ecoupon_detail_bottom_price, intent.getStringExtra(getString(R.string.confirm_order_extra_price)));
        setTitle(getString(R.string.ecoupon_detail_title));
        setCurrentFragment(R.id.product_detail_desc_btn);
        setBuyButton(mECouponDetail);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            // Only a check event acts; whichever button is checked, the description fragment is
            // installed.
            setCurrentFragment(buttonView.getId());
        }

    }

    private void setBuyButton(ECouponDetail ecouponDetail) {
        // A sold-out item keeps the label set by checkOnStock; otherwise the button is enabled
        // once the current time is at or after the discount begin date.
        if (checkOnStock(ecouponDetail)) {
            Calendar startCal = Calendar.getInstance();
            startCal.setTimeInMillis(ecouponDetail.getDiscountBeginDate());
            Calendar rightNow = Calendar.getInstance();
            showBeginView(!rightNow.before(startCal));
        }
    }

    /**
     * 判断当前商品件数余量
     *
     * @param ecouponDetail
     */
    private boolean checkOnStock(ECouponDetail ecouponDetail) {
        boolean hasStock = true;
        //状态-6表示已抢光
        if (ecouponDetail.getAuctionStatus() == ECouponDetail.AUCTION_STATUS_JU_SOLDOUT) {
            showBeginView(false);
            setViewText(R.id.ecoupon_detail_buy_btn, "已抢光");
            hasStock = false;
        }
        return hasStock;

    }

    /**
     * true makes the button a clickable buy button with the buy text and background; false
     * disables it and shows the not-yet-started label.
     */
    private void showBeginView(boolean begin) {
        if (begin) {
            setViewText(R.id.ecoupon_detail_buy_btn, getString(R.string.ecoupon_detail_buy_btn_text));
            setViewBackground(R.id.ecoupon_detail_buy_btn, R.drawable.bg_button_ecoupon_detail_buy);
            setViewClickable(R.id.ecoupon_detail_buy_btn);
            findViewById(R.id.ecoupon_detail_buy_btn).setEnabled(true);
        } else {
            setViewText(R.id.ecoupon_detail_buy_btn, "即将开抢");
            setViewBackground(R.id.ecoupon_detail_buy_btn, R.drawable.bg_button_bottom_nav);
            setViewUnClickable(R.id.ecoupon_detail_buy_btn);
            findViewById(R.id.ecoupon_detail_buy_btn).setEnabled(false);
        }
    }

    private void setCurrentFragment(int id) {
        setViewImage(R.id.product_detail_radio_shadow, R.drawable.product_detail_desc_shadow);
        // The id argument is not read: each call replaces the container with a new description
        // fragment built from mECouponDetail.
        setContainerFragment(new ProductDetailDescFragment(mECouponDetail), "PRODUCT_DETAIL_DESC_FRAGMENT");

    }

    private void setContainerFragment(Fragment fragment, String tag) {
        FragmentTransaction fragmentTransaction;
        fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.product_detail_container, fragment, tag);
        // commitAllowingStateLoss lets the replace go through even after the activity state has
        // been saved, for example during onNewIntent.
        fragmentTransaction.commitAllowingStateLoss();
    }

}
