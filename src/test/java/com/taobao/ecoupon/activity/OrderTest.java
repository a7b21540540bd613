/*
 * Robolectric tests of the order screens: the list for each status (1 unpaid, 2 available, 3 used,
 * 4 invalid, as the rows' ids show), paging by ten, login prompts, paying from a row, and an
 * order's detail with codes, use records, store, refund terms and resend. Before and after every
 * test StubServer is started, seeded with the tester's orders and given a tester session. Lists
 * open through open() and list(), which wait until rows are laid out; tap() turns a row into the
 * detail intent that detail() builds into an OrderDetailActivity. started() consumes the
 * application's next started intent, so each expected start must be taken in order.
 */
package com.taobao.ecoupon.activity;

import static com.taobao.ecoupon.R.id.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.taobao.ecoupon.AppRunner;
import com.taobao.ecoupon.GlobalConfig;
import com.taobao.ecoupon.R;
import com.taobao.ecoupon.adapter.OrderListAdapter;
import com.taobao.ecoupon.model.OrderInfo;
import com.taobao.ecoupon.model.StoreDetail;
import com.taobao.ecoupon.model.UserInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import stubs.server.StubServer;

/** My orders: the lists of each status, paying from a row, an order's detail with its codes and use records, resending them. */
@RunWith(RobolectricTestRunner.class)
public class OrderTest {
	/**
	 * Application context for intents, string-resource keys and the shadow that records started
	 * activities.
	 */
	private final Application mApp = RuntimeEnvironment.getApplication();

	/**
	 * Runs both before and after, so orders and login are put back for the next test even when one
	 * changed them.
	 */
	@Before
	@After
	public void logInWithTheDataOrders() throws Exception {
		StubServer.start();
		StubServer.seedOrders("tester");
		logIn("tester");
	}

	@Test
	public void eachListShowsItsOrdersNewestFirstAndARowOpensTheOrderWithItsStatusFlags() {
		assertEquals(List.of("双人火锅套餐", "(2份)", "￥176.00", "手机：13812345678"), texts(row(list(1), 0), order_list_notpay_list_title,
				order_list_notpay_amount, order_list_notpay_price, order_list_notpay_mobile));
		ListView available = list(2);
		assertEquals(List.of("咖啡双人套餐", "2份"), texts(row(available, 0), order_list_available_list_title, order_list_available_amount));
		assertEquals(List.of("100元购物卡", "2份", "2013-2-25至2030-12-31"), texts(row(available, 1), order_list_available_list_title,
				order_list_available_amount, order_list_available_date));
		assertEquals(List.of("小笼包套餐", "2份"), texts(row(list(3), 0), order_list_used_list_title, order_list_used_amount));
		ListView invalid = list(4);
		assertEquals(List.of("三人火锅套餐", "1份"), texts(row(invalid, 0), order_list_invalidated_list_title, order_list_invalidated_amount));

		// The second available row is order 6000000002; its detail intent has the available flag
		// true and the overdue flag false, an invalid row the reverse.
		Intent detail = tap(available, 1);
		assertEquals("6000000002", ((OrderInfo) detail.getSerializableExtra(key(R.string.order_detail_extra_order_info))).getBizOrderId());
		assertEquals(List.of(true, false), flags(detail));
		assertEquals(List.of(false, true), flags(tap(invalid, 0)));
	}

	@Test
	public void aStatusWithoutOrdersShowsItsNoCouponPage() {
		// checker has no used orders, so the list holds a single item, the no-coupon row.
		logIn("checker");
		ListView used = list(3);
		assertEquals(1, used.getCount());
		assertEquals("暂无数据", texts(row(used, 0), nocoupon_error_title).get(0));
	}

