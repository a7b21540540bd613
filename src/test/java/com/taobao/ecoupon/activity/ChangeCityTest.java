/*
 * Robolectric tests of the change-city screen opened from the nearby home tab. startAtHome reaches
 * NearbyActivity through AppRunner, takes its hosted NearbyHomeActivity and waits until location
 * yields a city and the Hangzhou shops show. openChangeCity taps the city button, stores the
 * for-result intent in mRequest and builds the screen. back then hands that screen's result code
 * to NearbyActivity under the same request, so each back must follow an open. shopsShown refreshes
 * mShops, which assertBanner clicks through.
 */
package com.taobao.ecoupon.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.taobao.ecoupon.AppRunner;
import com.taobao.ecoupon.ECouponApplication;
import com.taobao.ecoupon.R;
import com.taobao.ecoupon.location.LocationManager;
import com.taobao.ecoupon.model.LocationInfo;
import com.taobao.ecoupon.transaction.citys.DatabaseHelper;
import com.taobao.ecoupon.view.SlipUpdateListView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** Change city, reached from the home screen's city button. */
@RunWith(RobolectricTestRunner.class)
public class ChangeCityTest {

	/**
	 * The 12 hot cities in the order the list shows them at its top.
	 */
	private static final List<String> HOT = Arrays.asList("北京", "天津", "上海", "南京", "苏州", "杭州", "宁波", "武汉",
			"广州", "深圳", "重庆", "成都");
	/**
	 * Every shop title that may appear for Hangzhou; shopsOf accepts any non-empty subset of them.
	 */
	private static final List<String> HANGZHOU_SHOPS = Arrays.asList("蜀香火锅(文三路店)", "茶语时光(文三店)", "欢唱KTV(黄龙店)",
			"黄龙湖畔酒店", "湖滨西餐厅", "湖滨影城", "河坊小笼馆", "吴山城隍阁", "武林生活超市", "名剪美发(武林店)", "足道养生馆", "江南鲜锅(滨江店)",
			"洁净洗衣(滨江店)", "黄龙面馆", "湖畔咖啡");
	private static final List<String> SHANGHAI_SHOPS = Arrays.asList("人民广场牛排馆", "广场影城", "南京路生煎", "外滩景观酒店",
			"徐家汇欢唱KTV", "老灶火锅(徐家汇店)", "陆家嘴观光厅", "江景甜品屋");

	private NearbyActivity mNearby;
	private NearbyHomeActivity mHome;
	private SlipUpdateListView mShops;
	/**
	 * The request intent of the screen opened last, which back needs to deliver the result.
	 */
	private Intent mRequest;

	@Before
	public void startAtHome() {
		mNearby = AppRunner.startToNearby();
		mHome = (NearbyHomeActivity) mNearby.getLocalActivityManager().getActivity(NearbyHomeActivity.GROUP_ID);
		LocationManager location = ((ECouponApplication) mNearby.getApplication()).getLocationManager();
		// Waits until location yields a city name, so the city button shows the located city.
		assertTrue(AppRunner.idleUntil(() -> location.getLbsLocation() != null && location.getLbsLocation().getCityName() != null, 15000));
		assertTrue(shopsOf(HANGZHOU_SHOPS));
	}

	@Test
	public void cityButtonOpensLocatedHotAndAllCities() {
		ChangeCityActivity city = openChangeCity();
		assertEquals("切换城市", text(city, R.id.title));
		assertEquals("杭州", text(city, R.id.current_city_value));
		ListView list = city.findViewById(R.id.city_list);
		List<String> rows = rows(list.getAdapter());
		// The hot cities by id, then the 41 cities of the database by pinyin.
		assertEquals(12 + 41, rows.size());
		// The hot cities come before the 41 database cities.
		assertEquals(HOT, rows.subList(0, 12));
		assertEquals(Arrays.asList("鞍山", "保定", "北京", "长春", "长沙", "成都", "重庆", "大连"), rows.subList(12, 20));
		assertEquals("珠海", rows.get(rows.size() - 1));
		// A section title shows only on the first row of its section: rows 0 and 12.
		assertEquals("热门城市", sectionTitle(list, 0));
		assertEquals(null, sectionTitle(list, 1));
		assertEquals("全部城市", sectionTitle(list, 12));
		assertEquals(null, sectionTitle(list, 13));

		// Relocating shows its progress until the location round ends.
		city.findViewById(R.id.refresh_location).performClick();
		// Relocating opens a progress dialog, which becomes the latest one.
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		assertTrue(AppRunner.idleUntil(() -> !progress.isShowing(), 15000));
	}

