/*
 * Shows the electronic coupon list of one store, identified by the store id, name and map position
 * extras of the starting intent. onCreate reads them and wires the list. onNewIntent does the same
 * only when the new intent carries a different store id, reusing the adapter by resetting its
 * store id. Tapping a row opens the coupon detail, and Back either leaves normally or returns to
 * the nearby page, as the starting extra chose.
 */
package com.taobao.ecoupon.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.mapapi.core.GeoPoint;
import com.taobao.ecoupon.R;
import com.taobao.ecoupon.activity.baseactivities.BaseActivity;
import com.taobao.ecoupon.adapter.QueryStoreEcouponListAdapter;
import com.taobao.ecoupon.model.ECouponSummary;
import com.taobao.statistic.TBS;

import java.util.ArrayList;
import java.util.List;

/**
 * 查看某Store下的电子凭证列表
 * 
 */
public class StoreActivity extends BaseActivity {


	/*
	 * 电子凭证列表
	 */
	private List<ECouponSummary> mEcouponList = new ArrayList<ECouponSummary>();

	/*
	 * 电子凭证列表适配器
	 */
	private QueryStoreEcouponListAdapter mEcouponListAdapter;

	/*
	 * 电子凭证列表显示listview
	 */
	private ListView mListView;

	/*
	 * 店铺ID
	 */
	private String mStoreId = "";

	/*
	 * 是否返回‘就近’页面
	 */
	private boolean mBackToNearby = false;

	/*
	 * 当前查看的实体所处的view在地图上的位置
	 */
	private GeoPoint mViewPoint;
	
	public static final String GROUP_ID = "STORE_ACTIVITY";


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The layout is set before initStoreIdAndTitle because setTitle looks up its TextView in
		// it.
		setContentView(R.layout.activity_store);

		Intent intent = getIntent();
		initStoreIdAndTitle(intent);
		initListView();

		// mBackToNearby is read only here, so an intent later delivered to onNewIntent does not
		// change how Back behaves.
		if (intent != null) {
			mBackToNearby = intent.getBooleanExtra(
					getString(R.string.back_to_nearbyhome), false);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		if (needUpdate(intent)) {
			initStoreIdAndTitle(intent);
			initListView();
		}
	}

	@Override
	protected String getPageName() {
		return "店铺券券展示";
	}

	/**
	 * 此店铺下所有券券查看界面是否需要刷新当前活动对应的内容
	 * 
	 * @param intent
	 *            新activity的入参
	 * @return 新activity中包含的店铺ID和当前activity的店铺ID不同，则需要刷新
	 */
	private boolean needUpdate(Intent intent) {

		String storeId = intent
				.getStringExtra(getString(R.string.query_store_ecoupon_extra_storeid));
		// A refresh is needed whenever the new store id differs from the current one; the same id
		// leaves the page as it is.
		return !(storeId.equals(mStoreId));
	}

	/**
	 * 初始化店铺ID和店铺Title
	 * 
	 * @param intent
	 *            包含店铺信息的Intent
	 */
	private void initStoreIdAndTitle(Intent intent) {
		this.mStoreId = intent
				.getStringExtra(getString(R.string.query_store_ecoupon_extra_storeid));
		String storeName = intent
				.getStringExtra(getString(R.string.query_store_ecoupon_extra_storename));
		setTitle(storeName);
		// The map position is passed on unchanged to every detail page opened from this list.
		mViewPoint = intent.getParcelableExtra(getString(R.string.query_store_ecoupon_view_pos));
	}

	@Override
	protected void setTitle(String title) {

		TextView tempTextView = (TextView) findViewById(R.id.title);

		// A missing title view or a null store name leaves the title as it was.
		if (tempTextView != null && title != null) {
			tempTextView.setText(title);
		}
	}

	/**
	 * 初始化展示电子凭证列表的listview
	 */
	private void initListView() {
		mListView = (ListView) findViewById(R.id.store_ecoupon_list);
		if (mListView != null) {
			// The adapter is created once; later calls only give it the new store id. The click
			// listener is set again on each call.
			if (null == mEcouponListAdapter) {
				mEcouponListAdapter = new QueryStoreEcouponListAdapter(
						mEcouponList, StoreActivity.this, mStoreId);
			} else {
				mEcouponListAdapter.resetStoreId(mStoreId);
			}
			mListView.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// Positions outside mEcouponList are ignored.
					if (position < mEcouponList.size() && position >= 0) {
						ECouponSummary ecouponSummary = mEcouponList.get(position);

						Intent detailIntent = new Intent(
								StoreActivity.this,
								ECouponDetailActivity.class);
						
						detailIntent = detailIntent.putExtra(getString(R.string.query_store_ecoupon_view_pos), mViewPoint);	
						detailIntent = detailIntent
								.putExtra(
										getString(R.string.query_store_ecoupon_extra_auctionid),
										ecouponSummary.getAuctionId());

						// SINGLE_TOP reuses a detail page already on top instead of adding
						// another.
						detailIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
						startActivity(detailIntent);
					}
				}
			});
			mListView.setAdapter(mEcouponListAdapter);
		}
	}

	/*
	 * 重新实现onBackPressed，判断是否需要回到就近页面
	 */
	@Override
	public void onBackPressed() {
		// The TBS back call is made on both paths, before leaving the page.
		TBS.Page.goBack();
		if (!mBackToNearby) {
			super.onBackPressed();
		} else {
			gotoNearbyHome();
		}
	}
}