	@Test
	public void theListLoadsTenOrdersAPageAsItScrolls() {
		// Copies order 6000000003 eleven times with ids 6100000011 to 6100000021 and createTime
		// one to eleven minutes earlier, so the copies sort after it.
		Map<String, Object> order = StubServer.orders("tester").stream().filter(o -> o.get("bizOrderId").equals("6000000003")).findFirst().get();
		for (int i = 1; i <= 11; i++) {
			Map<String, Object> copy = new HashMap<>(order);
			copy.put("bizOrderId", "61000000" + (10 + i));
			copy.put("createTime", (Long) order.get("createTime") - i * 60000L);
			StubServer.orders("tester").add(copy);
		}
		ListView list = list(2);
		// 11 items: the first ten orders and one trailing row at position 10 whose binding loads
		// the next page.
		assertEquals(11, list.getCount());
		OrderListAdapter adapter = (OrderListAdapter) list.getAdapter();
		// The footer bound again while its page loads starts no second load.
		List<Runnable> loads = new ArrayList<>();
		// The captured executor collects AsyncTask runnables instead of running them, so two
		// bindings of position 10 show how many loads they started.
		ShadowPausedAsyncTask.overrideExecutor(loads::add);
		adapter.getView(10, null, list);
		adapter.getView(10, null, list);
		ShadowPausedAsyncTask.overrideExecutor(null);
		assertEquals(1, loads.size());
		// Runs the one captured load, then keeps scrolling to the end until appending stops at 14
		// items: 13 orders and the trailing row.
		loads.get(0).run();
		assertTrue(AppRunner.idleUntil(() -> {
			list.setSelection(list.getCount() - 1);
			return !adapter.isKeeponAppending() && list.getCount() == 14;
		}, 20000));
		HashSet<String> ids = new HashSet<>();
		// 13 distinct ids across both pages means no order was listed twice.
		for (int i = 0; i < 13; i++) ids.add(((OrderInfo) list.getItemAtPosition(i)).getBizOrderId());
		assertEquals(13, ids.size());

		// Not run in the background, the footer loads the next page at once.
		ListView again = list(2);
		OrderListAdapter inPlace = (OrderListAdapter) again.getAdapter();
		// With background loading off, binding position 10 loads the next page in the same call,
		// so the count is 14 at once.
		inPlace.setRunInBackground(false);
		inPlace.getView(10, null, again);
		assertEquals(14, inPlace.getCount());
	}

	@Test
	public void loggedOutTheListAsksForLoginAndLoadsAfterItOrClosesWithout() {
		UserInfo.clearUserInfo();
		OrderListActivity page = open(2);
		IntentForResult login = askedLogin(page);
		logIn("tester");
		// Result code 1 after logging in makes the list load its rows; result code 0 instead
		// finishes the list.
		shadowOf(page).receiveResult(login.intent, 1, null);
		ListView list = page.findViewById(my_order_list_view);
		assertTrue(AppRunner.idleUntil(() -> loaded(list), 10000));
		assertEquals(3, list.getCount());

		UserInfo.clearUserInfo();
		OrderListActivity declined = open(2);
		shadowOf(declined).receiveResult(askedLogin(declined).intent, 0, null);
		assertTrue(declined.isFinishing());
	}

	@Test
	public void payOnAnUnpaidRowOpensItsCashierPageAndAnExpiredSessionLogsInFirst() {
		ListView list = list(1);
		row(list, 0).findViewById(order_list_notpay_pay_btn).performClick();
		Intent pay = started(PayActivity.class);
		assertEquals("6000000001", pay.getStringExtra(key(R.string.check_order_status_order_id)));
		assertEquals("http://localhost:18080/cashier/pay?orderId=6000000001", pay.getStringExtra(key(R.string.pay_extra_url)));

		// An expired session token makes the pay button ask for login first; after login the
		// unpaid list reloads with 2 items.
		UserInfo.resetUserInfo("tester", "10001", "ecode", "expired");
		row(list, 0).findViewById(order_list_notpay_pay_btn).performClick();
		IntentForResult login = askedLogin((Activity) list.getContext());
		logIn("tester");
		shadowOf((Activity) list.getContext()).receiveResult(login.intent, 1, null);
		assertTrue(AppRunner.idleUntil(() -> loaded(list) && list.getCount() == 2, 10000));

		// Once the order is paid on the server, pay on the stale row ends in the failure toast.
		assertTrue(StubServer.payOrder("6000000001"));
		row(list, 0).findViewById(order_list_notpay_pay_btn).performClick();
		assertToast("获取订单信息失败，请稍侯重试");
	}

