/*
 * Robolectric tests of the purchase flow, run against StubServer over real HTTP. Before each test,
 * logIn starts the server, empties the tester's order list and stores a fresh session in UserInfo,
 * so index 0 of that list is the test's first order. Pages are built from intents by open, and the
 * helpers wait on the main looper through AppRunner.idleUntil. confirm and click wait until the
 * quote's progress view is hidden, and started pops the next activity the application was asked to
 * start. Orders are then checked directly as maps in StubServer.orders("tester").
 */
package com.taobao.ecoupon.activity;

import static com.taobao.ecoupon.R.id.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.drawable.BitmapDrawable;
import android.os.DeadObjectException;
import android.os.RemoteException;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.alipay.android.app.IAliPay;
import com.alipay.android.app.IRemoteServiceCallback;
import com.taobao.ecoupon.AppRunner;
import com.taobao.ecoupon.GlobalConfig;
import com.taobao.ecoupon.R;
import com.taobao.ecoupon.adapter.SkuGridViewAdapter;
import com.taobao.ecoupon.model.UserInfo;
import com.taobao.wireless.update.DataStoreUtil;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.server.StubServer;

/** Buying a coupon: its SKU, the confirm page's quotes, the order, the cashier page and the pay-status check. */
@RunWith(RobolectricTestRunner.class)
public class BuyTest {
	/**
	 * Eleven digits: the confirm page accepts this mobile, while a ten-digit one is refused with a
	 * toast.
	 */
	private static final String PHONE = "13900001111";
	/**
	 * Robolectric's application: it resolves the extra keys, and its shadow records started
	 * activities, bound services and popups.
	 */
	private final Application mApp = RuntimeEnvironment.getApplication();

	/**
	 * Order matters: the server must run before openSession, and clearing the orders keeps list
	 * indexes per test.
	 */
	@Before
	public void logIn() throws Exception {
		StubServer.start();
		StubServer.orders("tester").clear();
		UserInfo.resetUserInfo("tester", "10001", "ecode", StubServer.openSession("tester"));
	}

	@After
	public void logOut() {
		UserInfo.clearUserInfo();
	}

	/**
	 * Only one value per property group can be chosen, so a second tap in a group replaces the
	 * first.
	 */
	@Test
	public void skuPageChoosesOneValueAGroupAndConfirmsItsPriceAndStock() {
		Activity sku = open(new Intent(mApp, SkuSelectActivity.class).putExtra(key(R.string.sku_selection_extra_auctionid), "2014")
				.putExtra(key(R.string.sku_selection_extra_itemtype), 0));
		// The title appears only once the SKU data has loaded.
		assertTrue(AppRunner.idleUntil(() -> sku.findViewById(sku_product_title) != null, 10000));
		assertEquals("烫染套餐", text(sku, sku_product_title));
		choose(sku, "烫发");
		choose(sku, "长发");
		// 烫发 with 长发 resolves to a SKU priced ￥228.00, and the confirm intent carries that price,
		// limit 5 and SKU id 502.
		assertEquals("￥228.00", text(sku, sku_product_price));
		assertTrue(text(sku, sku_product_properties).contains("长发;"));
		sku.findViewById(sku_next_btn).performClick();
		Intent confirm = started(ConfirmOrderActivity.class);
		assertEquals("烫染套餐", confirm.getStringExtra(key(R.string.confirm_order_extra_product_title)));
		assertEquals(228.0, confirm.getDoubleExtra(key(R.string.confirm_order_extra_price), 0), 0);
		assertEquals(5, confirm.getIntExtra(key(R.string.confirm_order_extra_limit), 0));
		assertEquals("502", confirm.getStringExtra(key(R.string.confirm_order_extra_skuid)));

		// 染发 replaces 烫发 while 长发 stays chosen, which gives a combination that cannot be bought.
		// Switching to 短发 gives a priced one (￥168.00) that is sold out.
		choose(sku, "染发");
		sku.findViewById(sku_next_btn).performClick();
		assertToast("您选择的产品组合不可购买，请重新选择");
		choose(sku, "短发");
		assertEquals("￥168.00", text(sku, sku_product_price));
		sku.findViewById(sku_next_btn).performClick();
		assertToast("您选择的产品组合已经卖完了，请重新选择");
	}

