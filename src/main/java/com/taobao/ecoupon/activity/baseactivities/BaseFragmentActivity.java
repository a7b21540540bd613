/*
 * Base activity that ties TBS page events to the lifecycle, adds slide transitions to screen
 * changes, swallows the settings key and offers view helpers that look up a view by id. The page
 * name from getPageName() keys every TBS.Page call, so create, enter, leave and destroy all refer
 * to the same page. onCreate initializes TBS before creating the page, and onDestroy destroys the
 * page before onPostDestroy uninitializes TBS. Each view helper does nothing when the id is absent
 * from the current layout.
 */
package com.taobao.ecoupon.activity.baseactivities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.taobao.ecoupon.ECouponApplication;
import com.taobao.ecoupon.EcouponInitializer;
import com.taobao.ecoupon.R;
import com.taobao.ecoupon.activity.NearbyActivity;
import com.taobao.statistic.TBS;

public class BaseFragmentActivity extends FragmentActivity {
	/**
	 * Returns quietly when the id is not in the content view, so it is safe to call before or
	 * without the layout that holds the view.
	 */
	protected void setViewText(int id, String text) {
		TextView tempTextView = (TextView) findViewById(id);
		if (tempTextView != null) {
			tempTextView.setText(text);
		}
	}
	
	// 拦截设置键
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true consumes the settings key, so neither the base class nor the system acts
		// on the press.
		if (keyCode == KeyEvent.KEYCODE_SETTINGS) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	public void cancelBackButton() {
		View view = findViewById(R.id.back_button);
		if (view != null) {
			view.setVisibility(View.GONE);
		}
	}

