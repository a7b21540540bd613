/*
 * Drives the coupon detail and ratings screens end to end under Robolectric against the stub
 * server. Each UI test opens a coupon detail through a view link, taps its ratings entry, and
 * polls the main looper with AppRunner.idleUntil until the seller header and rating list fill in.
 * The ratings helper stores the intent that started the ratings page in mRatingsIntent, so a test
 * can hand the page's result back to the detail. The last test calls the service clients and
 * ApiResponseParser directly. The @After hook clears the login and ecode and starts the stub
 * server, so no test's session or stopped server reaches the next.
 */
package com.taobao.ecoupon.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.taobao.cli.util.SecurityInfo;
import com.taobao.cli.vo.ApiResponse;
import com.taobao.ecoupon.AppRunner;
import com.taobao.ecoupon.R;
import com.taobao.ecoupon.model.UserInfo;
import com.taobao.ecoupon.transaction.ApiResponseParser;
import com.taobao.mtop.api.impl.GetRatingServiceImpl;
import com.taobao.mtop.api.impl.GetSellerRateServiceImpl;
import com.taobao.mtop.api.impl.OrderServiceApiImpl;
import com.taobao.statistic.TBS;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.StubServer;

/** The ratings page, reached from a linked coupon's detail and its ratings entry, and the mtop client that it calls. */
@RunWith(RobolectricTestRunner.class)
public class RatingPageTest {
	/**
	 * Set by each ratings(detail) call to the intent the detail started; the buy test passes it
	 * back as the request in receiveResult.
	 */
	private Intent mRatingsIntent;

	@After
	public void logout() throws Exception {
		UserInfo.clearUserInfo();
		SecurityInfo.getSecurityInfo().setEcode(null);
		// Starts the stub server again, since the failed-seller test stops it, and an assertion
		// failing before its own restart would leave it down for later tests.
		StubServer.start();
	}

