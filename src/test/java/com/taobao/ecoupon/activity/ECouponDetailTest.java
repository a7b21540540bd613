/*
 * Robolectric tests that drive the coupon detail screen and the pages it opens against the local
 * stub server, each test opening a detail by auction id through open, which stores its controller
 * in mDetail and waits in loaded until the progress bar is gone. Views on the detail are reached
 * through find, which searches the module list's adapter items, so rows the list has not laid out
 * can still be checked. Each call to started takes the next activity recorded on the application's
 * shadow, so the calls must follow the order the clicks started them. The class is also the order
 * detail query's observer: snapshot passes itself to the query and onSuccess keeps the result in
 * mFromOrder for the snapshot page. After each test the user is cleared and the stub server
 * started, so a test that stopped it leaves it running for the next.
 */
package com.taobao.ecoupon.activity;

import static com.taobao.ecoupon.R.id.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.taobao.ecoupon.AppRunner;
import com.taobao.ecoupon.ECouponApplication;
import com.taobao.ecoupon.R;
import com.taobao.ecoupon.model.ECouponDetail;
import com.taobao.ecoupon.model.StoreDetail;
import com.taobao.ecoupon.model.UmpDetail;
import com.taobao.ecoupon.model.UserInfo;
import com.taobao.ecoupon.transaction.QueryECouponDetailTransaction;
import com.taobao.ecoupon.transaction.QueryECouponDetailTransaction.QueryECouponDetailTransParam;
import com.taobao.ecoupon.view.UmpInfoPopupWindow;
import com.taobao.statistic.TBS;