	@Test
	public void letterBarMovesTheListToTheLettersSection() {
		ChangeCityActivity city = openChangeCity();
		ListView list = city.findViewById(R.id.city_list);
		View bar = city.findViewById(R.id.fast_scroller);
		TextView popup = city.findViewById(R.id.alphabet_show);
		TextView label = city.findViewById(R.id.current_city_category);

		// The label takes the section's title at once, before the list moves.
		touch(bar, MotionEvent.ACTION_DOWN, "S");
		// Touching the letter bar shows the letter popup right away.
		assertEquals(View.VISIBLE, popup.getVisibility());
		assertEquals("S", popup.getText().toString());
		assertEquals("全部城市", label.getText().toString());
		// The list scrolls after the touch, so its first visible city is polled for.
		assertTrue(AppRunner.idleUntil(() -> "上海".equals(firstCity(list)), 5000));
		// No city starts with I: the list stays.
		touch(bar, MotionEvent.ACTION_MOVE, "I");
		// The popup still follows the letter even when there is no section to jump to.
		assertEquals("I", popup.getText().toString());
		// Only runs the looper for 200 ms; the result is ignored. This gives the list time to move
		// if it were going to.
		AppRunner.idleUntil(() -> false, 200);
		assertEquals("上海", firstCity(list));
		touch(bar, MotionEvent.ACTION_MOVE, "#");
		// "#" stands for the hot section, whose first city is 北京.
		assertEquals("热门城市", label.getText().toString());
		assertTrue(AppRunner.idleUntil(() -> "北京".equals(firstCity(list)), 5000));
		touch(bar, MotionEvent.ACTION_UP, "#");
		// Lifting the finger hides the popup.
		assertEquals(View.GONE, popup.getVisibility());
	}

	@Test
	public void searchMatchesInitialsPinyinOrChineseNameAndPicks() {
		ChangeCityActivity city = openChangeCity();
		AutoCompleteTextView input = city.findViewById(R.id.search_keywords_input);
		// "sz" matches pinyin initials, "shen" full pinyin and "南" the Chinese name, each listing
		// cities in the order asserted.
		search(input, "sz", "苏州", "深圳");
		assertEquals(View.VISIBLE, city.findViewById(R.id.search_cancel).getVisibility());
		search(input, "shen", "沈阳", "深圳");
		search(input, "南", "南京", "南昌");

		ListView dropDown = dropDown();
		// Tapping the second row picks 南昌, so the screen finishes reporting a change.
		dropDown.performItemClick(dropDown.getChildAt(1), 1, 1);
		assertEquals(ChangeCityActivity.RESULT_CODE_CITY_CHANGED, back(city));
		assertEquals("南昌", text(mHome, R.id.change_city_button));
	}

	@Test
	public void emptySearchShowsNoSuchCityAndCancelClears() {
		ChangeCityActivity city = openChangeCity();
		AutoCompleteTextView input = city.findViewById(R.id.search_keywords_input);
		// With no match, a single row carries the message, and it cannot be tapped.
		search(input, "xyz", "没有符合条件的城市");
		assertFalse(input.getAdapter().isEnabled(0));
		// Cancel clears the box, closes the drop-down and hides itself.
		city.findViewById(R.id.search_cancel).performClick();
		assertEquals("", input.getText().toString());
		assertFalse(input.isPopupShowing());
		assertEquals(View.GONE, city.findViewById(R.id.search_cancel).getVisibility());
	}

	@Test
	public void pickedCityLeadsHomeThereAndTheLocatedCityBack() {
		ChangeCityActivity city = openChangeCity();
		pick(city, "上海");
		assertEquals(ChangeCityActivity.RESULT_CODE_CITY_CHANGED, back(city));
		assertEquals("上海", text(mHome, R.id.change_city_button));
		LocationInfo used = ((ECouponApplication) mHome.getApplication()).getLocationManager().getLocation();
		// Picking 上海 sets the location manager to that city's coordinates, and the home list and
		// banner follow it.
		assertEquals(121.4737, used.getPosX(), 1e-6);
		assertEquals(31.2304, used.getPosY(), 1e-6);
		assertTrue(shopsOf(SHANGHAI_SHOPS));
		assertBanner("id=2104");

		// A city that the server holds nothing for: no shops, and no other city's districts to filter by.
		city = openChangeCity();
		pick(city, "天津");
		assertEquals(ChangeCityActivity.RESULT_CODE_CITY_CHANGED, back(city));
		// The empty-result title shows once the server has answered with no shops for 天津.
		assertTrue(AppRunner.idleUntil(() -> mHome.findViewById(R.id.nocoupon_error_title) != null, 15000));
		mHome.findViewById(R.id.nearby_distance_btn).performClick();
		PopupWindow distances = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		RadioGroup group = distances.getContentView().findViewById(R.id.nearby_popup_catagory);
		List<String> areas = new ArrayList<String>();
		for (int i = 0; i < group.getChildCount(); i++) {
			areas.add(((TextView) group.getChildAt(i)).getText().toString());
		}
		// Only the two city-wide choices remain, with no districts left over from 上海.
		assertEquals(Arrays.asList("全城", "附近"), areas);
		distances.dismiss();

		city = openChangeCity();
		pick(city, "杭州");
		assertEquals(ChangeCityActivity.RESULT_CODE_CITY_CHANGED, back(city));
		assertEquals("杭州", text(mHome, R.id.change_city_button));
		assertTrue(shopsOf(HANGZHOU_SHOPS));
		// Going back to 杭州 brings its shops and its banner back.
		assertBanner("id=2019");
	}

