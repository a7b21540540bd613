/*
 * Shows shop results for a keyword passed in the launching intent, using one
 * NearbyShopListFragment placed in the container during onCreate. The fragment is refreshed with
 * the keyword on every resume and from the refresh button, and the title is set to the keyword.
 * Other buttons open the system location or general settings, or ask the parent NearbyActivity to
 * show its slip view. Back goes to the nearby home when the intent's flag asks for it.
 */
package com.taobao.ecoupon.activity;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.taobao.ecoupon.R;
import com.taobao.ecoupon.activity.baseactivities.BaseFragmentActivity;
import com.taobao.ecoupon.fragment.NearbyShopListFragment;

public class SearchResultActivity extends BaseFragmentActivity {

	private static final String DEFAULT_FRAG_TAG = "DEFAULTL_SEARCH_RESULT_TAG";

	private String mKeyword;

	/**
	 * Created with the activity; setShopFragment places this same instance, and every refresh goes
	 * to it.
	 */
	private NearbyShopListFragment mShopListFragment = new NearbyShopListFragment(false, false, false);

	/**
	 * back to nearbyhome
	 */
	private boolean mBackToNearby = false;

	@Override
	protected String getPageName() {
		return "搜索结果展示";
	}

	@Override
	public void onBackPressed() {
		if (!mBackToNearby) {
			super.onBackPressed();
		} else {
			gotoNearbyHome();
		}
	}

	public void onSetGpsBtnClicked(View view) {
		Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		startActivity(intent);
	}

	@Override
	public void onSetNetworkBtnClicked(View view) {
		Intent intent = new Intent(Settings.ACTION_SETTINGS);
		startActivity(intent);
	}

	public void onShowMapClicked(View view) {
		// Requires this activity to be hosted inside a NearbyActivity; otherwise the cast or the
		// call fails.
		NearbyActivity activity = (NearbyActivity) getParent();
		activity.showSlipView();
	}

	public void onRefreshBtnClicked(View view) {
		mShopListFragment.refresh(mKeyword);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		// May be null when the extra is missing; it is passed as is to setTitle and refresh.
		mKeyword = intent.getStringExtra(getString(R.string.search_keyword));
		mBackToNearby = intent.getBooleanExtra(getString(R.string.back_to_nearbyhome), false);

		setContentView(R.layout.activity_search_result);
		setCurrentShopList();
	}

	@Override
	public void onResume() {
		super.onResume();
		setTitle(mKeyword);
		mShopListFragment.refresh(mKeyword);
	}

	/**
	 * 设置最初显示的fragment
	 */
	private void setCurrentShopList() {
		setShopFragment(mShopListFragment, DEFAULT_FRAG_TAG);
	}

	private void setShopFragment(NearbyShopListFragment frag, String tag) {
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fm.beginTransaction();
		// replace removes whatever fragment the container already holds before adding this one
		// under the tag.
		fragmentTransaction.replace(R.id.searh_result_fragment_container, frag, tag);

		onResume();
		// Allowing state loss lets the commit go through even after the activity's state has been
		// saved.
		fragmentTransaction.commitAllowingStateLoss();
	}
}