	/**
	 * Mirrors onKeyDown, so both the press and the release of the settings key are consumed.
	 */
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_SETTINGS) {
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// TBS must be initialized here, before the TBS.Page.create call below uses it.
		EcouponInitializer.initTBS(getApplicationContext());
		TBS.Page.create(getPageName());
	}

	/**
	 * Subclasses override this to report their own page. Every TBS.Page call reads it again, so
	 * the value should stay the same for the whole life of the activity.
	 */
	protected String getPageName() {
		return "BaseFragmentGroup";
	}

	/**
	 * Runs last in onDestroy, after the page is destroyed; an override that skips super also skips
	 * uninitTBS.
	 */
	protected void onPostDestroy() {
		EcouponInitializer.uninitTBS();
	}

	@Override
	protected void onResume() {
		TBS.Page.enter(getPageName());
		super.onResume();
	}

	@Override
	protected void onPause() {
		TBS.Page.leave(getPageName());
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		TBS.Page.destroy(getPageName());
		onPostDestroy();
	}

	/**
	 * overridePendingTransition must follow the start call to apply to it, so every start made
	 * through this activity slides in from the right.
	 */
	@Override
	public void startActivity(Intent intent) {
		super.startActivity(intent);
		setStartAnimation();
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		super.startActivityForResult(intent, requestCode);
		setStartAnimation();
	}

	/**
	 * The finish animation is set after finish() so that it applies to this closing.
	 */
	public void onBackPressed() {
		TBS.Page.goBack();
		finish();
		setFinishAnimation();
	}

	/**
	 * Skips setStartAnimation, so the default system transition is used.
	 */
	public void origStartActivity(Intent intent) {
		super.startActivity(intent);
	}

	/**
	 * 返回到首页
	 */
	protected void gotoNearbyHome() {
		// CLEAR_TOP with SINGLE_TOP closes every activity above an existing NearbyActivity and
		// hands it this intent instead of creating a new instance.
		Intent intent = new Intent(this, NearbyActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_SINGLE_TOP);
		origStartActivity(intent);
		finish();
		setFinishAnimation();
	}

	/**
	 * Has the View argument an android:onClick handler needs, and behaves exactly like the back
	 * key, including goBack and the animation.
	 */
	public void onBack(View view) {
		onBackPressed();
	}

	/**
	 * 设置无网络跳转事件
	 * 
	 * @param view
	 */
	public void onSetNetworkBtnClicked(View view) {
		// Goes through the overridden startActivity, so the slide animation plays.
		Intent intent = new Intent(android.provider.Settings.ACTION_SETTINGS);
		startActivity(intent);
	}

	/**
	 * 设置标题
	 * 
	 * @param name
	 */
	protected void setTitle(String name) {
		TextView tempTextView = (TextView) findViewById(R.id.title);
		if (tempTextView != null) {
			tempTextView.setText(name);
		}
	}

	/**
	 * 下载一张图片
	 * 
	 * @param id
	 * @param picUrl
	 */
	protected void setViewImage(int id, String picUrl) {
		// A null or empty URL leaves the view's current image unchanged.
		if (picUrl == null || picUrl.equals(""))
			return;
		ImageView tempImageView = (ImageView) findViewById(id);
		if (tempImageView != null) {
			ECouponApplication tempApplication = (ECouponApplication) this
					.getApplication();
			if (tempApplication != null) {
				tempApplication.getImageDownloader().download(picUrl,
						tempImageView);
			}
		}
	}
	
	/**
	 * 设置一张本地图片
	 * 
	 * @param id
	 * @param drawableId
	 */
	protected void setViewImage(int id, int drawableId) {
		ImageView tempImageView = (ImageView) findViewById(id);
		if (tempImageView != null) {
			tempImageView.setImageResource(drawableId);
		}
	}

	/**
	 * 设置view的背景图
	 * 
	 * @param id
	 * @param drawableId
	 */
	protected void setViewBackground(int id, int drawableId) {
		View tempView = findViewById(id);
		if (tempView != null) {
			tempView.setBackgroundResource(drawableId);
		}
	}

	// 设置某个View可点击
	protected void setViewClickable(int id) {
		View tempView = findViewById(id);
		if (tempView != null) {
			tempView.setClickable(true);
		}
	}

	// 设置某个View不可点击
	protected void setViewUnClickable(int id) {
		View tempView = findViewById(id);
		if (tempView != null) {
			tempView.setClickable(false);
		}
	}

	// 移除View，即不再显示且不再占位
	protected void removeView(int id) {
		View view = findViewById(id);
		if (view != null) {
			view.setVisibility(View.GONE);
		}
	}

	// 设置View可见
	protected void showView(int id) {
		View view = findViewById(id);
		if (view != null) {
			view.setVisibility(View.VISIBLE);
		}
	}

	// 设置View不可见，但占位
	protected void hideView(int id) {
		View view = findViewById(id);
		if (view != null) {
			view.setVisibility(View.INVISIBLE);
		}
	}

	// 隐藏输入法
	protected void hideIMM() {
		// Does nothing when no view has focus; HIDE_NOT_ALWAYS keeps a keyboard that was shown
		// with SHOW_FORCED.
		if (getCurrentFocus() != null) {
			InputMethodManager manager = ((InputMethodManager) getSystemService(
					Activity.INPUT_METHOD_SERVICE));
			manager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		}

	}

	/**
	 * 获取屏幕尺寸
	 * 
	 * @return
	 */
	protected DisplayMetrics getDisplayMetrics() {
		// Gives the size of the whole default display, not of this window.
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		return metrics;
	}

	/**
	 * 获取对应窗口可见区域 不包含statusbar
	 * 
	 * @return
	 */
	protected Rect getVisibleRect() {
		Rect insets = new Rect();
		getWindow().getDecorView().getWindowVisibleDisplayFrame(insets);
		return insets;
	}

	/**
	 * 设置进入过渡动画
	 */
	protected void setStartAnimation() {
		// The new screen slides in from the right while this one leaves to the left;
		// setFinishAnimation plays the reverse.
		overridePendingTransition(R.anim.slide_in_right,
				R.anim.slide_out_left);
	}

	/**
	 * 设置退出过渡动画
	 */
	protected void setFinishAnimation() {
		overridePendingTransition(R.anim.slide_in_left,
				R.anim.slide_out_right);
	}
}