	/**
	 * The last used phone, set before the page opens, is shown masked as the hint rather than
	 * filled in.
	 */
	@Test
	public void confirmPageQuotesEachAmountWithinTheLimitAndWantsAnElevenDigitPhone() {
		new DataStoreUtil(mApp).setLastUsePhone("13812345678");
		// Price 95 and limit 5, with the amount starting at 1, so the total is ￥95.00.
		Activity c = confirm("2012", 95, 5, 0);
		assertEquals("券2012", text(c, confirm_order_product_title));
		assertEquals("￥95.00", text(c, confirm_order_product_total_price));
		assertEquals("138****5678", ((TextView) c.findViewById(confirm_order_mobile)).getHint().toString());
		// Going below 1 is refused with a toast, and the amount stays 1.
		click(c, confirm_order_product_minus_amount);
		assertToast("亲，购买数量不能小于1件哦");
		// Four taps take 1 to 5, and the total becomes 5 × 95 = ￥475.00.
		for (int i = 0; i < 4; i++) click(c, confirm_order_product_plus_amount);
		assertEquals("5", text(c, confirm_order_product_amount));
		assertEquals("￥475.00", text(c, confirm_order_product_total_price));
		// A sixth unit would exceed the limit of 5, so the amount stays 5.
		click(c, confirm_order_product_plus_amount);
		assertToast("亲，购买数量超出限制");
		assertEquals("5", text(c, confirm_order_product_amount));

		((TextView) c.findViewById(confirm_order_mobile)).setText("1390000111");
		// The ten-digit number fails the phone check, so no order reaches the server.
		click(c, confirm_order_go_alipay);
		assertToast("请输入正确的手机号码");
		assertTrue(StubServer.orders("tester").isEmpty());
	}

	@Test
	public void quoteCountsEarlierOrdersAgainstTheLimitAndBringsPromotionsPointsAndACheckCode() {
		// An earlier order of 4 units for the same auction counts against the limit of 5, so going
		// from 1 to 2 is refused.
		StubServer.orders("tester").add(new HashMap<>(Map.of("auctionId", "2012", "buyamount", 4, "status", 2)));
		Activity limited = confirm("2012", 95, 5, 0);
		click(limited, confirm_order_product_plus_amount);
		assertToast("每人限购5份，您已购买4份");

		// The member price for up to 2, then 满100减10; the 5 yuan the points could pay are paid in money.
		Activity prom = confirm("2019", 45, 0, 2);
		// Item type 2 with price 45: the first quote is ￥39.00 and carries only the member-price
		// label.
		assertEquals("￥39.00", text(prom, confirm_order_product_total_price));
		assertEquals(List.of("会员专享价"), labels(prom));
		click(prom, confirm_order_product_plus_amount);
		click(prom, confirm_order_product_plus_amount);
		// Two more units (3 in all) make the quote add the 满100减10 label.
		assertEquals("￥113.00", text(prom, confirm_order_product_total_price));
		assertEquals(List.of("会员专享价", "满100减10"), labels(prom));
		// The spike block stays hidden for 2019 but shows for 2005, whose check-code image must
		// load as a bitmap.
		assertEquals(View.GONE, prom.findViewById(spike_buy_layout).getVisibility());

		Activity spike = confirm("2005", 80, 0, 0);
		assertEquals(View.VISIBLE, spike.findViewById(spike_buy_layout).getVisibility());
		ImageView code = spike.findViewById(spike_check_code);
		assertTrue(AppRunner.idleUntil(() -> code.getDrawable() instanceof BitmapDrawable, 10000));
		((TextView) spike.findViewById(confirm_order_mobile)).setText(PHONE);
		// The friend-pay button also requires the check code.
		click(spike, confirm_order_go_friendpay);
		assertToast("请输入秒杀验证码");
		((TextView) spike.findViewById(spike_answer)).setText("x");
		click(spike, confirm_order_go_alipay);
		assertToast("验证码错误，请重新输入");
		((TextView) spike.findViewById(spike_answer)).setText(StubServer.checkCode("tester|2005"));
		click(spike, confirm_order_go_alipay);
		// With the code the server issues for "tester|2005", the order goes through. It sits at
		// index 1 because index 0 holds the order added at the start of this test.
		started(PayActivity.class);
		assertEquals(80.0, StubServer.orders("tester").get(1).get("actualPaidFee"));
	}

