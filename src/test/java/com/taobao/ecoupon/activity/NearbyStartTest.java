/*
 * Robolectric tests of the launch path: the splash screen shows the app name, lasts at least 3000
 * ms, finishes and hands over to NearbyActivity, whose map and home children exist and whose first
 * load fills the shop list; Back during the splash must keep the splash's timer message from
 * opening a page. find() walks a view tree depth-first and NearbyListTest uses it too.
 */
package com.taobao.ecoupon.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.taobao.ecoupon.AppRunner;
import com.taobao.ecoupon.R;
import com.taobao.ecoupon.view.SlipUpdateListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NearbyStartTest {

	@Test
	public void launcherIconLeadsThroughTheSplashToTheShopsNearTheFix() {
		long start = SystemClock.uptimeMillis();
		SplashActivity splash = AppRunner.launch();
		// The app name is the first child of the first child of the content view.
		TextView name = (TextView) ((ViewGroup) ((ViewGroup) splash.findViewById(android.R.id.content)).getChildAt(0))
				.getChildAt(0);
		assertEquals(splash.getString(R.string.app_name), name.getText().toString());
		NearbyActivity nearby = (NearbyActivity) AppRunner.next(splash);
		assertTrue(splash.isFinishing());
		// Uptime taken before launch and after the hand-over must differ by 3000 ms or more.
		assertTrue(SystemClock.uptimeMillis() - start >= 3000);

		assertNotNull(nearby.getLocalActivityManager().getActivity("MAP_VIEW_ACTIVITY"));
		NearbyHomeActivity home = (NearbyHomeActivity) nearby.getLocalActivityManager()
				.getActivity(NearbyHomeActivity.GROUP_ID);
		TextView city = home.findViewById(R.id.change_city_button);
		// The list replaces the loading hint when the first load has come.
		assertTrue(AppRunner.idleUntil(() -> {
			SlipUpdateListView shown = find(nearby.getWindow().getDecorView(), SlipUpdateListView.class);
			return shown != null && shown.getAdapter() != null && shown.getAdapter().getCount() > 3;
		}, 15000));
		SlipUpdateListView list = find(nearby.getWindow().getDecorView(), SlipUpdateListView.class);
		assertEquals("杭州", city.getText().toString());
		// A row shows its shop and, under its picture, the distance.
		View first = list.getChildAt(list.getHeaderViewsCount());
		assertFalse(((TextView) first.findViewById(R.id.nearby_shop_list_title)).getText().toString().isEmpty());
		assertFalse(((TextView) first.findViewById(R.id.nearby_shop_list_image_hint)).getText().toString().isEmpty());
	}

	@Test
	public void backDuringTheSplashOpensNoPageAfterIt() {
		SplashActivity splash = AppRunner.launch();
		splash.onBackPressed();
		while (shadowOf(splash).getNextStartedActivity() != null); // a page the timer opened before Back
		// The timer's message, coming after Back.
		splash.mHandler.sendEmptyMessage(SplashActivity.INIT_FINISHED_MESSAGE);
		assertFalse(AppRunner.idleUntil(() -> shadowOf(splash).peekNextStartedActivity() != null, 1000));
	}

	/**
	 * Depth-first in child order, checking the view itself first; returns the first match, or null
	 * when none.
	 */
	static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
