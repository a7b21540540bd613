/*
 * Exercises the search screen, its results and the store page through the taps a user makes,
 * starting each test from the nearby screen that AppRunner.startToNearby opens. openSearch taps
 * the nearby search button and gives the new screen window focus; tapBox focuses the keyword box;
 * history waits for the saved keywords and opens the drop-down; and search types and submits a
 * keyword. List checks read item objects through a name function, skipping positions whose item is
 * null. tap scrolls a row into view before clicking it and returns the started intent. Waits poll
 * the main looper with AppRunner.idleUntil, so the stub server's replies arrive before assertions.
 */
package com.taobao.ecoupon.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewRootImpl;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.taobao.ecoupon.AppRunner;
import com.taobao.ecoupon.GlobalConfig;
import com.taobao.ecoupon.R;
import com.taobao.ecoupon.model.ECouponSummary;
import com.taobao.ecoupon.model.ShopInfo;
import com.taobao.ecoupon.view.InstantAutoCompleteTextView;
import com.taobao.ecoupon.view.SlipUpdateListView;
import com.taobao.statistic.TBS;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.function.Function;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowViewRootImpl;

/** Search and the store page, reached from the nearby screen as a user does. */
@RunWith(RobolectricTestRunner.class)
public class SearchStoreTest {
	/**
	 * Names items that are plain strings, as in the hot keyword list and the drop-down.
	 */
	private static final Function<Object, String> WORD = o -> (String) o;

	private NearbyActivity mNearby;
	/**
	 * The home activity embedded in the nearby group, looked up by its group id; its search button
	 * opens each search screen.
	 */
	private NearbyHomeActivity mHome;

	@Before
	public void startToNearby() {
		mNearby = AppRunner.startToNearby();
		mHome = (NearbyHomeActivity) mNearby.getLocalActivityManager().getActivity(NearbyHomeActivity.GROUP_ID);
		// The app's statics, its context among them, outlive a test here, and so would its keyword history: each test
		// starts as a fresh install, with none.
		GlobalConfig.getContext().deleteFile(GlobalConfig.getAutoCompleteDictFileName());
	}

	@Test
	public void searchHomeShowsHotKeywordsAndSuggestionsAndSearchesAPickedOne() {
		SearchHomeActivity search = openSearch();
		ListView hot = search.findViewById(R.id.hot_keyword_list);
		// Hot keywords come from a server call, so the test waits for the list to fill.
		assertTrue(AppRunner.idleUntil(() -> hot.getCount() > 0, 10000));
		assertEquals(Arrays.asList("火锅", "KTV", "电影票", "代金券", "美发", "小笼包", "酒店"), texts(hot, WORD));

		InstantAutoCompleteTextView box = tapBox(search);
		box.setText("湖");
		// The drop-down fills after the text changes, so both the popup and a nonzero adapter
		// count are awaited.
		assertTrue(AppRunner.idleUntil(() -> box.isPopupShowing() && box.getAdapter().getCount() > 0, 10000));
		ListView drop = ShadowListPopupWindow.getLatestListPopupWindow().getListView();
		// Names starting with the text come first; the history's clear row is hidden under suggestions.
		assertEquals(Arrays.asList("湖滨西餐厅", "湖滨影城", "湖畔咖啡", "黄龙湖畔酒店"), texts(drop, WORD));
		// Row 4 follows the four suggestions and is the clear row, kept in the list but hidden.
		assertEquals(View.GONE, drop.getChildAt(4).getVisibility());
		// Picking row 1 searches its text.
		drop.performItemClick(drop.getChildAt(1), 1, 1);
		assertEquals("湖滨影城", keywordOf(shadowOf(search).getNextStartedActivity()));
	}

