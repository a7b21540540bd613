/*
 * Shows the seller rating view for one e-coupon, passed in as a serialized detail extra together
 * with a display price, with a bottom buy button whose state follows that detail. onCreate and
 * onNewIntent both read the detail, fill in the price and title, swap a
 * ProductDetailSellerRateFragment into the container and then set the buy button. The button is
 * disabled as sold out when the auction status is the sold-out value, disabled as not yet open
 * before the discount begin time, and enabled otherwise. Pressing it returns RESULT_CODE_BUY to
 * the caller and closes the page.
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
import com.taobao.ecoupon.fragment.ProductDetailSellerRateFragment;
import com.taobao.ecoupon.model.ECouponDetail;

import java.util.Calendar;

public class ECouponRatingDetailActivity extends BaseFragmentActivity
        implements CompoundButton.OnCheckedChangeListener {
    /**
     * The request code takes a layout resource id as its int value.
     */
    public static final int REQUEST_CODE = R.layout.activity_product_detail;
    public static final int RESULT_CODE_BACK = 100;
    public static final int RESULT_CODE_BUY = 110;
    public static final String GROUP_ID = "PRODUCT_DETAIL_ACTIVITY";
    private ECouponDetail mECouponDetail;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The detail must be read before setCurrentFragment and setBuyButton, because both use it
        // without a null check, so this extra has to be present.
        mECouponDetail = (ECouponDetail) getIntent().getSerializableExtra(
                getString(R.string.product_detail_extra_ecoupon_detail));
        setContentView(R.layout.activity_ecoupon_detail_description);
        findViewById(R.id.back_button).setVisibility(View.VISIBLE);
        setTitle(getString(R.string.ecoupon_detail_title));
        String price = getIntent().getStringExtra(getString(R.string.confirm_order_extra_price));
        setViewText(R.id.ecoupon_detail_bottom_price, price);

        // The radio id passed here is not used, and the rating fragment is shown for any id.
        setCurrentFragment(R.id.product_detail_desc_btn);
        setBuyButton(mECouponDetail);
    }

    @Override
    protected String getPageName() {
        return "商品描述";
    }

    /**
     * 返回购买结果并关闭当前页面
     * 
     * @param view
     */
    public void onBuyButtonClicked(View view) {
        // The outcome travels only in the result code, and no data Intent is attached.
        setResult(RESULT_CODE_BUY);
        finish();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A new intent replaces the held detail and its price, and the rating fragment and the buy
        // button are rebuilt from it.
        mECouponDetail = (ECouponDetail) intent
                .getSerializableExtra(getString(R.string.product_detail_extra_ecoupon_detail));
        setViewText(R.id.ecoupon_detail_bottom_price, intent.getStringExtra(getString(R.string.confirm_order_extra_price)));
        setTitle(getString(R.string.ecoupon_detail_title));
        setCurrentFragment(R.id.product_detail_desc_btn);
        setBuyButton(mECouponDetail);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Only the newly checked button swaps the fragment, and the unchecked button's callback is
        // ignored, so each change replaces the fragment once.
        if (isChecked) {
            setCurrentFragment(buttonView.getId());
        }
    }

    @Override
    public void onBack(View view) {
        onBackPressed();
    }

    // 购买按钮根据是否已开始抢券，显示状态会有变化
    private void setBuyButton(ECouponDetail ecouponDetail) {
        // checkOnStock already applies the sold-out state itself and returns false, so the time
        // check runs only when the coupon is not sold out.
        if (checkOnStock(ecouponDetail)) {
            // 当前时间不早于开抢时间即视为已开抢
            Calendar day = Calendar.getInstance();
            day.setTimeInMillis(ecouponDetail.getDiscountBeginDate());

            Calendar now = Calendar.getInstance();
            // !now.before(day) means now is at or after the begin time. For example, a begin time
            // of 10:00:00.000 and a current time of exactly 10:00:00.000 give true, which enables
            // the button.
            boolean isEcouponOnline = !now.before(day);
            showBeginView(isEcouponOnline);
        }
    }

    private boolean checkOnStock(ECouponDetail ecouponDetail) {
        boolean isOnStock = true;
        if (ecouponDetail.getAuctionStatus() == ECouponDetail.AUCTION_STATUS_JU_SOLDOUT) {
            // 商品已抢光
            showBeginView(false);
            // This runs after showBeginView(false), so the sold-out label replaces the "即将开抢" text
            // that call writes.
            setViewText(R.id.ecoupon_detail_buy_btn, "已抢光");
            isOnStock = false;
        }
        return isOnStock;
    }

    private void showBeginView(boolean isBeginView) {
        if (isBeginView) {
            setViewText(R.id.ecoupon_detail_buy_btn, getString(R.string.ecoupon_detail_buy_btn_text));
            setViewBackground(R.id.ecoupon_detail_buy_btn,
                    R.drawable.bg_button_ecoupon_detail_buy);
            // Both branches set text, background, clickability and enabled state together, so a
            // later call, such as one from onNewIntent, fully overrides the earlier state.
            setViewClickable(R.id.ecoupon_detail_buy_btn);
            findViewById(R.id.ecoupon_detail_buy_btn).setEnabled(true);
        }
        else {
            setViewText(R.id.ecoupon_detail_buy_btn, "即将开抢");
            setViewBackground(R.id.ecoupon_detail_buy_btn, R.drawable.bg_button_bottom_nav);
            setViewUnClickable(R.id.ecoupon_detail_buy_btn);
            findViewById(R.id.ecoupon_detail_buy_btn).setEnabled(false);
        }
    }

    // 显示评分详情
    private void setCurrentFragment(int currentRadioButtonId) {
        // Every call shows the rating fragment built from the held detail's seller id and auction
        // id.
        setViewImage(R.id.product_detail_radio_shadow, R.drawable.product_detail_rating_shadow);
        // 设置正文
        setContainerFragment(new ProductDetailSellerRateFragment(
                mECouponDetail.getSellerId(),
                mECouponDetail.getAuctionId()),
                "PRODUCT_DETAIL_RATING_FRAGMENT");
    }

    private void setContainerFragment(Fragment f, String tag) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.product_detail_container, f, tag);
        // commitAllowingStateLoss lets the replacement go through even after the activity state
        // has been saved, as can happen when onNewIntent runs. The change may then be missing
        // after a restore.
        ft.commitAllowingStateLoss();
    }

}
