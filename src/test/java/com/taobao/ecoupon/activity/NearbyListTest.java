/*
 * Robolectric tests that drive the nearby screen, launched through AppRunner, against StubServer
 * data, checking what the shop list shows after the first load, filter choices, paging, pulls,
 * city switches, error pages, the banner, the guide, row taps, thumbnail caches and Back. Each
 * test begins with start() or launch(), which set mNearby and mHome, and every later helper reads
 * mList, which only listShown() assigns, so list helpers need a prior start() or waitTitles(). All
 * waiting goes through idle(), which advances the main looper in 20 ms steps and rechecks a
 * condition until it holds or WAIT runs out. Some tests stop the server mid-way, so serverUp
 * restarts it after each one.
 */
package com.taobao.ecoupon.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.taobao.ecoupon.AppRunner;
import com.taobao.ecoupon.ECouponApplication;
import com.taobao.ecoupon.R;
import com.taobao.ecoupon.TestECouponApplication;
import com.taobao.ecoupon.location.LocationManager;
import com.taobao.ecoupon.model.LocationInfo;
import com.taobao.ecoupon.model.ShopInfo;
import com.taobao.ecoupon.storage.CityStorage;
import com.taobao.ecoupon.utils.NearbyCategoryManager;
import com.taobao.ecoupon.utils.NearbyCategoryManager.CategoryIndex;
import com.taobao.ecoupon.view.NearbyCategorySelector;
import com.taobao.ecoupon.view.SlipUpdateListView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.server.StubServer;

/** The nearby shop list from the launcher icon, against the stand-in server (its data: stubs/server/data.txt). */
@RunWith(RobolectricTestRunner.class)
public class NearbyListTest {
	/** Page 1: 10 of the 13 shops within 5 km of the GPS fix (West Lake, Hangzhou), nearest first. */
	private static final String[] PAGE_ONE = { "黄龙湖畔酒店", "湖畔咖啡", "湖滨西餐厅", "黄龙面馆", "湖滨影城", "欢唱KTV(黄龙店)",
			"名剪美发(武林店)", "武林生活超市", "河坊小笼馆", "吴山城隍阁" };
	/** The shops within 5 km of the centre of Shanghai, nearest first. */
	private static final String[] SHANGHAI = { "人民广场牛排馆", "广场影城", "南京路生煎", "外滩景观酒店", "陆家嘴观光厅", "江景甜品屋" };
	/** Long enough for a busy machine; a wait ends as soon as its condition holds. */
	private static final long WAIT = 120000;
	/**
	 * The outer activity; intents it started, key events and the application come from it. Set
	 * anew by every launch().
	 */
	private NearbyActivity mNearby;
	/**
	 * The child activity registered under NearbyHomeActivity.GROUP_ID, holding the filter buttons,
	 * the city button, the banner and the guide views.
	 */
	private NearbyHomeActivity mHome;
	/**
	 * Looked up again on every listShown() call rather than kept from launch, so a list view that
	 * appears later, such as after the error page, is the one the helpers use.
	 */
	private SlipUpdateListView mList;

	/**
	 * Runs after every test so that a test which stopped StubServer leaves it running for the next
	 * one.
	 */
	@After
	public void serverUp() throws Exception {
		StubServer.start();
	}