	@Test
	public void ratingsPageShowsTheSellerAndPagesThroughTheRatingsAndBuyGoesBackToTheDetailsBuy() throws Exception {
		// Coupon 2001 has 12 ratings on the stub, which arrive as a page of ten and then a page of
		// two.
		ECouponDetailActivity detail = detail("2001");
		ECouponRatingDetailActivity page = ratings(detail);
		assertEquals("券券详情", text(page, R.id.title));
		assertEquals("￥88.00", text(page, R.id.ecoupon_detail_bottom_price));
		assertTrue(AppRunner.idleUntil(() -> "蜀香火锅旗舰店".equals(text(page, R.id.product_detail_seller_nickname)), 10000));
		assertEquals("2009-06-18", text(page, R.id.product_detail_seller_starts));
		assertEquals("2", text(page, R.id.product_detail_seller_product_count));
		// Rank 3 of type 2: three stars.
		assertEquals(View.VISIBLE, page.findViewById(R.id.userstar3).getVisibility());
		// userstar4 being invisible pins the count at exactly three rather than at least three.
		assertEquals(View.INVISIBLE, page.findViewById(R.id.userstar4).getVisibility());
		assertEquals("4.8", text(page, R.id.product_detail_seller_merchandis_score));
		// Each delta is shown as the word for higher or level plus a percentage; a level score
		// shows dashes in place of the number.
		assertEquals("高12.35%", text(page, R.id.product_detail_seller_merchandise_delta));
		assertEquals("高8.20%", text(page, R.id.product_detail_seller_service_delta));
		assertEquals("持平----", text(page, R.id.product_detail_seller_consignment_delta));

		// The ratings load as the list is scrolled to its end, a page at a time.
		ListView list = page.findViewById(R.id.product_detail_rating_list);
		// Selecting the last row, the footer, is what makes the list fetch its next page; before
		// that the list holds no ratings.
		scrollToEnd(list);
		// Ten ratings means exactly the first page arrived.
		assertTrue(AppRunner.idleUntil(() -> ratings(list) == 10, 10000));
		// Position 0 is the header, so selecting 1 puts the first rating at the top and
		// getChildAt(0) is that row.
		list.setSelection(1);
		assertTrue(AppRunner.idleUntil(() -> list.getFirstVisiblePosition() == 1, 10000));
		View newest = list.getChildAt(0);
		assertEquals("西****", text(newest, R.id.product_detail_rating_usernick));
		assertEquals("2013-03-28", text(newest, R.id.product_detail_rating_feedback_date));
		assertEquals("锅底很香，毛肚新鲜，两个人吃得很饱。", text(newest, R.id.product_detail_rating_feedback));
		// Buyer credit 12: two stars of the third level.
		assertEquals(View.VISIBLE, newest.findViewById(R.id.userstar2).getVisibility());
		assertEquals(View.INVISIBLE, newest.findViewById(R.id.userstar3).getVisibility());
		// A second scroll to the end fetches page 2, bringing the total to 12, and no further page
		// exists.
		scrollToEnd(list);
		assertTrue(AppRunner.idleUntil(() -> ratings(list) == 12, 10000));

		// Buy ends the page with 110, and the detail buys: without a session it asks for the login first.
		page.findViewById(R.id.ecoupon_detail_buy_btn).performClick();
		// Buy finishes the ratings page instead of buying there; the detail then acts on the
		// result code.
		assertTrue(page.isFinishing());
		// Robolectric does not route the result between activities, so it is delivered to the
		// detail by hand with the saved request intent.
		shadowOf(detail).receiveResult(mRatingsIntent, shadowOf(page).getResultCode(), null);
		// With no session, which @After ensures, the detail's buy starts LoginActivity.
		assertEquals(LoginActivity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void noRatingsShowTheirPageAndAFailedSellerCallOffersARetry() throws Exception {
		// Coupon 2006's seller has no ratings, so the end-of-list load shows the no-rating hint
		// instead of rows.
		ECouponDetailActivity detail = detail("2006");
		ECouponRatingDetailActivity page = ratings(detail);
		assertTrue(AppRunner.idleUntil(() -> "黄龙湖畔酒店".equals(text(page, R.id.product_detail_seller_nickname)), 10000));
		assertEquals("1", text(page, R.id.product_detail_seller_product_count));
		scrollToEnd(page.findViewById(R.id.product_detail_rating_list));
		assertTrue(AppRunner.idleUntil(() -> page.findViewById(R.id.norating_error_hint) != null, 10000));

		// With the server down, both a direct service call and a newly opened ratings page fail.
		StubServer.stop();
		// A call that cannot reach the gateway gives null.
		assertNull(new GetSellerRateServiceImpl().getSellerRate("3004"));
		// A second ratings page opened from the same detail makes its seller call while the server
		// is down.
		ECouponRatingDetailActivity failed = ratings(detail);
		View error = failed.findViewById(R.id.frag_product_detail_seller_error);
		assertTrue(AppRunner.idleUntil(() -> error.getVisibility() == View.VISIBLE, 10000));
		// On failure the rating list is hidden entirely, not left empty, and the error view takes
		// its place.
		assertEquals(View.GONE, failed.findViewById(R.id.product_detail_rating_list).getVisibility());
		// The server must be up before the retry tap, or the retry would fail again.
		StubServer.start();
		failed.findViewById(R.id.network_error_page).performClick();
		assertTrue(AppRunner.idleUntil(() -> "黄龙湖畔酒店".equals(text(failed, R.id.product_detail_seller_nickname)), 10000));
		assertEquals(View.GONE, error.getVisibility());
	}

	@Test
	public void ratingsPageIsEnteredOnceAndItsRebuiltViewLoadsTheSellerAgainUnderOneHeader() throws Exception {
		ECouponDetailActivity detail = detail("2001");
		// Marks the trace log's current end so only lines written afterwards are counted.
		String last = ECouponDetailTest.lastTraceLine();
		ECouponRatingDetailActivity page = ratings(detail);
		// Exactly one enter event is logged for opening the page.
		assertEquals(1, ECouponDetailTest.traced(last, "||Page_商品描述||" + TBS.Page.EVENT_ENTER + "||"));
		assertTrue(AppRunner.idleUntil(() -> "蜀香火锅旗舰店".equals(text(page, R.id.product_detail_seller_nickname)), 10000));
		// Detached and attached again, the kept fragment rebuilds its view and loads anew.
		FragmentManager fragments = page.getSupportFragmentManager();
		Fragment rates = fragments.findFragmentByTag("PRODUCT_DETAIL_RATING_FRAGMENT");
		// Running the pending transactions after each commit applies the detach before the attach,
		// so the view is really destroyed and rebuilt instead of the two cancelling out.
		fragments.beginTransaction().detach(rates).commit();
		fragments.executePendingTransactions();
		fragments.beginTransaction().attach(rates).commit();
		fragments.executePendingTransactions();
		View progress = page.findViewById(R.id.frag_product_detail_seller_progress);
		// The progress view going away means the reload finished.
		assertTrue(AppRunner.idleUntil(() -> progress.getVisibility() == View.GONE, 10000));
		ListView list = page.findViewById(R.id.product_detail_rating_list);
		assertEquals(View.VISIBLE, list.getVisibility());
		// The rebuilt list carries a single header, not one added per view creation.
		assertEquals(1, list.getHeaderViewsCount());
	}

	@Test
	public void theClientSendsTheAnnotatedCallAndTheLoginSessionAndTheParserReadsRet() throws Exception {
		// The placeholder host of @URL goes to the gateway; api, v and the @Param keys pick page 2 of 2001's ratings.
		ApiResponse rates = new GetRatingServiceImpl().getRatings("2001", "2", "10");
		assertEquals("mtop.wdetail.getItemRates", rates.getApi());
		assertEquals("1.0", rates.getV());
		// findErrCode looks for the given code in the response's ret; SUCCESS:: marks a call that
		// went through.
		assertTrue(ApiResponseParser.findErrCode(rates, "SUCCESS::"));
		// The data is turned to a string and parsed again so its fields can be read as JSON.
		JSONObject data = new JSONObject(rates.getData().toString());
		assertEquals(2, data.getInt("totalPage"));
		// Index 1 is the second rating on page 2.
		assertEquals("2013-03-05", data.getJSONArray("rateList").getJSONObject(1).getString("feedbackDate"));

		// Seller 9999 gives a business error, not a session one, so needRelogin is false and
		// getErrorString returns the server's message.
		ApiResponse unknownSeller = new GetSellerRateServiceImpl().getSellerRate("9999");
		assertFalse(ApiResponseParser.needRelogin(unknownSeller));
		assertEquals("店铺不存在", ApiResponseParser.getErrorString(unknownSeller));
		// A null response, which an unreachable gateway gives, maps to the network error message.
		assertEquals("网络不给力，请稍侯重试", ApiResponseParser.getErrorString(null));

		// A loginAuth call sends the session; the gateway refuses a sid that it does not know.
		UserInfo.resetUserInfo("buyer", "1", "ecode", "stale-sid");
		SecurityInfo.getSecurityInfo().setEcode("ecode");
		// The pay-url call is marked loginAuth, so it carries the stale sid to the gateway.
		ApiResponse stale = new OrderServiceApiImpl().getPayUrl(UserInfo.getSid(), "1", "0");
		assertTrue(ApiResponseParser.needRelogin(stale));
		assertTrue(ApiResponseParser.findErrCode(stale, "ERR_SID"));
		assertEquals("登录已过期，请重新登录", ApiResponseParser.getErrorString(stale));
		// A call without loginAuth sends no session.
		assertTrue(ApiResponseParser.findErrCode(new GetSellerRateServiceImpl().getSellerRate("3001"), "SUCCESS::"));
		// openSession registers a sid that the stub accepts, so the same pay-url call now passes
		// the session check.
		UserInfo.resetUserInfo("buyer", "1", "ecode", StubServer.openSession("buyer"));
		assertFalse(ApiResponseParser.needRelogin(new OrderServiceApiImpl().getPayUrl(UserInfo.getSid(), "1", "0")));
	}

	/** A link to coupon auctionId, opened as from a web page: the coupon's detail once it has loaded. */
	private static ECouponDetailActivity detail(String auctionId) {
		Context app = RuntimeEnvironment.getApplication();
		// The link goes to ActionViewReceiver, which opens the screen for the URI's host and id;
		// AppRunner.next launches what it started, and ECouponDetailTest.loaded waits for the
		// detail's data.
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("taobaolife://item?id=" + auctionId))
				.setClassName(app, ActionViewReceiver.class.getName());
		return ECouponDetailTest.loaded((ECouponDetailActivity) AppRunner.next(Robolectric.buildActivity(ActionViewReceiver.class, link).setup().get()));
	}

	/** The detail's ratings entry: the ratings page that it opens. */
	private ECouponRatingDetailActivity ratings(ECouponDetailActivity detail) {
		ECouponDetailTest.find(detail, R.id.ecoupon_detail_remark_more).performClick();
		// peek leaves the intent queued, so AppRunner.next can still take and launch it.
		mRatingsIntent = shadowOf(detail).peekNextStartedActivity();
		return (ECouponRatingDetailActivity) AppRunner.next(detail);
	}

	private static void scrollToEnd(ListView list) {
		// The last position is the footer row; selecting it scrolls it into view, which triggers
		// the next load.
		list.setSelection(list.getCount() - 1);
	}

	/** The ratings loaded into the list, without its header and footer. */
	private static int ratings(ListView list) {
		// The wrapped adapter counts one row beyond the ratings, hence minus 1; e.g. 11 wrapped
		// rows give 10 ratings. With no adapter set yet the count is 0.
		return list.getAdapter() == null ? 0 : ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount() - 1;
	}

	private static String text(Activity activity, int id) {
		return text(activity.getWindow().getDecorView(), id);
	}

	private static String text(View root, int id) {
		TextView view = root.findViewById(id);
		// Null when the view is absent, so a wait on a layout not yet inflated gives false instead
		// of throwing.
		return view == null ? null : view.getText().toString();
	}
}
