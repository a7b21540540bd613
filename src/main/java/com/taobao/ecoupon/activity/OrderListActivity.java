package com.taobao.ecoupon.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.taobao.ecoupon.GlobalConfig;
import com.taobao.ecoupon.R;
import com.taobao.ecoupon.activity.baseactivities.BaseChildActivity;
import com.taobao.ecoupon.adapter.OrderListAdapter;
import com.taobao.ecoupon.model.OrderInfo;
import com.taobao.ecoupon.model.UserInfo;

/**
 * The orders of one status (extra my_order_list_extra_status, an OrderInfo.ECouponStatus
 * ordinal). Without the extra (a push start) it lists the available orders: ALL has no row view.
 */
public class OrderListActivity extends BaseChildActivity {

	private int mStatus;
	private ListView mListView;
	private OrderListAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order_list);

		Intent intent = getIntent();
		mStatus = intent.getIntExtra(getString(R.string.my_order_list_extra_status),
				OrderInfo.ECouponStatus.getAvailableOrdinal());
		String title = intent.getStringExtra(getString(R.string.my_order_list_extra_title));
		if (TextUtils.isEmpty(title)) {
			title = getString(R.string.order_title);
		}
		setViewText(R.id.my_order_list_title, title);

		mAdapter = new OrderListAdapter(mStatus, this);
		mListView = (ListView) findViewById(R.id.my_order_list_view);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The trailing pending/finished row has no item.
				Object item = parent.getItemAtPosition(position);
				if (item instanceof OrderInfo) {
					showOrderDetail((OrderInfo) item);
				}
			}
		});

		// The list is queried with the session id, so it waits for a login when there is none.
		if (UserInfo.isValid()) {
			mListView.setAdapter(mAdapter);
		} else {
			requestLogin();
		}
	}

	private void showOrderDetail(OrderInfo orderInfo) {
		Intent intent = new Intent(this, OrderDetailActivity.class);
		intent.putExtra(getString(R.string.order_detail_extra_order_info), orderInfo);
		intent.putExtra(getString(R.string.order_detail_extra_show_available),
				mStatus == OrderInfo.ECouponStatus.getAvailableOrdinal());
		intent.putExtra(getString(R.string.order_detail_extra_show_overdue),
				mStatus == OrderInfo.ECouponStatus.getInvalidatedOrdinal());
		startActivity(intent);
	}

	/**
	 * A login (from this screen or the adapter's pay relogin) reloads the list from page 1. A
	 * declined first login leaves, as there is nothing to list.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode != GlobalConfig.getLoginRID()) {
			return;
		}
		if (mListView.getAdapter() == null) {
			if (resultCode == 1) {
				mListView.setAdapter(mAdapter);
			} else {
				finish();
			}
		} else if (resultCode == 1) {
			mAdapter.clear();
			mAdapter.restartAppending();
		}
	}

	@Override
	protected String getPageName() {
		return "订单列表";
	}
}