	/**
	 * Checks the order of page one and every field of the nearest shop's row; the original price
	 * must have STRIKE_THRU_TEXT_FLAG set in its paint flags, tested with a bitwise AND.
	 */
	@Test
	public void startShowsPageOneOfTheShopsNearTheFix() {
		start();
		assertEquals("杭州", text(mHome, R.id.change_city_button));
		assertEquals(Arrays.asList(PAGE_ONE), titles());
		View row = row("黄龙湖畔酒店");
		assertEquals("高级大床房一晚", text(row, R.id.nearby_shop_list_product_title));
		assertEquals("\uffe5568.00", text(row, R.id.nearby_shop_list_price_text));
		assertEquals("\uffe5880", text(row, R.id.nearby_shop_list_original_price));
		TextView face = row.findViewById(R.id.nearby_shop_list_original_price);
		assertTrue((face.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
		assertEquals("6.5折", text(row, R.id.nearby_shop_list_discount));
		assertEquals("1.302km", text(row, R.id.nearby_shop_list_image_hint));
	}

	/**
	 * Choices stack across popups: the district chosen second still holds when the category goes
	 * back to 全部, and each pick is followed by waitTitles so the next pick acts on the reloaded
	 * list.
	 */
	@Test
	public void filterPopupsReloadTheListWithTheChoices() {
		start();
		pick(R.id.nearby_directory_btn, "美食", "小吃快餐");
		waitTitles("黄龙面馆", "河坊小笼馆");
		assertEquals("小吃快餐", text(mHome, R.id.nearby_directory_btn));
		pick(R.id.nearby_distance_btn, "西湖区", "黄龙");
		waitTitles("黄龙面馆");
		pick(R.id.nearby_directory_btn, "全部");
		waitTitles("欢唱KTV(黄龙店)", "黄龙面馆", "黄龙湖畔酒店");
		pick(R.id.nearby_sort_btn, "价格最低");
		waitTitles("黄龙面馆", "欢唱KTV(黄龙店)", "黄龙湖畔酒店");
		// Under the lowest-price sort the image hint carries the sales count rather than the km
		// distance it shows in the default sort.
		assertEquals("已售640", text(row("黄龙面馆"), R.id.nearby_shop_list_image_hint));
	}

	/** A district's 全部 filters by district and sorts by newest; 综合排序 there goes back to 5 km; 全城 sorts by newest. */
	@Test
	public void filterRules() {
		start();
		pick(R.id.nearby_distance_btn, "西湖区", "全部");
		waitTitles("茶语时光(文三店)", "欢唱KTV(黄龙店)", "黄龙面馆", "蜀香火锅(文三路店)", "黄龙湖畔酒店");
		assertEquals("最新发布", text(mHome, R.id.nearby_sort_btn));
		pick(R.id.nearby_sort_btn, "综合排序");
		waitTitles(PAGE_ONE);
		assertEquals("5千米", text(mHome, R.id.nearby_distance_btn));
		pick(R.id.nearby_distance_btn, "全城");
		// 全城 returns a full page of ten that includes 江南鲜锅(滨江店), a shop outside the 13 within 5
		// km.
		waitTitles("名剪美发(武林店)", "湖滨影城", "湖畔咖啡", "湖滨西餐厅", "茶语时光(文三店)", "江南鲜锅(滨江店)", "欢唱KTV(黄龙店)",
				"黄龙面馆", "蜀香火锅(文三路店)", "武林生活超市");
		assertEquals("最新发布", text(mHome, R.id.nearby_sort_btn));
	}

	/** The sort that a district sets (最新发布, by its id) asks for no reload of its own. */
	@Test
	public void aSortSetByIdWithoutRefreshReportsNoRefresh() {
		start();
		mHome.findViewById(R.id.nearby_sort_btn).performClick();
		// The sort button's popup is the NearbyCategorySelector; replacing its listener records
		// every refresh flag it reports.
		NearbyCategorySelector sort = (NearbyCategorySelector) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		List<Boolean> refreshes = new ArrayList<>();
		sort.setOnSelectedListener(new NearbyCategoryManager.OnSelectedListener() {
			@Override
			public void onSelected(CategoryIndex index, String name, String id, boolean refresh, boolean area) {
				refreshes.add(refresh);
			}
		});
		// One setSelected call with false last is expected to reach the listener twice, both times
		// with refresh false.
		sort.setSelected("start-desc", 0, false);
		assertEquals(Arrays.asList(false, false), refreshes);
	}

	@Test
	public void scrollingLoadsPagesUntilTheTotalAndAFailedPageRetriesOnTap() throws Exception {
		start();
		// Page one is already shown, so only the next page's request, made when footerText()
		// scrolls to the footer, meets the stopped server.
		StubServer.stop();
		// footerText() scrolls to the end on every poll, so the footer row is bound again and its
		// text is read fresh each 20 ms step.
		assertTrue(idle(() -> footerText().equals("加载失败，点击重试"), WAIT));
		assertEquals(Arrays.asList(PAGE_ONE), titles());
		StubServer.start();
		// Tapping the failed footer retries; with 13 shops in all, the list stops at 13 and the
		// footer changes to 没有更多了.
		footer().performClick();
		assertTrue(idle(() -> titles().size() == 13 && footerText().equals("没有更多了"), WAIT));
		// The second page adds the remaining three shops after the ten of page one.
		assertEquals(Arrays.asList("蜀香火锅(文三路店)", "足道养生馆", "茶语时光(文三店)"), titles().subList(10, 13));
	}

	@Test
	public void pullingLocatesAgainAndReloadsPageOne() {
		start();
		// Called for its scrolling only: reaching the end makes the list load page two, giving all
		// 13 titles.
		footer();
		assertTrue(idle(() -> titles().size() == 13, WAIT));
		mList.setSelection(0);
		// The pull gesture starts from the top of the list, so the wait makes sure the first
		// visible position is 0 or 1 and its first child is not cut off above.
		assertTrue(idle(() -> mList.getFirstVisiblePosition() <= 1 && mList.getChildAt(0).getTop() >= 0, WAIT));
		// A new location is fed before the pull so the relocation returns a different point, and
		// the reloaded page starts with 湖滨西餐厅 instead of 黄龙湖畔酒店.
		TestECouponApplication.feedFix(mNearby, 30.2555, 120.1640);
		pull();
		// Right after the release the header shows the loading text; it goes back to 下拉刷新 only
		// after the reload, and then carries a 最近更新 time.
		assertEquals("正在加载…", head(R.id.head_tipsTextView));
		// The reload replaces all 13 rows with a fresh first page of 10.
		assertTrue(idle(() -> titles().size() == 10 && titles().get(0).equals("湖滨西餐厅"), WAIT));
		assertTrue(idle(() -> head(R.id.head_tipsTextView).equals("下拉刷新"), WAIT));
		assertTrue(head(R.id.head_lastUpdatedTextView).startsWith("最近更新"));
	}

	/** A listener that locates again from its callback gets the next round's answer. */
	@Test
	public void aListenerCanLocateAgainFromItsCallback() {
		start();
		LocationManager location = ((ECouponApplication) mNearby.getApplication()).getLocationManager();
		List<String> answers = new ArrayList<>();
		// The listener asks for a location again from inside its first callback, so a second
		// answer arrives only if the request made during a callback is also served.
		location.updateLocation(new LocationManager.LocationChangedListener() {
			public void onLocationChanged(LocationInfo at, LocationInfo manual) {
				answers.add(at.getCityName());
				if (answers.size() == 1) {
					location.updateLocation(this);
				}
			}

			public void onLocationUpdateFailed() {
				answers.add("failed");
			}

			public void onQueryAddressFailed() {
				answers.add("failed");
			}
		});
		// The location is fed on every poll because the nested request needs a location of its own
		// after the first answer.
		assertTrue(idle(() -> {
			TestECouponApplication.feedFix(mNearby);
			return answers.size() == 2;
		}, WAIT));
		assertEquals(Arrays.asList("杭州", "杭州"), answers);
	}

	/** The mismatch branch: no keeps the chosen city and reloads it, yes switches to the located one. */
	@Test
	public void relocatingOutsideTheChosenCityAsksToSwitch() {
		start();
		chooseCity("310100", "上海", 121.4737, 31.2304);
		waitTitles(SHANGHAI);
		assertEquals("上海", text(mHome, R.id.change_city_button));
		// The pull relocates to 杭州 while 上海 is chosen, which raises the switch question.
		pull();
		// null accepts any dialog; the second pull passes this dialog so that only a newly shown
		// one ends the wait.
		AlertDialog ask = dialogAfter(null);
		assertEquals("定位到您现在在杭州，是否切换到杭州？", String.valueOf(shadowOf(ask).getMessage()));
		// The negative button keeps 上海: the list reloads the same six shops and the header returns
		// to 下拉刷新.
		ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertTrue(idle(() -> head(R.id.head_tipsTextView).equals("下拉刷新"), WAIT));
		assertEquals(Arrays.asList(SHANGHAI), titles());
		assertEquals("上海", text(mHome, R.id.change_city_button));
		pull();
		// The positive button switches: the list becomes page one around the location, the city
		// button reads 杭州 and the stored city id is null.
		dialogAfter(ask).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitTitles(PAGE_ONE);
		assertEquals("杭州", text(mHome, R.id.change_city_button));
		assertNull(CityStorage.getInstance().getCity().cityId);
	}

	/** Located in the chosen city, the choice is dropped and the list reloads around the fix, asking nothing. */
	@Test
	public void relocatingInsideTheChosenCityReloadsAroundTheFix() {
		start();
		chooseCity("310100", "上海", 121.4737, 31.2304);
		waitTitles(SHANGHAI);
		// A location inside 上海 near 陆家嘴 reorders the six shops by distance from it, with no
		// dialog.
		TestECouponApplication.feedFix(mNearby, 31.2397, 121.4998);
		pull();
		waitTitles("陆家嘴观光厅", "江景甜品屋", "外滩景观酒店", "南京路生煎", "广场影城", "人民广场牛排馆");
		assertNull(CityStorage.getInstance().getCity().cityId);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		// A second location near 人民广场 and another pull put 人民广场牛排馆 first again, so each pull
		// reloads around the newest location.
		TestECouponApplication.feedFix(mNearby, 31.2325, 121.4712);
		pull();
		assertTrue(idle(() -> titles().get(0).equals("人民广场牛排馆"), WAIT));
	}

	@Test
	public void aFailedCallShowsTheNetworkErrorPageWithWorkingButtons() throws Exception {
		// The server is down before launch, so the very first load fails and network_error_page is
		// added instead of the list.
		StubServer.stop();
		launch();
		assertTrue(idle(() -> mHome.findViewById(R.id.network_error_page) != null, WAIT));
		ViewGroup page = mHome.findViewById(R.id.network_error_page);
		// The check hint opens the system settings screen; the page's child at index 3 opens the
		// location source settings.
		page.findViewById(R.id.network_error_check_hint).performClick();
		assertEquals(Settings.ACTION_SETTINGS, started().getAction());
		page.getChildAt(3).performClick();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, started().getAction());
		StubServer.start();
		// Tapping the page itself retries; with the server back, the list replaces the error page
		// and shows page one.
		page.performClick();
		assertTrue(idle(() -> listShown() && titles().equals(Arrays.asList(PAGE_ONE)), WAIT));
	}

	@Test
	public void aCityWithoutShopsShowsTheNoCouponPage() {
		start();
		// 广州 has no shops, so the no-coupon page appears while the city button still names the
		// chosen city.
		chooseCity("440100", "广州", 113.2644, 23.1291);
		assertTrue(idle(() -> mHome.findViewById(R.id.nocoupon_error_title) != null, WAIT));
		assertEquals("广州", text(mHome, R.id.change_city_button));
	}

	@Test
	public void theBannerOverTheListOpensItsLink() {
		start();
		ImageView banner = mHome.findViewById(R.id.nearby_discount_image_ad);
		// The drawable class must be exactly BitmapDrawable, so a drawable of any other class,
		// subclasses included, keeps the wait going.
		assertTrue(idle(() -> banner.isShown() && banner.getDrawable() != null && banner.getDrawable().getClass() == BitmapDrawable.class,
				WAIT));
		// Banner height is screen width × 10 / 64 in integer arithmetic: on a 480 px wide screen,
		// 4800 / 64 = 75 px.
		assertEquals(mNearby.getResources().getDisplayMetrics().widthPixels * 10 / 64, banner.getLayoutParams().height);
		banner.performClick();
		Intent browse = started();
		assertEquals(BrowserActivity.class.getName(), browse.getComponent().getClassName());
		// The browser gets the banner's link under the browser_init_url extra key.
		assertEquals("http://localhost:18080/h5/item.html?id=2019", browse.getStringExtra(mNearby.getString(R.string.browser_init_url)));
	}

	@Test
	public void theGuideShowsOnTheFirstStartOnlyAndGoesOnATap() {
		start();
		assertGuide(View.VISIBLE);
		mHome.findViewById(R.id.nearby_search_btn_indicator).performClick();
		assertGuide(View.GONE);
		// A second start() builds a new NearbyActivity; the guide stays gone, so its dismissal
		// outlives the screen.
		start();
		assertGuide(View.GONE);
	}

	@Test
	public void aRowOpensTheStoreOfAShopWithCouponsElseItsCoupon() {
		start();
		// The rows over the shops (the pull header, the banner) open nothing.
		mList.performItemClick(null, 0, 0);
		mList.performItemClick(null, 1, 1);
		// Position 0 and 1 are the header rows; taps on them start nothing.
		assertNull(started());
		// click() offsets by the header count; a shop with coupons opens StoreActivity with its
		// store id and name, another opens ECouponDetailActivity with its auction id.
		click("名剪美发(武林店)");
		Intent store = started();
		assertEquals(StoreActivity.class.getName(), store.getComponent().getClassName());
		assertEquals("1010", store.getStringExtra(mNearby.getString(R.string.query_store_ecoupon_extra_storeid)));
		assertEquals("名剪美发(武林店)", store.getStringExtra(mNearby.getString(R.string.query_store_ecoupon_extra_storename)));
		click("黄龙湖畔酒店");
		Intent coupon = started();
		assertEquals(ECouponDetailActivity.class.getName(), coupon.getComponent().getClassName());
		assertEquals("2006", coupon.getStringExtra(mNearby.getString(R.string.query_store_ecoupon_extra_auctionid)));
	}

	/** The picture comes from the server in the size asked for (small on mobile data); a new screen shows it from the memory cache; it is on disk. */
	@Test
	public void thumbnailsComeFromTheServerAndStayInTheCaches() {
		start();
		Bitmap first = thumbnail("黄龙湖畔酒店");
		// 80 px is the small size requested.
		assertEquals(80, first.getWidth());
		// A second start builds new rows; assertSame proves the very same Bitmap object came back
		// from the memory cache.
		start();
		assertSame(first, thumbnail("黄龙湖畔酒店"));
		// The cached file is named by the decimal String.hashCode of the image URL and may sit in
		// the cache directory or the external Pictures directory.
		String file = String.valueOf("http://localhost:18080/img/item2006_80x80.jpg".hashCode());
		assertTrue(new File(mHome.getCacheDir(), file).exists() || new File(mHome.getExternalFilesDir("Pictures"), file).exists());
	}

	@Test
	public void backTwiceOnTheHomeScreenExits() {
		start();
		// The first Back leaves the home screen running; only the second finishes it.
		back();
		assertFalse(mHome.isFinishing());
		back();
		// Robolectric finishes the child alone; on a device its group goes with it.
		assertTrue(mHome.isFinishing());
	}

	/**
	 * Launches and waits until a list is shown with at least one shop, which also sets mList.
	 */
	private void start() {
		launch();
		assertTrue(idle(() -> listShown() && !titles().isEmpty(), WAIT));
	}

	/**
	 * The mask and both indicators always share one visibility.
	 */
	private void assertGuide(int visibility) {
		for (int id : new int[] { R.id.nearby_indicator_mask, R.id.nearby_map_switcher_indicator, R.id.nearby_search_btn_indicator }) {
			assertEquals(visibility, mHome.findViewById(id).getVisibility());
		}
	}

	/**
	 * Goes through AppRunner to the nearby screen and takes the home child from its
	 * LocalActivityManager; mList is not touched here.
	 */
	private void launch() {
		mNearby = AppRunner.startToNearby();
		mHome = (NearbyHomeActivity) mNearby.getLocalActivityManager().getActivity(NearbyHomeActivity.GROUP_ID);
	}

	/**
	 * Searches the whole window depth-first for the first SlipUpdateListView and stores it in
	 * mList even when it is not shown.
	 */
	private boolean listShown() {
		mList = NearbyStartTest.find(mNearby.getWindow().getDecorView(), SlipUpdateListView.class);
		return mList != null && mList.isShown();
	}

	/**
	 * Pops the next intent the outer activity started, so every call consumes one; null once none
	 * is left.
	 */
	private Intent started() {
		return shadowOf((Activity) mNearby).getNextStartedActivity();
	}

	/**
	 * Each poll runs the main looper for 20 ms of its clock before checking the condition; millis
	 * is the limit handed to AppRunner.idleUntil.
	 */
	private static boolean idle(BooleanSupplier done, long millis) {
		return AppRunner.idleUntil(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			return done.getAsBoolean();
		}, millis);
	}