	@Test
	public void detailShowsTheOrderItsCodesUseRecordsStoreAndRefundTerms() {
		AppRunner.locate();
		OrderDetailActivity d = detail(2, 1);
		assertEquals(List.of("券码详情", "100元购物卡", "￥285.00", "3", "2013-2-25至2030-12-31", "您的券码：", ""), texts(d.getWindow().getDecorView(),
				title, order_detail_header_title, order_detail_header_price, order_detail_header_amount, order_detail_validation_date,
				order_detail_available_item_caption, order_detail_available_item_hint));
		ViewGroup codes = d.findViewById(order_detail_available_coupon_list);
		assertEquals(2, codes.getChildCount());
		// Codes show in groups of four, each followed by a space.
		assertEquals(List.of("2.", "8201 3031 5003 "), texts(codes.getChildAt(1), order_detail_available_coupon_item_title,
				order_detail_available_coupon_item_coupon));

		assertEquals("使用记录：1", texts(d.getWindow().getDecorView(), order_detail_available_used_coupon_title).get(0));
		View records = d.findViewById(order_detail_used_list);
		assertFalse(records.isShown());
		// The use-record block toggles its list: the first tap shows the records, the second hides
		// them.
		d.findViewById(order_detail_available_used_block).performClick();
		assertEquals(List.of("2013-03-18 12:30:00", "份数：1"), texts(records, order_detail_used_item_date, order_detail_used_item_amount));
		d.findViewById(order_detail_available_used_block).performClick();
		assertFalse(records.isShown());

		assertEquals(List.of("武林生活超市(湖滨店)", "地址:上城区东坡路58号", "电话:0571-88101001"), texts(d.getWindow().getDecorView(),
				ecoupon_detail_store_name, ecoupon_detail_store_address, ecoupon_detail_store_phone));
		d.findViewById(ecoupon_detail_store_address_block).performClick();
		Intent map = started(MapViewActivity.class);
		assertEquals("100901", ((StoreDetail) map.getSerializableExtra(key(R.string.product_detail_extra_ecoupon_detail))).getStoreId());
		assertEquals(1, map.getIntExtra(key(R.string.map_launch_mode), 0));
		d.findViewById(ecoupon_detail_store_phone_block).performClick();
		assertEquals("tel:0571-88101001", shadowOf(mApp).getNextStartedActivity().getData().toString());
		d.findViewById(ecoupon_detail_more_stores).performClick();
		assertEquals("2012", started(ECouponMoreStoreActivity.class).getStringExtra(key(R.string.query_more_store_extra_auctionid)));

		ViewGroup refund = d.findViewById(order_detail_refund_block);
		// Rows at index 2 to 4 of the refund block hold the terms.
		assertEquals(List.of("支持随时退款", "不支持过期退款", "购物卡售出后可随时退款，过期不退。"), List.of(refundRow(refund, 2), refundRow(refund, 3),
				refundRow(refund, 4)));
		d.findViewById(order_detail_refund_show).performClick();
		assertEquals("http://localhost:18080/h5/refund.html", started(BrowserActivity.class).getStringExtra(key(R.string.browser_init_url)));
		d.findViewById(order_detail_title_block).performClick();
		assertEquals("2012", started(ECouponDetailActivity.class).getStringExtra(key(R.string.query_store_ecoupon_extra_auctionid)));
	}

	@Test
	public void detailShowsAMultiUseCodeNoRefundLinkWithoutOneAndNoCodesForUsedOrInvalidOrders() {
		OrderDetailActivity multi = detail(2, 0);
		assertEquals("（可使用2次）", texts(multi.getWindow().getDecorView(), order_detail_available_item_hint).get(0));
		assertEquals(1, ((ViewGroup) multi.findViewById(order_detail_available_coupon_list)).getChildCount());
		assertFalse(multi.findViewById(order_detail_available_used_stub).isShown());
		assertTrue(multi.findViewById(order_detail_refund_block).isShown());
		assertFalse(multi.findViewById(order_detail_refund_show).isShown());
		// Without a refund link the block still shows, with 6 children.
		assertEquals(6, ((ViewGroup) multi.findViewById(order_detail_refund_block)).getChildCount());

		OrderDetailActivity used = detail(3, 0);
		// A used order keeps its use records but hides the code caption and list.
		assertEquals(List.of("我的订单", "使用记录：2"), texts(used.getWindow().getDecorView(), title, order_detail_available_used_coupon_title));
		assertFalse(used.findViewById(order_detail_available_caption_block).isShown());
		assertFalse(used.findViewById(order_detail_available_coupon_list).isShown());

		OrderDetailActivity invalid = detail(4, 0);
		assertFalse(invalid.findViewById(order_detail_available_block).isShown());
		// The title of an invalid order opens its snapshot, not the coupon detail.
		invalid.findViewById(order_detail_title_block).performClick();
		started(ECouponSnapshotActivity.class);
	}

	@Test
	public void aPaidOrderGetsACodeAUnitWhichTheDetailListsOverHttps() {
		// Code list, order list and order detail APIs all use https.
		for (String url : List.of(GlobalConfig.getQueryCodeListApiUrl(), GlobalConfig.getQueryOrderListApiUrl(), GlobalConfig.getQueryOrderDetailApiUrl())) {
			assertTrue(url.startsWith("https://"));
		}
		assertTrue(StubServer.payOrder("6000000001"));
		OrderDetailActivity d = detail(2, 0);
		assertEquals("双人火锅套餐", texts(d.getWindow().getDecorView(), order_detail_header_title).get(0));
		ViewGroup codes = d.findViewById(order_detail_available_coupon_list);
		assertEquals(2, codes.getChildCount());
		for (int i = 0; i < 2; i++) {
			// Each code matches three groups of four digits, each group followed by a space.
			assertTrue(texts(codes.getChildAt(i), order_detail_available_coupon_item_coupon).get(0).matches("(\\d{4} ){3}"));
		}
	}

	@Test
	public void resendSendsTheCodesLeftToThePhoneAgain() {
		OrderDetailActivity d = detail(2, 1);
		View hint = d.findViewById(order_detail_available_item_resend);
		assertFalse(hint.isShown());
		((ViewGroup) hint.getParent()).getChildAt(1).performClick();
		assertToast("已将2个券码发送到138****5678");
	}