	/**
	 * Item type 1 with price 90 and limit 3: one tap gives 2 units, so the total is ￥180.00.
	 */
	@Test
	public void aGroupBuyOrderIsPaidOnTheCashierPageAndTheMyPageChecksIt() throws Exception {
		Activity c = confirm("2016", 90, 3, 1);
		click(c, confirm_order_product_plus_amount);
		assertEquals("￥180.00", text(c, confirm_order_product_total_price));
		((TextView) c.findViewById(confirm_order_mobile)).setText(PHONE);
		click(c, confirm_order_go_alipay);
		Intent pay = started(PayActivity.class);
		Map<String, Object> order = StubServer.orders("tester").get(0);
		assertEquals(pay.getStringExtra(key(R.string.check_order_status_order_id)), order.get("bizOrderId"));
		// The order is stored with status 1, which the pay-status check later shows as unpaid.
		// helpPay is false because the pay button, not the friend-pay button, was used.
		assertEquals(List.of("2016", 2, 180.0, PHONE, 1, false), List.of(order.get("auctionId"), order.get("buyamount"),
				order.get("actualPaidFee"), order.get("mobile"), order.get("status"), order.get("helpPay")));

		Activity page = open(pay);
		WebView web = page.findViewById(pay_webview);
		// The WebView only records the URL, so the cashier HTML is fetched from the stub server
		// directly.
		String cashier = get(shadowOf(web).getLastLoadedUrl());
		assertTrue(cashier, cashier.contains("应付：￥180.00"));
		// The page's first link is the one the client is handed. It is made absolute against the
		// stub server's host before shouldOverrideUrlLoading, which finishes the page and starts
		// the my page.
		Matcher done = Pattern.compile("href=\"([^\"]+)\"").matcher(cashier);
		assertTrue(done.find());
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://localhost:18080" + done.group(1));
		assertTrue(page.isFinishing());
		// Nothing paid the order, so the check reports it unpaid and its status stays 1.
		Dialog check = checkOf(started(PersonActivity.class), (String) order.get("bizOrderId"));
		assertUnpaid(check);
		assertEquals(1, order.get("status"));
	}

	@Test
	public void aFriendPaysTheSameOrderThroughTheCashierPage() throws Exception {
		Activity c = confirm("2012", 95, 5, 0);
		((TextView) c.findViewById(confirm_order_mobile)).setText(PHONE);
		// The friend-pay button stores helpPay true, and the cashier page says a friend pays.
		click(c, confirm_order_go_friendpay);
		Intent pay = started(PayActivity.class);
		assertEquals(true, StubServer.orders("tester").get(0).get("helpPay"));
		Activity page = open(pay);
		assertTrue(get(shadowOf((WebView) page.findViewById(pay_webview)).getLastLoadedUrl()).contains("由朋友代付"));
		// Going back from the cashier starts the my page with the status check flag and this
		// order's id.
		page.onBackPressed();
		Intent person = started(PersonActivity.class);
		assertTrue(person.getBooleanExtra(key(R.string.check_order_status), false));
		assertEquals(StubServer.orders("tester").get(0).get("bizOrderId"), person.getStringExtra(key(R.string.check_order_status_order_id)));
	}

	@Test
	public void theAlipayClientPaysEachOrderOnABindingOfItsOwnAndOneThatCannotBindLeavesItToTheCashierPage() {
		// Registering the client's package makes the app see the client as installed.
		PackageInfo alipay = new PackageInfo();
		alipay.packageName = "com.alipay.android.app";
		shadowOf(mApp.getPackageManager()).installPackage(alipay);
		// The client's service, dead once unbound, as a binder to another process is.
		IAliPay.Stub service = new IAliPay.Stub() {
			public String Pay(String tradeNo, String externToken, String partnerId) throws RemoteException {
				// No live connection in the shadow means the binding was released, and the call
				// then fails the way a dead binder does.
				if (shadowOf(mApp).getBoundServiceConnections().isEmpty()) throw new DeadObjectException();
				return "resultStatus={9000}";
			}
			public void registerCallback(IRemoteServiceCallback callback) {}
			public void unregisterCallback(IRemoteServiceCallback callback) {}
		};
		// Routes the bind intent for the service action in the client's package to the stub above.
		shadowOf(mApp).setComponentNameAndServiceForBindServiceForIntent(new Intent(IAliPay.class.getName()).setPackage(alipay.packageName),
				new ComponentName(alipay.packageName, "AliPayService"), service);
		// The first two orders are paid through the client and lead to the my page, which shows
		// that each order binds again. Before the third, binding is declared impossible, so that
		// order falls back to the cashier page.
		for (Class<? extends Activity> next : List.of(PersonActivity.class, PersonActivity.class, PayActivity.class)) {
			if (next == PayActivity.class) shadowOf(mApp).declareActionUnbindable(IAliPay.class.getName());
			Activity c = confirm("2012", 95, 5, 0);
			((TextView) c.findViewById(confirm_order_mobile)).setText(PHONE);
			click(c, confirm_order_go_alipay);
			started(next);
		}
	}