	@Test
	public void historyKeepsEachSearchedKeywordUntilCleared() {
		SearchHomeActivity search = openSearch();
		ListView hot = search.findViewById(R.id.hot_keyword_list);
		assertTrue(AppRunner.idleUntil(() -> hot.getCount() > 0, 10000));
		// Three entry paths are tried: a hot keyword, the keyboard's search action and the search
		// button. Each opens results and saves the keyword.
		hot.performItemClick(hot.getChildAt(0), 0, 0);
		assertEquals("火锅", keywordOf(shadowOf(search).getNextStartedActivity()));
		tapBox(search).setText("KTV");
		tapBox(search).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertEquals("KTV", keywordOf(shadowOf(search).getNextStartedActivity()));
		tapBox(search).setText("美发");
		search.findViewById(R.id.search_action_button).performClick();
		assertEquals("美发", keywordOf(shadowOf(search).getNextStartedActivity()));
		// Empty text searches nothing.
		tapBox(search).setText("");
		search.findViewById(R.id.search_action_button).performClick();
		// No intent was started, so nothing was searched and nothing was added to the history.
		assertNull(shadowOf(search).getNextStartedActivity());

		// A new search screen reads the saved history afresh.
		SearchHomeActivity again = openSearch();
		ListView drop = history(again);
		// Compared as sets, so the history's order is not checked.
		assertEquals(new HashSet<>(Arrays.asList("火锅", "KTV", "美发")), new HashSet<>(texts(drop, WORD)));
		// Row 3, after the three words, is the clear row, shown since no suggestions are present.
		assertEquals("清除搜索历史", text(drop.getChildAt(3), R.id.autocomplete_text));
		drop.getChildAt(3).performClick();
		// Clearing closes the drop-down.
		assertFalse(((InstantAutoCompleteTextView) again.findViewById(R.id.search_keyword)).isPopupShowing());

		// After clearing, one new search leaves only that keyword, and the clear row, now row 1,
		// is visible.
		search(openSearch(), "酒店");
		drop = history(openSearch());
		assertEquals(Arrays.asList("酒店"), texts(drop, WORD));
		assertEquals(View.VISIBLE, drop.getChildAt(1).getVisibility());
	}