	/**
	 * Unwraps the HeaderViewListAdapter to reach the adapter beneath and keeps only ShopInfo
	 * items, so other entries are skipped; empty when the list has no adapter.
	 */
	private List<String> titles() {
		List<String> titles = new ArrayList<>();
		ListAdapter adapter = mList.getAdapter() == null ? null : ((HeaderViewListAdapter) mList.getAdapter()).getWrappedAdapter();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			if (adapter.getItem(i) instanceof ShopInfo) {
				titles.add(((ShopInfo) adapter.getItem(i)).getTitle());
			}
		}
		return titles;
	}

	/**
	 * On timeout the assertEquals reports the expected and actual titles instead of a bare false.
	 */
	private void waitTitles(String... titles) {
		if (!idle(() -> listShown() && titles().equals(Arrays.asList(titles)), WAIT)) {
			assertEquals(Arrays.asList(titles), titles());
		}
	}

	/** The row on screen showing the shop. */
	private View row(String title) {
		// Only children laid out on screen are searched, so a shop scrolled out of view ends in
		// the AssertionError.
		for (int i = 0; i < mList.getChildCount(); i++) {
			if (text(mList.getChildAt(i), R.id.nearby_shop_list_title).equals(title)) {
				return mList.getChildAt(i);
			}
		}
		throw new AssertionError(title + " not on screen");
	}

	/** Scrolls to the end of the list, as a user does while it grows, and returns the last row. */
	private View footer() {
		// The selection is set again on every poll because the count can grow while pages load;
		// the last child is returned even if the wait ran out.
		idle(() -> {
			mList.setSelection(mList.getCount() - 1);
			return mList.getLastVisiblePosition() == mList.getCount() - 1;
		}, WAIT);
		return mList.getChildAt(mList.getChildCount() - 1);
	}

	/**
	 * Goes through footer(), so reading the text also scrolls to the end and can start a page
	 * load.
	 */
	private String footerText() {
		return text(footer(), R.id.nearby_list_item_finished_text);
	}

	/**
	 * Taps the filter button and the entries of its popup, one a level. The first tap after a choice in the same popup
	 * only closes it in the app's eyes, so then the user taps again.
	 */
	private void pick(int button, String... path) {
		mHome.findViewById(button).performClick();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		if (popup == null || !popup.isShowing()) {
			mHome.findViewById(button).performClick();
			popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		}
		// path holds one entry per level, the top-level name first.
		choose(popup, path);
	}

	/** Taps the entries of a category popup that shows, one a level; the last closes it. */
	static void choose(PopupWindow popup, String... path) {
		RadioGroup levelOne = popup.getContentView().findViewById(R.id.nearby_popup_catagory);
		// Every top-level radio whose text equals path[0] gets clicked; the loop goes on past a
		// match.
		for (int i = 0; i < levelOne.getChildCount(); i++) {
			if (((TextView) levelOne.getChildAt(i)).getText().toString().equals(path[0])) {
				levelOne.getChildAt(i).performClick();
			}
		}
		if (path.length > 1) {
			ListView levelTwo = popup.getContentView().findViewById(R.id.nearby_popup_subcatagory);
			@SuppressWarnings("unchecked")
			int position = ((ArrayAdapter<String>) levelTwo.getAdapter()).getPosition(path[1]);
			assertTrue(path[1], position >= 0);
			levelTwo.performItemClick(null, position, position);
		}
		// With one entry the top-level tap must close the popup; with two the second-level tap
		// must.
		assertFalse(popup.isShowing());
	}

	/** The user picks a city on the change-city screen (its own issue's work); the app gets what that screen hands back. */
	private void chooseCity(String id, String name, double lon, double lat) {
		mHome.findViewById(R.id.change_city_button).performClick();
		// Takes the pending start-for-result intent and checks that it targets ChangeCityActivity.
		Intent pick = shadowOf((Activity) mNearby).getNextStartedActivityForResult().intent;
		assertEquals(ChangeCityActivity.class.getName(), pick.getComponent().getClassName());
		((ECouponApplication) mNearby.getApplication()).getLocationManager().updateByChangeCity(id, name, lon, lat);
		shadowOf((Activity) mNearby).receiveResult(pick, 201, null);
	}

	/**
	 * Waits until the row's image holds exactly a BitmapDrawable, then returns its Bitmap.
	 */
	private Bitmap thumbnail(String title) {
		ImageView image = row(title).findViewById(R.id.nearby_shop_list_image);
		assertTrue(idle(() -> image.getDrawable().getClass() == BitmapDrawable.class, WAIT));
		return ((BitmapDrawable) image.getDrawable()).getBitmap();
	}

	private void click(String title) {
		// performItemClick counts header rows, so the header count is added: with 2 headers the
		// third shop, index 2, is position 4.
		int position = mList.getHeaderViewsCount() + titles().indexOf(title);
		mList.performItemClick(null, position, mList.getItemIdAtPosition(position));
	}

	/** A pull down from a row to well below the header's height, and the release. */
	private void pull() {
		long time = SystemClock.uptimeMillis();
		int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE,
				MotionEvent.ACTION_UP };
		for (int i = 0; i < actions.length; i++) {
			// Events 50 ms apart at x = 100; y goes 200, 450, 700, 950, and Math.min(i, 3) keeps
			// the release at 950.
			mList.dispatchTouchEvent(MotionEvent.obtain(time, time + i * 50, actions[i], 100, 200 + Math.min(i, 3) * 250, 0));
		}
	}

	private String head(int id) {
		// The first header view is the pull header that holds the tips and last-updated texts.
		return text(shadowOf(mList).getHeaderViews().get(0), id);
	}

	private void back() {
		// A down then an up, the pair a real Back press delivers.
		mNearby.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		mNearby.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	/**
	 * Waits for a latest dialog that differs from before, so passing the previous dialog skips it;
	 * null accepts the first one shown.
	 */
	static AlertDialog dialogAfter(AlertDialog before) {
		assertTrue(idle(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog() != before,
				WAIT));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/**
	 * Looks the id up in an Activity or a View; a null container or a missing view gives an empty
	 * string instead of throwing.
	 */
	private static String text(Object in, int id) {
		TextView view = in instanceof Activity ? ((Activity) in).findViewById(id) : in == null ? null : ((View) in).findViewById(id);
		return view == null ? "" : view.getText().toString();
	}
}