import java.util.List;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ECouponDetailTest implements QueryECouponDetailTransaction.QueryECouponDetailTransObserver {
	/**
	 * Used to build intents, to resolve extra keys from string resources, and through its shadow
	 * to read the activities started during a test.
	 */
	private final ECouponApplication mApp = (ECouponApplication) RuntimeEnvironment.getApplication();
	/**
	 * Controller of the detail opened last; each open replaces it, so mDetail.get() right after
	 * open("x") is that coupon's detail, and lifecycle calls and newIntent go to it.
	 */
	private ActivityController<ECouponDetailActivity> mDetail;
	/**
	 * Filled only by onSuccess; snapshot puts it into the snapshot page's intent right after the
	 * query call returns.
	 */
	private ECouponDetail mFromOrder;

	@After
	public void logOutAndServe() throws Exception {
		UserInfo.clearUserInfo();
		// Some tests stop the server to force a failed call; starting it here keeps the next test
		// from starting with it down.
		StubServer.start();
	}

	@Test
	public void detailShowsTheCouponItsNearestStoreAndTheBuyButton() {
		// Gives the app a position before the detail loads; the store distance text below is
		// checked after it.
		AppRunner.locate();
		ECouponDetailActivity d = open("2012");
		assertTexts(d, ecoupon_detail_header_title, "100元购物卡", ecoupon_detail_header_price, "￥95.00",
				ecoupon_detail_header_orig_price, "￥100", ecoupon_detail_header_discount, "9.5折",
				ecoupon_detail_refund_sale, "支持随时退款", ecoupon_detail_validate_period, "2013-2-25至2030-12-31",
				ecoupon_detail_description, "面值100元购物卡，全场通用，烟酒除外。各分店均可使用。",
				ecoupon_detail_description_extra, "（限购5份 | 免预约）", ecoupon_detail_store_name, "武林生活超市(湖滨店)",
				ecoupon_detail_store_address, "上城区东坡路58号", ecoupon_detail_store_distance, "587m",
				ecoupon_detail_rating_value, "4.6", ecoupon_detail_sales_count, "已售760份",
				ecoupon_detail_notice, "每张购物卡限一人使用，不找零。", ecoupon_detail_bottom_price, "￥95.00",
				ecoupon_detail_buy_btn, "立即购买");
		assertEquals(View.VISIBLE, find(d, ecoupon_detail_more_stores).getVisibility());
		assertTrue(d.findViewById(ecoupon_detail_buy_btn).isEnabled());
	}

	@Test
	public void saveKeepsTheCouponOnTheDeviceForTheSavedList() {
		View save = open("2012").findViewById(bt_savecoupon);
		save.performClick();
		assertToast("已收藏");
		save.performClick();
		assertToast("已取消收藏");
		// The third tap saves the coupon again, so the saved list opened next holds it.
		save.performClick();

		SavedECouponActivity saved = Robolectric.buildActivity(SavedECouponActivity.class).setup().get();
		ListView list = saved.findViewById(store_ecoupon_list);
		// The saved list fills asynchronously; its result is not asserted, and getChildAt(0) below
		// fails if it stayed empty.
		AppRunner.idleUntil(() -> list.getChildCount() > 0, 2000);
		assertTexts(list.getChildAt(0), ecoupon_list_title, "100元购物卡", ecoupon_list_price_text, "￥95.00");
		list.performItemClick(list.getChildAt(0), 0, 0);
		assertEquals("2012", extra(started(ECouponDetailActivity.class), R.string.query_store_ecoupon_extra_auctionid));
		// A long press opens a menu whose first item unsaves; choosing it empties the adapter and
		// shows the empty view.
		list.getChildAt(0).performLongClick();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("取消收藏", menu.getListView().getAdapter().getItem(0).toString());
		shadowOf(menu).clickOnItem(0);
		assertEquals(0, list.getAdapter().getCount());
		assertTrue(saved.findViewById(list_empty).isShown());
	}

	@Test
	public void promotionsAskForLoginAndShowTheUsersPriceAfterIt() {
		ECouponDetailActivity d = open("2019");
		assertTexts(d, ecoupon_detail_ump_show_list, "查看优惠");
		find(d, ecoupon_detail_ump_show_list).performClick();
		// The popup is obtained per activity through getInstance.
		PopupWindow popup = UmpInfoPopupWindow.getInstance(d);
		assertTrue(popup.isShowing());
		ViewGroup items = popup.getContentView().findViewById(ump_info_list);
		assertEquals(3, items.getChildCount());
		assertTexts(items.getChildAt(0), ump_name, "会员专享价", ump_desc, "8.7折", ump_price, "￥39");
		// The second promotion shows an empty price, while a price of zero still shows as "￥0" in
		// the next test.
		assertTexts(items.getChildAt(1), ump_name, "满100减10", ump_desc, "满100元减10元", ump_price, "");
		// Tapping the tips item closes the popup and asks for a login with request code 20, which
		// logIn answers.
		items.findViewById(ump_info_tips).performClick();
		assertFalse(popup.isShowing());
		logIn(d, 20);
		// After the login the detail loads again; the label switches to the member promotion's
		// name and the header price to its price.
		assertTrue(AppRunner.idleUntil(() -> "会员专享价".equals(text(find(d, ecoupon_detail_ump_show_list))), 10000));
		assertTexts(d, ecoupon_detail_header_price, "￥39");
		assertEquals(1, ((ListView) d.findViewById(ecoupon_detail_module_list)).getFooterViewsCount());
	}

	@Test
	public void promotionPopupShowsEachNewListAndGoesWithItsPage() throws Exception {
		ECouponDetailActivity d = open("2019");
		UmpInfoPopupWindow popup = UmpInfoPopupWindow.getInstance(d);
		// With null data the title falls back to the "none" string and there is no price.
		popup.setUmpInfoData(null);
		assertEquals(d.getString(R.string.ecoupon_detail_ump_none), popup.getUmpTitle());
		assertNull(popup.getUmpPrice());
		popup.setUmpInfoData(UmpDetail.createFromJson(new JSONArray("[{name:'免费试吃',itemPrice:'0',oriItemPrice:'0'}]")));
		ViewGroup items = popup.getContentView().findViewById(ump_info_list);
		assertEquals(View.VISIBLE, items.getVisibility());
		assertTexts(items.getChildAt(0), ump_name, "免费试吃", ump_price, "￥0");
		// Destroying the page and opening another yields a different popup, so an instance does
		// not outlive its activity.
		mDetail.pause().stop().destroy();
		assertNotSame(popup, UmpInfoPopupWindow.getInstance(open("2019")));
	}

	@Test
	public void buyAsksForLoginThenConfirmsOrChoosesTheSku() {
		ECouponDetailActivity d = open("2012");
		d.findViewById(ecoupon_detail_buy_btn).performClick();
		// No user is logged in, so the buy tap first starts the login with request code 2.
		logIn(d, 2);
		Intent confirm = started(ConfirmOrderActivity.class);
		assertEquals("2012", extra(confirm, R.string.confirm_order_extra_auctionid));
		assertEquals("100元购物卡", extra(confirm, R.string.confirm_order_extra_product_title));
		// The price arrives as a double and the limit of 5 matches the "限购5份" text on the detail.
		assertEquals(95.0, confirm.getDoubleExtra(key(R.string.confirm_order_extra_price), 0), 0);
		assertEquals(5, confirm.getIntExtra(key(R.string.confirm_order_extra_limit), 0));
		// The user logged in above is still valid, so this tap goes straight on; coupon "2014"
		// opens the SKU choice instead of the order confirmation.
		open("2014").findViewById(ecoupon_detail_buy_btn).performClick();
		assertEquals("2014", extra(started(SkuSelectActivity.class), R.string.sku_selection_extra_auctionid));
	}

	@Test
	public void descriptionPageShowsTheHtmlAndBuysThroughTheDetail() {
		ECouponDetailActivity d = open("2012");
		find(d, ecoupon_detail_description_more).performClick();
		IntentForResult desc = shadowOf(d).getNextStartedActivityForResult();
		// The description page is started for a result whose request code is the layout id.
		assertEquals(R.layout.activity_product_detail, desc.requestCode);
		ECouponDesciptionActivity page = Robolectric.buildActivity(ECouponDesciptionActivity.class, desc.intent).setup().get();
		assertTexts(page, title, "券券详情", ecoupon_detail_bottom_price, "￥95.00");
		String html = shadowOf((WebView) page.findViewById(product_detail_desc_detail)).getLastLoadDataWithBaseURL().data;
		assertTrue(html, html.contains("商品名称：100元购物卡</br>&nbsp;&nbsp;使用期限：2013-2-25至2030-12-31</br><p>面值100元购物卡，<b>"));
		page.findViewById(ecoupon_detail_buy_btn).performClick();
		// Buying on the description page finishes it with result code 110.
		assertEquals(110, shadowOf(page).getResultCode());
		assertTrue(page.isFinishing());
		// Feeding 110 back makes the detail start an activity for result with code 2, the code the
		// buy button's login request uses.
		shadowOf(d).receiveResult(desc.intent, 110, null);
		assertEquals(2, shadowOf(d).getNextStartedActivityForResult().requestCode);
	}

	@Test
	public void descriptionPagesBackKeyGoesBackOnce() {
		ECouponDetailActivity d = open("2012");
		find(d, ecoupon_detail_description_more).performClick();
		ECouponDesciptionActivity page = Robolectric.buildActivity(ECouponDesciptionActivity.class,
				shadowOf(d).getNextStartedActivityForResult().intent).setup().get();
		WebView web = page.findViewById(product_detail_desc_detail);
		// Taken before the press so that traced counts only the events it causes.
		String last = lastTraceLine();
		pressBack(web);
		assertTrue(page.isFinishing());
		// The key listener gets both the down and the up, yet only one go-back event is traced.
		assertEquals(1, traced(last, "||" + TBS.Page.EVENT_GO_BACK + "||"));
	}

	@Test
	public void descriptionAndRatingsPagesShowANewIntentsCouponsPriceAndBuyButton() {
		find(open("2012"), ecoupon_detail_description_more).performClick();
		Intent onSale = shadowOf(mDetail.get()).getNextStartedActivityForResult().intent;
		// Coupon "2009" is not on sale yet; its intent is later given to pages built from the
		// on-sale one.
		find(open("2009"), ecoupon_detail_description_more).performClick();
		Intent notYet = shadowOf(mDetail.get()).getNextStartedActivityForResult().intent;
		for (Class<? extends Activity> type : List.of(ECouponDesciptionActivity.class, ECouponRatingDetailActivity.class)) {
			ActivityController<? extends Activity> page = Robolectric.buildActivity(type, new Intent(onSale).setClass(mApp, type)).setup();
			// The new intent replaces the coupon the page showed: price and buy button follow
			// "2009", and the button is disabled.
			page.newIntent(new Intent(notYet).setClass(mApp, type));
			assertTexts(page.get(), ecoupon_detail_bottom_price, "￥40.00", ecoupon_detail_buy_btn, "即将开抢");
			assertFalse(page.get().findViewById(ecoupon_detail_buy_btn).isEnabled());
		}
	}

	@Test
	public void moreStoresPageThroughTheStoresWithMapsAndPhones() {
		AppRunner.locate();
		find(open("2012"), ecoupon_detail_more_stores).performClick();
		ECouponMoreStoreActivity page = Robolectric.buildActivity(ECouponMoreStoreActivity.class,
				started(ECouponMoreStoreActivity.class)).setup().get();
		assertTexts(page, title, "适用门店");
		ListView list = page.findViewById(ecoupon_detail_more_store_list);
		// Ten stores plus two more rows; row 0 is not a store, so the first store is child 1
		// below.
		assertTrue(AppRunner.idleUntil(() -> list.getCount() == 10 + 2, 10000));
		// Scrolling to the last row loads the next page, for twelve stores in all.
		list.setSelection(list.getCount() - 1);
		assertTrue(AppRunner.idleUntil(() -> list.getCount() == 12 + 2, 10000));
		list.setSelection(0);
		AppRunner.idleUntil(() -> list.getFirstVisiblePosition() == 0, 2000);
		View first = list.getChildAt(1);
		assertTexts(first, more_store_item_store_name, "武林生活超市(湖滨店)", more_store_item_store_distance, "587m",
				more_store_item_store_address, "地址:上城区东坡路58号", more_store_item_store_phone, "电话:0571-88101001");
		// The address opens the map in mode 1 with that single store.
		first.findViewById(more_store_item_store_address).performClick();
		Intent map = started(MapViewActivity.class);
		assertEquals(1, map.getIntExtra(key(R.string.map_launch_mode), 0));
		assertEquals("100901", ((StoreDetail) map.getSerializableExtra(key(R.string.product_detail_extra_ecoupon_detail))).getStoreId());
		first.findViewById(more_store_item_store_phone).performClick();
		assertEquals("tel:0571-88101001", shadowOf(mApp).getNextStartedActivity().getDataString());
		// A store without a phone shows "电话:暂无"; tapping it starts nothing.
		byText(list, "电话:暂无").performClick();
		assertNull(shadowOf(mApp).getNextStartedActivity());
		// The title bar's map button opens mode 2 with the points of all twelve stores loaded so
		// far.
		byText(page.getWindow().getDecorView(), "地图").performClick();
		Intent all = started(MapViewActivity.class);
		assertEquals(2, all.getIntExtra(key(R.string.map_launch_mode), 0));
		assertEquals(12, all.getParcelableArrayListExtra(key(R.string.map_view_more_store_pois)).size());
	}

	@Test
	public void relatedCouponsOpenTheirDetailAndTheStoreAndReloadAfterAFailure() throws Exception {
		ECouponDetailActivity d = open("2106");
		// Stopped before scrolling to the related coupons so their load fails and the reload view
		// shows.
		StubServer.stop();
		ListView modules = d.findViewById(ecoupon_detail_module_list);
		modules.setSelection(modules.getCount() - 1);
		View reload = find(d, ecoupon_detail_relate_reload);
		// Allows up to 30 s for the failed call to end.
		assertTrue(AppRunner.idleUntil(reload::isShown, 30000));
		StubServer.start();
		reload.performClick();
		ViewGroup lines = find(d, ecoupon_detail_relate_lines);
		assertTrue(AppRunner.idleUntil(() -> lines.getChildCount() == 2, 10000));
		// The lines are checked from the second to the first: "100元代金券" is child 0, the one that
		// opens "2107".
		assertEquals("双人火锅套餐", text(lines.getChildAt(1)));
		assertEquals("100元代金券", text(lines.getChildAt(0)));
		lines.getChildAt(0).performClick();
		assertEquals("2107", extra(started(ECouponDetailActivity.class), R.string.query_store_ecoupon_extra_auctionid));
		find(d, ecoupon_detail_relate_more).performClick();
		Intent store = started(StoreActivity.class);
		assertEquals("1106", extra(store, R.string.query_store_ecoupon_extra_storeid));
		assertEquals("老灶火锅(徐家汇店)", extra(store, R.string.query_store_ecoupon_extra_storename));
	}

	@Test
	public void refundBlockShowsTheMarksAndOpensTheRulesWhereThereAreSome() {
		ECouponDetailActivity d = open("2012");
		TextView sale = find(d, ecoupon_detail_refund_sale), overdue = find(d, ecoupon_detail_refund_overdue);
		assertTexts(d, ecoupon_detail_refund_overdue, "不支持过期退款", ecoupon_detail_show_refund_detail, "购物卡售出后可随时退款，过期不退。");
		// Index 0 of the compound drawables is the left one: a support mark for refunds on sale, a
		// not-support mark for overdue.
		assertEquals(R.drawable.ic_refund_mark_support, shadowOf(sale.getCompoundDrawables()[0]).getCreatedFromResId());
		assertEquals(R.drawable.ic_refund_mark_not_support, shadowOf(overdue.getCompoundDrawables()[0]).getCreatedFromResId());
		// Module 1 is the refund block; with rules it opens the browser on their page.
		module(d, 1).performClick();
		assertEquals("http://localhost:18080/h5/refund.html", extra(started(BrowserActivity.class), R.string.browser_init_url));

		ECouponDetailActivity noLink = open("2019");
		assertEquals(View.GONE, find(noLink, ecoupon_detail_show_refund_detail_view).getVisibility());
		// performClick returns false when no click listener runs, so without rules the block has
		// none.
		assertFalse(module(noLink, 1).performClick());
	}

	@Test
	public void snapshotOfAnOrderShowsTheStoredPageOrTheTakenDownText() {
		// An order coupon with a stored page shows that page's HTML.
		assertTrue(snapshot("2021").contains("<h3>三人火锅套餐</h3><p>锅底一份，荤素菜品八份，饮料三杯。</p><img width=\"100%\" src="));
		// Without one, the snapshot shows name, period and the taken-down text.
		String none = snapshot("2022");
		assertTrue(none, none.contains("商品名称：单人下午茶</br>&nbsp;&nbsp;使用期限：2013-1-12至2013-6-30</br><p>优惠券已下架</p>"));
	}

	@Test
	public void storePhoneOpensTheDialerWhereThereIsOne() {
		find(open("2008"), ecoupon_detail_store_phone).performClick();
		Intent dial = shadowOf(mApp).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, dial.getAction());
		assertEquals("tel:0571-88001006", dial.getDataString());
		View none = find(open("2010"), ecoupon_detail_store_phone);
		// Without a phone the view is not clickable, and a forced click starts no dialer.
		assertFalse(none.isClickable());
		none.performClick();
		assertNull(shadowOf(mApp).getNextStartedActivity());
	}

	@Test
	public void buyButtonIsOffWhenSoldOutOrNotYetOnSale() {
		assertTexts(open("2020"), ecoupon_detail_buy_btn, "已抢光", ecoupon_detail_header_title, "30元代金券");
		assertFalse(mDetail.get().findViewById(ecoupon_detail_buy_btn).isEnabled());
		assertTexts(open("2009"), ecoupon_detail_buy_btn, "即将开抢");
		assertFalse(mDetail.get().findViewById(ecoupon_detail_buy_btn).isEnabled());
	}

	@Test
	public void couponNotOnSaleShowsTheSoldOutPageAndANewIntentTheNamedCoupon() {
		// Both a coupon off sale and an unknown id show the sold-out page.
		assertTrue(byText(open("2021").getWindow().getDecorView(), "该券券已售完或已下架").isShown());
		assertTrue(byText(open("9999").getWindow().getDecorView(), "该券券已售完或已下架").isShown());
		// The same activity gets a new intent and loads the named coupon, with single-top and also
		// with clear-top added.
		mDetail.newIntent(intent("2012").setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
		assertTexts(loaded(mDetail.get()), ecoupon_detail_header_title, "100元购物卡");
		mDetail.newIntent(intent("2019").setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
		assertTexts(loaded(mDetail.get()), ecoupon_detail_header_title, "咖啡双人套餐");
	}

	@Test
	public void failedCallShowsTheNetworkErrorPageWhoseRefreshRetries() throws Exception {
		// Stopped before opening, so the detail's first call fails.
		StubServer.stop();
		ECouponDetailActivity d = open("2012");
		View page = d.findViewById(network_error_page);
		assertTrue(page.isShown());
		StubServer.start();
		// Tapping the error page retries; the server is back, so the coupon loads.
		page.performClick();
		assertTexts(loaded(d), ecoupon_detail_header_title, "100元购物卡");
	}


	private ECouponDetailActivity open(String auctionId) {
		// setup runs create, start and resume; the controller is kept so tests can drive the
		// lifecycle later.
		mDetail = Robolectric.buildActivity(ECouponDetailActivity.class, intent(auctionId)).setup();
		return loaded(mDetail.get());
	}

	private Intent intent(String auctionId) {
		// The auction id goes under the key read from the string resource, as the activity reads
		// it.
		return new Intent(mApp, ECouponDetailActivity.class).putExtra(key(R.string.query_store_ecoupon_extra_auctionid), auctionId);
	}

	/** Waits until the detail's call has been answered and its page is shown. */
	static ECouponDetailActivity loaded(ECouponDetailActivity d) {
		// Waits up to 30 s; the assertion fails if the progress bar still shows by then.
		assertTrue(AppRunner.idleUntil(() -> d.findViewById(ecoupon_detail_progress_bar) == null
				|| !d.findViewById(ecoupon_detail_progress_bar).isShown(), 30000));
		return d;
	}

	/** Answers the login that the activity asked for as LoginActivity does after a success. */
	private void logIn(Activity from, int requestCode) {
		// The next activity started for a result must be the login, with the code the caller
		// expects.
		IntentForResult login = shadowOf(from).getNextStartedActivityForResult();
		assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
		assertEquals(requestCode, login.requestCode);
		UserInfo.resetUserInfo("buyer", "100001", "ecode", "sid100001");
		// Result code 1 is what LoginActivity returns after a login that went through, as
		// LoginTest checks.
		shadowOf(from).receiveResult(login.intent, 1, null);
	}

	/** The order detail's call for a coupon no longer on sale and the snapshot page it opens; the page's HTML. */
	private String snapshot(String auctionId) {
		// Passes this test as observer, so a success lands in mFromOrder, which the snapshot page
		// is built from next.
		QueryECouponDetailTransaction.queryEcouponDetailFromOrder("7001", new QueryECouponDetailTransParam(auctionId, 0, 0), this, false);
		Activity page = Robolectric.buildActivity(ECouponSnapshotActivity.class, new Intent(mApp, ECouponSnapshotActivity.class)
				.putExtra(key(R.string.product_detail_extra_ecoupon_detail), mFromOrder)).setup().get();
		assertTexts(page, title, "券券快照");
		return shadowOf((WebView) page.findViewById(snapshot_view)).getLastLoadDataWithBaseURL().data;
	}

	public void onSuccess(ECouponDetail detail) {
		mFromOrder = detail;
	}

	/**
	 * Failures are ignored; mFromOrder then keeps its previous value.
	 */
	public void onFailed() {
	}

	public void onError() {
	}

	public void beforePost(ECouponDetail detail) {
	}

	private Intent started(Class<? extends Activity> type) {
		Intent intent = shadowOf(mApp).getNextStartedActivity();
		// Checks the class so a test fails on an unexpected screen rather than reading the wrong
		// extras.
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return intent;
	}

	private String extra(Intent intent, int key) {
		return intent.getStringExtra(key(key));
	}

	private String key(int id) {
		return mApp.getString(id);
	}

	/** A view of the detail's modules, whether the list shows it yet or not. */
	@SuppressWarnings("unchecked")
	static <T extends View> T find(Activity d, int id) {
		// Stops at the first index for which module returns null; a module without the id is
		// skipped, and null comes back when none has it.
		for (int i = 0; module(d, i) != null; i++) {
			if (module(d, i).findViewById(id) != null) {
				return (T) module(d, i).findViewById(id);
			}
		}
		return null;
	}

	/** The detail's modules in their order (header, refund...) and then null. */
	private static View module(Activity d, int i) {
		// The adapter's items are the module views themselves, which is why find can search them
		// before the list shows them.
		return (View) ((ListView) d.findViewById(ecoupon_detail_module_list)).getAdapter().getItem(i);
	}

	/** Pairs of view id and text, looked up in a view, the detail's modules or an activity. */
	private static void assertTexts(Object in, Object... idsAndTexts) {
		// Arguments go in id–text pairs; an odd count runs past the end of the array.
		for (int i = 0; i < idsAndTexts.length; i += 2) {
			int id = (Integer) idsAndTexts[i];
			// A view is searched directly; a detail activity's modules first, falling back to the
			// activity's own tree, for example for views outside the modules such as the buy
			// button; any other activity searches its window only.
			View v = in instanceof View ? ((View) in).findViewById(id) : in instanceof ECouponDetailActivity
					&& find((Activity) in, id) != null ? find((Activity) in, id) : ((Activity) in).findViewById(id);
			assertEquals(idsAndTexts[i + 1], text(v));
		}
	}

	private static void assertToast(String text) {
		// Only the latest toast is checked, up to 5 s, so an earlier toast with the same text
		// would also pass.
		assertTrue(text, AppRunner.idleUntil(() -> ShadowToast.getLatestToast() != null
				&& text.equals(text(ShadowToast.getLatestToast().getView().findViewById(toast_text))), 5000));
	}

	private static String text(View v) {
		return ((TextView) v).getText().toString();
	}

	/** One press of back on a focused view: its key listener gets the key's down and up, and consumes both. */
	static void pressBack(View focused) {
		// Reads the view's listener fields by reflection and calls the key listener directly,
		// bypassing key dispatch; both events must return true.
		View.OnKeyListener keys = ReflectionHelpers.getField(ReflectionHelpers.getField(focused, "mListenerInfo"), "mOnKeyListener");
		assertTrue(keys.onKey(focused, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertTrue(keys.onKey(focused, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
	}

	static String lastTraceLine() {
		List<String> lines = TBS.getTraceLines();
		// Null when nothing was traced yet, which traced treats as the start of the list.
		return lines.isEmpty() ? null : lines.get(lines.size() - 1);
	}

	/** The statistics' trace lines after the line given that hold the text. */
	static long traced(String after, String text) {
		List<String> lines = TBS.getTraceLines();
		// lastIndexOf gives -1 for null or an absent line, so counting starts at 0; with lines [a,
		// b, a, c] and after a it starts at index 3 and counts only c.
		return lines.subList(lines.lastIndexOf(after) + 1, lines.size()).stream().filter(l -> l.contains(text)).count();
	}

	static View byText(View root, String text) {
		// Depth first: the root is tested before its children, and the first match in child order
		// wins.
		if (root instanceof TextView && text.equals(text(root))) {
			return root;
		}
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			View found = byText(((ViewGroup) root).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
