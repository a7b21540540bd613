package com.taobao.ecoupon.activity;

import android.content.Intent;
import android.os.Bundle;

import com.taobao.ecoupon.R;
import com.taobao.statistic.TBS;

/**
 * Wap payment: shows the cashier page (extra pay_extra_url). The payment ends when the page goes
 * to a URL containing PAY_RESULT_MARKER, or when the user goes back; the order (extra
 * check_order_status_order_id) is then handed to PersonActivity for the pay-status check, as
 * PayECoupon does after a client payment.
 */
public class PayActivity extends WebViewActivity {
	/**
	 * Part of the URL the cashier page goes to once it is done.
	 */
	private static final String PAY_RESULT_MARKER = "pay_result";

	private String mOrderId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pay);
		setTitle(getString(R.string.pay_title));

		Intent intent = getIntent();
		mOrderId = intent.getStringExtra(getString(R.string.check_order_status_order_id));
		initWebView(R.id.pay_webview, intent.getStringExtra(getString(R.string.pay_extra_url)));
	}

	@Override
	protected boolean onLoadUrl(String url) {
		if (url != null && url.contains(PAY_RESULT_MARKER)) {
			finishPay();
			return true;
		}
		return super.onLoadUrl(url);
	}

	@Override
	public void onBackPressed() {
		TBS.Page.goBack();
		finishPay();
	}

	private void finishPay() {
		if (isFinishing()) {
			return;
		}
		Intent intent = new Intent(this, PersonActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra(getString(R.string.check_order_status_order_id), mOrderId);
		intent.putExtra(getString(R.string.check_order_status), true);
		startActivity(intent);
		finish();
	}

	@Override
	protected String getPageName() {
		return "订单支付";
	}
}