	@Test
	public void payStatusCheckShowsUnpaidThenPaidWithAmountPhoneAndValidity() {
		// startDate is epoch milliseconds, which the dialog is asserted to show in the year 2099.
		Map<String, Object> order = new HashMap<>(Map.of("bizOrderId", "9000000001", "actualPaidFee", 95.0, "mobile", PHONE,
				"buyamount", 1, "status", 1, "startDate", 4087000000000L));
		StubServer.orders("tester").add(order);
		// A null intent makes checkOf build the my page's intent itself.
		Dialog check = checkOf(null, "9000000001");
		assertUnpaid(check);
		// Once the server marks the order paid, retry queries again and shows the paid block. Its
		// total has one decimal (￥95.0), unlike the confirm page's two.
		assertTrue(StubServer.payOrder("9000000001"));
		check.findViewById(order_pay_status_check_retry).performClick();
		assertTrue(AppRunner.idleUntil(() -> check.findViewById(order_pay_status_validate).isShown(), 10000));
		assertEquals("￥95.0", text(check, order_pay_status_total));
		assertEquals("1份", text(check, order_pay_status_amount));
		assertEquals(PHONE, text(check, order_pay_status_mobile));
		assertTrue(text(check, order_pay_status_available_time).startsWith("生效时间：2099"));
		assertEquals("券码将在生效时发送到您的手机", text(check, order_status_available_time_note));
		check.findViewById(order_pay_status_close).performClick();
		assertFalse(check.isShowing());
		// An id the server does not hold gets the same unpaid view.
		assertUnpaid(checkOf(null, "unknown"));
	}

	@Test
	public void anExpiredSessionSendsToLoginAndTheQuoteOrTheFriendsOrderGoesOn() {
		// The stale session makes the first quote get refused: the list price ￥45.00 stays and
		// login is requested.
		UserInfo.resetUserInfo("tester", "10001", "ecode", "expired");
		Activity c = confirm("2019", 45, 0, 2);
		assertEquals("￥45.00", text(c, confirm_order_product_total_price));
		logInAgain(c);
		// After login the page quotes again, which gives the member price ￥39.00.
		quoted(c);
		assertEquals("￥39.00", text(c, confirm_order_product_total_price));
		((TextView) c.findViewById(confirm_order_mobile)).setText(PHONE);
		// Expiring the session again refuses the friend-pay order. After the new login it is
		// placed as asked: helpPay true and 39.0 paid.
		UserInfo.resetUserInfo("tester", "10001", "ecode", "expired");
		click(c, confirm_order_go_friendpay);
		logInAgain(c);
		started(PayActivity.class);
		assertEquals(List.of(true, 39.0), List.of(StubServer.orders("tester").get(0).get("helpPay"), StubServer.orders("tester").get(0).get("actualPaidFee")));
	}

	/** The confirm page as the detail starts it, its first quote answered. */
	private Activity confirm(String auctionId, double price, int limit, int itemType) {
		// The title extra is "券" plus the auction id, which the tests read back from the page.
		Activity c = open(new Intent(mApp, ConfirmOrderActivity.class).putExtra(key(R.string.confirm_order_extra_auctionid), auctionId)
				.putExtra(key(R.string.confirm_order_extra_product_title), "券" + auctionId)
				.putExtra(key(R.string.confirm_order_extra_price), price).putExtra(key(R.string.confirm_order_extra_limit), limit)
				.putExtra(key(R.string.confirm_order_extra_itemtype), itemType));
		// Returns only after the first quote has finished.
		quoted(c);
		return c;
	}

	private Activity open(Intent intent) {
		try {
			// The target class comes from the intent's component. setup runs create, start and
			// resume and makes the activity visible.
			return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
					.setup().get();
		} catch (ClassNotFoundException e) {
			// An unknown class name fails the test rather than surfacing a checked exception.
			throw new AssertionError(e);
		}
	}