	@Test
	public void useCurrentLocationReturnsToTheLocatedCity() {
		ChangeCityActivity city = openChangeCity();
		// Choosing the located city while already showing it reports no change.
		clickText(city, "使用当前位置");
		assertEquals(ChangeCityActivity.RESULT_CODE_CITY_NOT_CHANGED, back(city));

		city = openChangeCity();
		pick(city, "宁波");
		assertEquals(ChangeCityActivity.RESULT_CODE_CITY_CHANGED, back(city));
		assertEquals("宁波", text(mHome, R.id.change_city_button));
		city = openChangeCity();
		// After 宁波 was picked, the same choice reports a change and returns home to 杭州 and its
		// shops.
		clickText(city, "使用当前位置");
		assertEquals(ChangeCityActivity.RESULT_CODE_CITY_CHANGED, back(city));
		assertEquals("杭州", text(mHome, R.id.change_city_button));
		assertTrue(shopsOf(HANGZHOU_SHOPS));
	}

	/** A start after the city database was copied to external storage (the internal copy failed) reads it there. */
	@Test
	public void aDatabaseCopiedToExternalStorageIsReadThereOnTheNextStart() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// The external copy lives under the package's data/…/databases path on external storage.
		File external = new File(Environment.getExternalStorageDirectory(), "data/" + app.getPackageName() + "/databases/ecoupon.db");
		external.getParentFile().mkdirs();
		Files.copy(app.getDatabasePath("ecoupon.db").toPath(), external.toPath(), StandardCopyOption.REPLACE_EXISTING);
		// This preference flag tells the helper that the database lives on external storage.
		app.getSharedPreferences("db_info_sp_name", Context.MODE_PRIVATE).edit().putBoolean("dbInExternal", true).commit();
		// The next start, in a new process.
		ReflectionHelpers.setStaticField(DatabaseHelper.class, "instance", null);
		ReflectionHelpers.setStaticField(DatabaseHelper.class, "dbfile", null);
		DatabaseHelper.init(app);
		ChangeCityActivity city = openChangeCity();
		// The list still holds 12 hot cities plus 41 database cities, read from the external copy.
		assertEquals(12 + 41, ((ListView) city.findViewById(R.id.city_list)).getAdapter().getCount());
	}

	/** Taps the home screen's city button and shows the screen it asks for, once its cities are read. */
	private ChangeCityActivity openChangeCity() {
		// The home screen starts the city screen for a result through NearbyActivity, so the
		// request is read from that activity's shadow.
		mHome.findViewById(R.id.change_city_button).performClick();
		ShadowActivity.IntentForResult started = shadowOf(mNearby).getNextStartedActivityForResult();
		assertEquals(NearbyHomeActivity.REQUEST_CODE_CHANGE_CITY, started.requestCode);
		mRequest = started.intent;
		// Its window shows, as on a device, so that the search drop-down can open (only this one: the home's spinners would never rest).
		System.setProperty("robolectric.areWindowsMarkedVisible", "true");
		ChangeCityActivity city;
		try {
			city = Robolectric.buildActivity(ChangeCityActivity.class, mRequest).setup().windowFocusChanged(true).get();
		} finally {
			System.clearProperty("robolectric.areWindowsMarkedVisible");
		}
		ListView list = city.findViewById(R.id.city_list);
		// The screen is usable once its adapter holds cities and the list has laid out rows.
		assertTrue(AppRunner.idleUntil(() -> list.getAdapter().getCount() > 0 && list.getChildCount() > 0, 5000));
		return city;
	}

	/** The screen has finished: its result goes back to the home screen. */
	private int back(ChangeCityActivity city) {
		// Only a finished screen has a result to return.
		assertTrue(city.isFinishing());
		int code = shadowOf(city).getResultCode();
		// The result goes back under the stored request, with no data intent, just as on a device.
		shadowOf(mNearby).receiveResult(mRequest, code, null);
		return code;
	}

	/** Scrolls the city list to the row of name and taps it. */
	private void pick(ChangeCityActivity city, String name) {
		// The row is found by its text, and the list scrolls until that row is the first in sight.
		ListView list = city.findViewById(R.id.city_list);
		int position = rows(list.getAdapter()).indexOf(name);
		list.setSelection(position);
		assertTrue(AppRunner.idleUntil(() -> name.equals(firstCity(list)), 5000));
		// After scrolling, the picked row is child 0, so that view is passed together with its
		// adapter position.
		list.performItemClick(list.getChildAt(0), position, position);
	}

	/** Types keyword into the search box and waits for the drop-down to show the cities. */
	private static void search(AutoCompleteTextView input, String keyword, String... cities) {
		// Focus is needed for the drop-down to open when text is typed.
		input.requestFocus();
		input.setText(keyword);
		assertTrue(keyword, AppRunner.idleUntil(() -> input.isPopupShowing()
				&& Arrays.asList(cities).equals(rows(dropDown().getAdapter())), 5000));
	}

	private static ListView dropDown() {
		// The search drop-down is the most recent list popup the application's shadow has
		// recorded.
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestListPopupWindow().getListView();
	}

	private void assertBanner(String id) {
		// The banner (the list's header, whether the hidden pull header is in sight or not) opens its page; it follows the
		// city once the server has answered. Screens started before are passed over.
		assertTrue(AppRunner.idleUntil(() -> {
			// Each poll taps the banner and consumes one started intent. Older page starts are
			// used up until one carries the expected id. String.valueOf turns a missing URL into
			// "null" instead of failing.
			mShops.findViewById(R.id.nearby_discount_image_ad).performClick();
			Intent page = shadowOf(mNearby).getNextStartedActivity();
			return page != null && String.valueOf(page.getStringExtra(mHome.getString(R.string.browser_init_url))).contains(id);
		}, 15000));
	}

	private void touch(View bar, int action, String letter) {
		// The bar holds 27 equal slots, "#" followed by A to Z. The touch lands in the middle of
		// the letter's slot: for "S", index 19 gives y = 19.5 × height / 27.
		int index = "#ABCDEFGHIJKLMNOPQRSTUVWXYZ".indexOf(letter);
		float y = (index + 0.5f) * bar.getHeight() / 27;
		long now = SystemClock.uptimeMillis();
		bar.dispatchTouchEvent(MotionEvent.obtain(now, now, action, bar.getWidth() / 2f, y, 0));
	}

	/** Waits until the home list shows shops, all of the city's. */
	private boolean shopsOf(List<String> city) {
		// Requires at least one shop, and every shown shop must belong to the city's list, which
		// keeps results from another city out.
		return AppRunner.idleUntil(() -> !shopsShown().isEmpty() && city.containsAll(shopsShown()), 15000);
	}

	private List<String> shopsShown() {
		// The list is looked up again on each call, because the home screen may rebuild it, and
		// the latest one is kept for assertBanner.
		mShops = NearbyStartTest.find(mNearby.getWindow().getDecorView(), SlipUpdateListView.class);
		List<String> titles = new ArrayList<String>();
		if (mShops == null) {
			return titles;
		}
		for (int i = 0; i < mShops.getChildCount(); i++) {
			TextView title = mShops.getChildAt(i).findViewById(R.id.nearby_shop_list_title);
			// Only rows actually shown that carry a shop title count; headers and hidden rows do
			// not.
			if (title != null && mShops.getChildAt(i).isShown()) {
				titles.add(title.getText().toString());
			}
		}
		return titles;
	}

	/** The first city that the floating section label leaves in sight. */
	private static String firstCity(ListView list) {
		// A row counts as in sight only if its bottom lies below the floating label, which covers
		// the rows above.
		View label = ((View) list.getParent()).findViewById(R.id.current_city_category);
		for (int i = 0; i < list.getChildCount(); i++) {
			if (list.getChildAt(i).getBottom() > label.getBottom()) {
				return text(list.getChildAt(i), R.id.city_option);
			}
		}
		return null;
	}

	/** The texts of all rows, as the list shows them when scrolled. */
	private static List<String> rows(ListAdapter adapter) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Each row is built fresh with no recycled view, so the text matches what the list
			// would show at that position.
			names.add(text(adapter.getView(i, null, null), R.id.city_option));
		}
		return names;
	}

	private static String sectionTitle(ListView list, int position) {
		View title = list.getAdapter().getView(position, null, list).findViewById(R.id.cate_title);
		// A hidden title means the row is not the first of its section, so null is returned.
		return title.getVisibility() == View.VISIBLE ? ((TextView) title).getText().toString() : null;
	}

	private static void clickText(Activity activity, String text) {
		List<View> found = new ArrayList<View>();
		activity.getWindow().getDecorView().findViewsWithText((ArrayList<View>) found, text, View.FIND_VIEWS_WITH_TEXT);
		// The first view whose text matches is tapped; no match fails the test with an index
		// error.
		found.get(0).performClick();
	}

	private static String text(Activity activity, int id) {
		// Searches the whole window, not only the content view.
		return text(activity.getWindow().getDecorView(), id);
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}
}