	@Test
	public void oneBackPressLeavesTheSearchScreenOnce() {
		// As the screen opens, the box has the focus and takes the release of back; after a search the screen does.
		for (boolean focused : new boolean[] { true, false }) {
			SearchHomeActivity search = openSearch();
			View box = search.findViewById(R.id.search_keyword);
			if (focused) {
				box.requestFocus();
			} else {
				box.clearFocus();
			}
			// goBacks counts every go-back trace line so far; the difference after the press must
			// be exactly one, which catches the press being handled twice.
			int before = goBacks();
			ViewRootImpl root = search.getWindow().getDecorView().getViewRootImpl();
			long now = SystemClock.uptimeMillis();
			// Down and up go through the view root as real input does, so the focused box and the
			// activity each get their turn to consume them.
			root.dispatchInputEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0));
			root.dispatchInputEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0));
			assertTrue(AppRunner.idleUntil(search::isFinishing, 5000));
			assertEquals(before + 1, goBacks());
		}
	}

	@Test
	public void theCancelButtonStopsFollowingTheBoxOnceTheScreenIsGone() {
		// Built directly, not through the nearby screen, so the test controls its lifecycle.
		ActivityController<SearchHomeActivity> screen = Robolectric.buildActivity(SearchHomeActivity.class).setup();
		TextView box = screen.get().findViewById(R.id.search_keyword);
		View cancel = screen.get().findViewById(R.id.search_cancel);
		box.setText("火锅");
		// Advancing the clock a second lets the screen's poll of the box run and show cancel.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(View.VISIBLE, cancel.getVisibility());
		// Once the screen is destroyed its poll has ended: emptying the box changes nothing.
		screen.pause().stop().destroy();
		box.setText("");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// Cancel stays visible although the box is empty, which shows the poll no longer runs.
		assertEquals(View.VISIBLE, cancel.getVisibility());
	}

	@Test
	public void searchResultsPageThroughTheShopsAndOpenThem() {
		SearchResultActivity result = search(openSearch(), "区");
		assertEquals("区", ((TextView) result.findViewById(R.id.title)).getText().toString());
		// The result list is created after the search returns, so it is awaited by type.
		ListView list = await(result, SlipUpdateListView.class);
		Function<Object, String> title = o -> ((ShopInfo) o).getTitle();
		// scrollToEnd keeps selecting the last row until the finished footer shows, then returns
		// all 15 shop titles.
		assertEquals(15, scrollToEnd(list, title).size());

		// A shop with several coupons opens its store page, a shop with one its coupon.
		Intent store = tap(result, list, find(list, title, "湖滨影城"));
		assertEquals(StoreActivity.class.getName(), store.getComponent().getClassName());
		assertEquals("1006", store.getStringExtra(result.getString(R.string.query_store_ecoupon_extra_storeid)));
		assertEquals("湖滨影城", store.getStringExtra(result.getString(R.string.query_store_ecoupon_extra_storename)));
		Intent detail = tap(result, list, find(list, title, "江南鲜锅(滨江店)"));
		assertEquals(ECouponDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("2016", detail.getStringExtra(result.getString(R.string.query_store_ecoupon_extra_auctionid)));
	}

	@Test
	public void aKeywordThatFindsNothingShowsTheNoResultPage() {
		SearchResultActivity result = search(openSearch(), "温泉");
		// The no-result page is inflated only after the search returns, so its text view is
		// awaited.
		assertTrue(AppRunner.idleUntil(() -> result.findViewById(R.id.no_search_result_error_text) != null, 10000));
		assertEquals("搜索不到温泉有关的优惠券",
				((TextView) result.findViewById(R.id.no_search_result_error_text)).getText().toString());
	}

	@Test
	public void storePagePagesThroughTheStoresCouponsAndOpensOne() {
		SlipUpdateListView shops = await(mNearby, SlipUpdateListView.class);
		// The nearby list fills from the stub server; the test waits for more than three rows
		// before searching it by title.
		assertTrue(AppRunner.idleUntil(() -> shops.getAdapter() != null && shops.getCount() > 3, 15000));
		// open builds the activity named by the tapped row's intent directly from that intent.
		StoreActivity store = (StoreActivity) open(tap(mNearby, shops, find(shops, o -> ((ShopInfo) o).getTitle(), "湖滨影城")));
		assertEquals("湖滨影城", ((TextView) store.findViewById(R.id.title)).getText().toString());
		ListView list = store.findViewById(R.id.store_ecoupon_list);
		// getChildCount above 1 waits for rows to be laid out, not just counted, so getChildAt(0)
		// exists.
		assertTrue(AppRunner.idleUntil(() -> list.getCount() > 1 && list.getChildCount() > 1, 10000));
		// Best sellers first: title, price, struck face value, discount, sold count and picture.
		View first = list.getChildAt(0);
		assertEquals("2D电影票", text(first, R.id.ecoupon_list_title));
		assertEquals("已售1200", text(first, R.id.ecoupon_list_image_hint));
		assertEquals("￥25.00", text(first, R.id.ecoupon_list_price_text));
		assertEquals("￥60", text(first, R.id.ecoupon_list_original_price));
		assertEquals("4.2折", text(first, R.id.ecoupon_list_discount));
		ImageView image = first.findViewById(R.id.ecoupon_list_image);
		// The placeholder's bitmap is compared with the view's; the view showing a different
		// bitmap means the downloaded picture has been set.
		Bitmap placeholder = ((BitmapDrawable) store.getResources().getDrawable(R.drawable.nearby_shop_list_pic_default)).getBitmap();
		assertTrue(AppRunner.idleUntil(() -> image.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) image.getDrawable()).getBitmap() != placeholder, 10000));

		Function<Object, String> title = o -> ((ECouponSummary) o).getTitle();
		// Twelve coupons in all, gathered across the pages loaded while scrolling.
		assertEquals(12, scrollToEnd(list, title).size());
		Intent detail = tap(store, list, find(list, title, "观影会员年卡"));
		assertEquals(ECouponDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("2309", detail.getStringExtra(store.getString(R.string.query_store_ecoupon_extra_auctionid)));
	}

	@Test
	public void aStoreWithNoCouponsShowsTheSoldOutPage() {
		// Seller 1999 has no coupons on the stub; the seller link opens the store page through
		// ActionViewReceiver.
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("taobaolife://seller?id=1999"))
				.setClassName(mNearby, ActionViewReceiver.class.getName());
		StoreActivity store = (StoreActivity) AppRunner.next(Robolectric.buildActivity(ActionViewReceiver.class, link).setup().get());
		ListView list = store.findViewById(R.id.store_ecoupon_list);
		assertTrue(AppRunner.idleUntil(() -> store.findViewById(R.id.soldout_error_icon) != null, 10000));
		// The single row is the sold-out footer.
		assertEquals(1, list.getCount());
	}

	private SearchHomeActivity openSearch() {
		mHome.findViewById(R.id.nearby_search_button).performClick();
		// AppRunner.next launches the activity that the nearby screen started.
		SearchHomeActivity search = (SearchHomeActivity) AppRunner.next(mNearby);
		// The window shown has the focus, which the drop-down needs.
		((ShadowViewRootImpl) Shadow.extract(search.getWindow().getDecorView().getViewRootImpl()))
				.callWindowFocusChanged(true);
		return search;
	}

	/** The box as a tap leaves it: focused, and asked for its drop-down. */
	private static InstantAutoCompleteTextView tapBox(SearchHomeActivity search) {
		InstantAutoCompleteTextView box = search.findViewById(R.id.search_keyword);
		box.requestFocus();
		box.performClick();
		return box;
	}

	/** Taps the empty box, once the history is read, and returns its drop-down. */
	private static ListView history(SearchHomeActivity search) {
		InstantAutoCompleteTextView box = search.findViewById(R.id.search_keyword);
		assertTrue(AppRunner.idleUntil(() -> box.getAdapter() != null, 10000));
		tapBox(search);
		assertTrue(AppRunner.idleUntil(() -> box.isPopupShowing() && box.getAdapter().getCount() > 0, 10000));
		// The latest popup is the box's drop-down, whose list is returned.
		return ShadowListPopupWindow.getLatestListPopupWindow().getListView();
	}

	/** Types the keyword and presses the search button, which opens the results. */
	private static SearchResultActivity search(SearchHomeActivity search, String keyword) {
		tapBox(search).setText(keyword);
		search.findViewById(R.id.search_action_button).performClick();
		return (SearchResultActivity) AppRunner.next(search);
	}

	private static String keywordOf(Intent intent) {
		// Fails unless the intent targets the results screen, then reads the keyword extra, whose
		// key is a string resource.
		assertEquals(SearchResultActivity.class.getName(), intent.getComponent().getClassName());
		return intent.getStringExtra(RuntimeEnvironment.getApplication().getString(R.string.search_keyword));
	}

	private static int goBacks() {
		int count = 0;
		// Counts go-back trace lines for the search page; callers compare counts taken before and
		// after an action.
		for (String line : TBS.getTraceLines()) {
			count += line.contains("||Page_搜索界面||" + TBS.Page.EVENT_GO_BACK + "||") ? 1 : 0;
		}
		return count;
	}

	/** Waits until the screen shows a view of the type. */
	private static <T extends View> T await(Activity activity, Class<T> type) {
		View root = activity.getWindow().getDecorView();
		// NearbyStartTest.find searches the decor view's tree; it is called again after the wait
		// to return the view.
		assertTrue(AppRunner.idleUntil(() -> NearbyStartTest.find(root, type) != null, 15000));
		return NearbyStartTest.find(root, type);
	}

	private static Activity open(Intent intent) {
		try {
			// Builds and sets up the activity class named in the intent; a missing class fails the
			// test as an assertion.
			return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class),
					intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Scrolls down until the list's footer no longer loads, and returns its items. */
	private static List<String> scrollToEnd(ListView list, Function<Object, String> name) {
		// Each poll selects the last row again, since each new page adds rows and moves the end;
		// polling stops once the last child holds the finished text.
		assertTrue(AppRunner.idleUntil(() -> {
			list.setSelection(list.getCount() - 1);
			View footer = list.getChildAt(list.getChildCount() - 1);
			return footer != null && footer.findViewById(R.id.nearby_list_item_finished_text) != null;
		}, 20000));
		return texts(list, name);
	}

	/** The names of the list's items, leaving out headers, footers and the drop-down's clear row. */
	private static List<String> texts(ListView list, Function<Object, String> name) {
		List<String> texts = new ArrayList<>();
		for (int i = 0; i < list.getCount(); i++) {
			// Null items are the header, footer and clear rows; skipping them keeps only real
			// entries.
			if (list.getItemAtPosition(i) != null) {
				texts.add(name.apply(list.getItemAtPosition(i)));
			}
		}
		return texts;
	}

	private static int find(ListView list, Function<Object, String> name, String text) {
		// Searches from the end toward the start, skipping null rows, so the last matching
		// position wins; e.g. with rows [header, A, B, footer] and text A it steps 3, 2, 1.
		int position = list.getCount() - 1;
		while (position >= 0 && (list.getItemAtPosition(position) == null
				|| !text.equals(name.apply(list.getItemAtPosition(position))))) {
			position--;
		}
		// Fails with the searched text as its message when no row matches and position reaches -1.
		assertTrue(text, position >= 0);
		return position;
	}

	/** Scrolls to the row, taps it and returns the activity that it starts. */
	private static Intent tap(Activity from, ListView list, int position) {
		list.setSelection(position);
		// setSelection only schedules the scroll, so the test waits until the position lies
		// between the first and last visible positions.
		assertTrue(AppRunner.idleUntil(() -> list.getFirstVisiblePosition() <= position
				&& position <= list.getLastVisiblePosition(), 5000));
		// getChildAt takes the index among visible children, hence position minus the first
		// visible position; e.g. position 12 with first visible 9 is child 3.
		list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position,
				list.getItemIdAtPosition(position));
		// The started intent is returned rather than launched, so the caller decides whether to
		// open it.
		return shadowOf(from).getNextStartedActivity();
	}

	private static String text(View row, int id) {
		// Unlike the rating test's text helper, this throws when the view is missing.
		return ((TextView) row.findViewById(id)).getText().toString();
	}
}