	/** The my page opened with the order to check (by intent, else as PayECoupon.gotoMain starts it), and its check dialog. */
	private Dialog checkOf(Intent intent, String orderId) {
		// Without a given intent, the check flag and the SINGLE_TOP and CLEAR_TOP flags are set
		// here.
		Intent person = intent != null ? intent : new Intent(mApp, PersonActivity.class).putExtra(key(R.string.check_order_status), true)
				.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// The order id is put on a given intent too, replacing any id it carried.
		person.putExtra(key(R.string.check_order_status_order_id), orderId);
		open(person);
		// The check dialog is taken to be the last dialog shown, since the page opens it while
		// being set up.
		return ShadowDialog.getLatestDialog();
	}

	private void assertUnpaid(Dialog check) {
		// The retry button shows only once the query has answered unpaid.
		assertTrue(AppRunner.idleUntil(() -> check.findViewById(order_pay_status_check_retry).isShown(), 10000));
		assertEquals(mApp.getString(R.string.confirm_order_pay_check_order_status_retry), text(check, order_status_check_result));
		assertFalse(check.findViewById(order_pay_status_validate).isShown());
	}

	/** Answers the login that a refused call asked for, as LoginActivity does after a success. */
	private void logInAgain(Activity from) {
		// Consumes the application-level record of the login start. The activity's own for-result
		// record is read next.
		started(LoginActivity.class);
		IntentForResult login = shadowOf(from).getNextStartedActivityForResult();
		// The page must have asked with the app's login request code, or its result handler would
		// not act on the answer.
		assertEquals(GlobalConfig.getLoginRID(), login.requestCode);
		UserInfo.resetUserInfo("tester", "10001", "ecode", StubServer.openSession("tester"));
		// A fresh session is stored before result 1 is delivered, so the retried call succeeds.
		shadowOf(from).receiveResult(login.intent, 1, null);
	}

	/** Clicks and waits for the quote the click may have asked for. */
	private static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		// Waits in case the click started a new quote.
		quoted(a);
	}

	private static void quoted(Activity c) {
		// The quote is considered done once the progress view stops being visible, with a limit of
		// 20 seconds.
		assertTrue(AppRunner.idleUntil(() -> c.findViewById(query_trade_progress).getVisibility() != View.VISIBLE, 20000));
	}

	/** Taps the value of text in its property group. */
	private static void choose(Activity sku, String text) {
		// Groups are scanned in order and the first value whose text matches is tapped, so value
		// texts must not repeat across groups.
		ViewGroup block = sku.findViewById(sku_select_main_block);
		for (int g = 0; g < block.getChildCount(); g++) {
			GridView grid = block.getChildAt(g).findViewById(sku_property);
			SkuGridViewAdapter adapter = (SkuGridViewAdapter) grid.getAdapter();
			for (int i = 0; i < adapter.getCount(); i++) {
				if (adapter.getPropertyInfoItem(i).getValueText().equals(text)) {
					grid.performItemClick(grid.getChildAt(i), i, i);
					return;
				}
			}
		}
		throw new AssertionError("no value " + text);
	}

	private static List<String> labels(Activity c) {
		ViewGroup list = c.findViewById(ump_info_list);
		List<String> labels = new ArrayList<>();
		// Each child of the promotion list is read as one label, in display order.
		for (int i = 0; i < list.getChildCount(); i++) labels.add(((TextView) list.getChildAt(i)).getText().toString());
		return labels;
	}

	private Intent started(Class<? extends Activity> type) {
		// Waits up to 20 seconds for any start request, then pops it, so each call checks the next
		// started activity in order.
		assertTrue(AppRunner.idleUntil(() -> shadowOf(mApp).peekNextStartedActivity() != null, 20000));
		Intent intent = shadowOf(mApp).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return intent;
	}

	private static String get(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			// Decoded as UTF-8 because the cashier page holds Chinese text.
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	private static void assertToast(String text) {
		// Compares the text in the toast's custom view (toast_text) and keeps polling, since an
		// older toast may still be the latest.
		assertTrue(text, AppRunner.idleUntil(() -> ShadowToast.getLatestToast() != null
				&& text.equals(((TextView) ShadowToast.getLatestToast().getView().findViewById(toast_text)).getText().toString()), 20000));
	}

	private String key(int id) {
		// Intent extra keys are string resources, so the test resolves them the same way the pages
		// do.
		return mApp.getString(id);
	}

	private static String text(Object in, int id) {
		// Anything other than a Dialog is cast to Activity.
		View v = in instanceof Dialog ? ((Dialog) in).findViewById(id) : ((Activity) in).findViewById(id);
		return ((TextView) v).getText().toString();
	}
}
