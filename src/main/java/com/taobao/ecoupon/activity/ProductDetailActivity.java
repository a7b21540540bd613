/*
 * Shows one coupon's details under three radio tabs (description, ratings and seller rates) that
 * swap a fragment into a single container, plus a buy button. The details arrive as a serializable
 * intent extra. onCreate and onNewIntent run the same sequence: store the detail, wire the radio
 * listeners, show the description tab, then set up the buy button. The detail must be assigned
 * first, because each fragment and the button are built from it. Checking a radio goes through
 * onCheckedChanged to setCurrentFragment. Pressing buy hands RESULT_CODE_BUY back to the caller
 * and closes the screen.
 */
package com.taobao.ecoupon.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import com.taobao.ecoupon.R;
import com.taobao.ecoupon.activity.baseactivities.BaseFragmentActivity;
import com.taobao.ecoupon.fragment.ProductDetailDescFragment;
import com.taobao.ecoupon.fragment.ProductDetailRatingFragment;
import com.taobao.ecoupon.fragment.ProductDetailSellerRateFragment;
import com.taobao.ecoupon.model.ECouponDetail;
import com.taobao.ecoupon.model.ValidateInfoFormatStrategy;

import java.util.Calendar;

public class ProductDetailActivity extends BaseFragmentActivity implements
		CompoundButton.OnCheckedChangeListener {

	/**
	 * Request code whose value is borrowed from this screen's layout resource id.
	 */
	public static final int REQUEST_CODE = R.layout.activity_product_detail;
	public static final int RESULT_CODE_BACK = 100;
	public static final int RESULT_CODE_BUY = 110;

	public static final String GROUP_ID = "PRODUCT_DETAIL_ACTIVITY";

	private ECouponDetail mECouponDetail;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mECouponDetail = (ECouponDetail) getIntent().getSerializableExtra(
				getString(R.string.product_detail_extra_ecoupon_detail));
		this.setContentView(R.layout.activity_product_detail);
		initRadios();

		setTitle(getString(R.string.ecoupon_detail_title));
		/**
		 * by default
		 */
		setCurrentFragment(R.id.product_detail_desc_btn);
		// The buy button is set up from the detail here and again in onNewIntent for a new one.
		setBuyButton(mECouponDetail);
	}

	@Override
	protected String getPageName() {
		return "商品描述";
	}
	
	/**
	 * Reports RESULT_CODE_BUY to whichever activity started this one for a result, then closes the
	 * screen.
	 */
	public void onBuyButtonClicked(View view) {
		setResult(RESULT_CODE_BUY);
		finish();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// A new detail replaces the old one, and the tabs and the buy button are rebuilt from it so
		// nothing keeps showing the previous item.
		mECouponDetail = (ECouponDetail) intent.getSerializableExtra(getString(R.string.product_detail_extra_ecoupon_detail));
		initRadios();

		setTitle(getString(R.string.ecoupon_detail_title));
		/**
		 * by default
		 */
		setCurrentFragment(R.id.product_detail_desc_btn);
		setBuyButton(mECouponDetail);
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Only the newly checked radio acts. The radio that gets unchecked in the same group also
		// calls here, with false, and is ignored.
		if (isChecked) {
			setCurrentFragment(buttonView.getId());
		}
	}

	private void setBuyButton(ECouponDetail ecouponDetail) {
		// The button is enabled once the current time is at or past the discount begin time. With
		// a begin of 1000 ms, a clock at 999 ms leaves it disabled and a clock at 1000 ms enables
		// it, because before() is false for equal times.
		Calendar startCal = Calendar.getInstance();
		startCal.setTimeInMillis(ecouponDetail.getDiscountBeginDate());
		Calendar rightNow = Calendar.getInstance();

		showBeginView(!rightNow.before(startCal), ecouponDetail.getDiscountBeginDate());
	}
	
	private void showBeginView(boolean begin, long beginDate) {
        if (begin) {
            setViewClickable(R.id.ecoupon_detail_buy_btn);
            setViewBackground(R.id.ecoupon_detail_buy_btn, R.drawable.ecoupon_detail_buy_button_bg);
            setViewText(R.id.ecoupon_detail_buy_btn, getString(R.string.ecoupon_detail_buy_btn_text));
        } else {
            // Before the start time the button cannot be clicked. Its text is a fixed prefix
            // followed by the start time formatted by ValidateInfoFormatStrategy.
            setViewUnClickable(R.id.ecoupon_detail_buy_btn);
            setViewBackground(R.id.ecoupon_detail_buy_btn, R.drawable.ecoupon_detail_buy_button_bg_not_begin);
            setViewText(R.id.ecoupon_detail_buy_btn, "即将开抢" + ValidateInfoFormatStrategy.getStartBuyString(beginDate));
        }
    }

	private void setCurrentFragment(int id) {
		// Each tab id moves the shared shadow image and puts a new fragment in the container,
		// built from the current detail or from its auction and seller ids. Any other id falls
		// through and changes nothing.
		switch (id) {
		case R.id.product_detail_desc_btn:
			setViewImage(R.id.product_detail_radio_shadow,
					R.drawable.product_detail_desc_shadow);
			setContainerFragment(
					new ProductDetailDescFragment(mECouponDetail),
					"PRODUCT_DETAIL_DESC_FRAGMENT");

			break;
		case R.id.product_detail_rating_btn:
			setViewImage(R.id.product_detail_radio_shadow,
					R.drawable.product_detail_rating_shadow);

			setContainerFragment(
					new ProductDetailRatingFragment(mECouponDetail
							.getAuctionId()),
					"PRODUCT_DETAIL_RATING_FRAGMENT");

			break;
		case R.id.product_detail_seller_btn:
			setViewImage(R.id.product_detail_radio_shadow,
					R.drawable.product_detail_seller_shadow);

			setContainerFragment(
					new ProductDetailSellerRateFragment(mECouponDetail
							.getSellerId(), mECouponDetail.getAuctionId()),
					"PRODUCT_DETAIL_SELLER_RATE_FRAGMENT");

			break;
		default:
			break;
		}
	}

	private void setContainerFragment(Fragment fragment, String tag) {

		FragmentTransaction fragmentTransaction = getSupportFragmentManager()
				.beginTransaction();
		fragmentTransaction
				.replace(R.id.product_detail_container, fragment, tag);

		// Allowing state loss lets the swap go through instead of throwing when it happens after
		// the activity state was saved, for example on a new intent. The swap may be lost if that
		// saved state is later restored.
		fragmentTransaction.commitAllowingStateLoss();
	}

	/**
	 * Listeners are attached before the default check, so checking the description radio here
	 * triggers onCheckedChanged whenever it was unchecked.
	 */
	private void initRadios() {
		((RadioButton) findViewById(R.id.product_detail_desc_btn))
				.setOnCheckedChangeListener(this);
		((RadioButton) findViewById(R.id.product_detail_rating_btn))
				.setOnCheckedChangeListener(this);
		((RadioButton) findViewById(R.id.product_detail_seller_btn))
				.setOnCheckedChangeListener(this);
		setDefaultButtonChecked();
	}

	private void setDefaultButtonChecked() {
		((RadioButton) findViewById(R.id.product_detail_desc_btn))
				.setChecked(true);
	}

}