	private void logIn(String user) {
		// Opens a session on StubServer for the user and stores its token with fixed id and code
		// fields.
		UserInfo.resetUserInfo(user, "1", "ecode", StubServer.openSession(user));
	}

	/** The list of status as the my page opens it. */
	private OrderListActivity open(int status) {
		// Same extras as the my page passes; setup() takes the activity through create, start and
		// resume until visible.
		Intent intent = new Intent(mApp, OrderListActivity.class).putExtra(key(R.string.my_order_list_extra_status), status)
				.putExtra(key(R.string.my_order_list_extra_title), "订单");
		return Robolectric.buildActivity(OrderListActivity.class, intent).setup().get();
	}

	/** The list of status, its first page shown. */
	private ListView list(int status) {
		ListView list = open(status).findViewById(my_order_list_view);
		assertTrue(AppRunner.idleUntil(() -> loaded(list), 10000));
		return list;
	}

	/** Some rows came, or all did, and the list shows them. */
	private static boolean loaded(ListView list) {
		// More than one item means rows came; one item with appending stopped means the status is
		// empty; no pending layout and some children mean they are drawn.
		return list.getAdapter() != null && (list.getCount() > 1 || !((OrderListAdapter) list.getAdapter()).isKeeponAppending())
				&& !list.isLayoutRequested() && list.getChildCount() > 0;
	}

	private static View row(ListView list, int position) {
		// Scrolls until the position is visible, then converts it to a child index: position 12
		// with first visible 5 is child 7.
		list.setSelection(position);
		assertTrue(AppRunner.idleUntil(() -> list.getFirstVisiblePosition() <= position && position <= list.getLastVisiblePosition(), 5000));
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	/** Taps the row and gives the intent of the detail it opens. */
	private Intent tap(ListView list, int position) {
		// The row's own view, its position and the position as id are what a real tap passes.
		list.performItemClick(row(list, position), position, position);
		return started(OrderDetailActivity.class);
	}

	private List<Boolean> flags(Intent detail) {
		return List.of(detail.getBooleanExtra(key(R.string.order_detail_extra_show_available), true),
				detail.getBooleanExtra(key(R.string.order_detail_extra_show_overdue), false));
	}

	/** The detail of the order in the row of the list of status, its parts loaded. */
	private OrderDetailActivity detail(int status, int position) {
		// The tapped row's intent builds the detail, which counts as loaded once its store block
		// shows.
		OrderDetailActivity d = Robolectric.buildActivity(OrderDetailActivity.class, tap(list(status), position)).setup().get();
		assertTrue(AppRunner.idleUntil(() -> d.findViewById(order_detail_store_info_block).isShown(), 10000));
		return d;
	}

	private IntentForResult askedLogin(Activity from) {
		assertTrue(AppRunner.idleUntil(() -> {
			IntentForResult next = shadowOf(from).peekNextStartedActivityForResult();
			// Plain starts, with a negative request code, are consumed while polling so that only
			// a start-for-result ends the wait.
			if (next != null && next.requestCode < 0) shadowOf(from).getNextStartedActivityForResult(); // a plain start
			return next != null && next.requestCode >= 0;
		}, 10000));
		IntentForResult login = shadowOf(from).getNextStartedActivityForResult();
		// The start-for-result must target LoginActivity with the login request code.
		assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
		assertEquals(GlobalConfig.getLoginRID(), login.requestCode);
		return login;
	}

	private Intent started(Class<? extends Activity> type) {
		// Waits for any started intent on the application, consumes it, then fails if its class
		// differs.
		assertTrue(AppRunner.idleUntil(() -> shadowOf(mApp).peekNextStartedActivity() != null, 10000));
		Intent intent = shadowOf(mApp).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return intent;
	}

	private static String refundRow(ViewGroup block, int index) {
		// The desc text of the block's child at index.
		return texts(block.getChildAt(index), order_detail_refund_desc).get(0);
	}

	private static List<String> texts(View in, int... ids) {
		List<String> texts = new ArrayList<>();
		// Reads the texts in the order of ids; every id must exist under the view.
		for (int id : ids) texts.add(((TextView) in.findViewById(id)).getText().toString());
		return texts;
	}

	private static void assertToast(String text) {
		// Polls up to 20000 ms for a latest toast whose toast_text shows text; the text is also
		// the failure message.
		assertTrue(text, AppRunner.idleUntil(() -> ShadowToast.getLatestToast() != null
				&& text.equals(((TextView) ShadowToast.getLatestToast().getView().findViewById(toast_text)).getText().toString()), 20000));
	}

	private String key(int id) {
		// Extra keys are string resources, so they follow whatever the app defines.
		return mApp.getString(id);
	}
}
