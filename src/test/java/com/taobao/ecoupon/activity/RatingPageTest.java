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
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.taobao.cli.util.SecurityInfo;
import com.taobao.cli.vo.ApiResponse;
import com.taobao.ecoupon.AppRunner;
import com.taobao.ecoupon.R;
import com.taobao.ecoupon.model.ECouponDetail;
import com.taobao.ecoupon.model.UserInfo;
import com.taobao.ecoupon.transaction.ApiResponseParser;
import com.taobao.mtop.api.impl.GetRatingServiceImpl;
import com.taobao.mtop.api.impl.GetSellerRateServiceImpl;
import com.taobao.mtop.api.impl.OrderServiceApiImpl;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.StubServer;

/** The ratings page, reached from a coupon detail's remarks "more", and the mtop client that it calls. */
@RunWith(RobolectricTestRunner.class)
public class RatingPageTest {

	@After
	public void logout() throws Exception {
		UserInfo.clearUserInfo();
		SecurityInfo.getSecurityInfo().setEcode(null);
		StubServer.start();
	}

	@Test
	public void ratingsPageShowsTheSellerAndPagesThroughTheRatingsAndBuyReturns110() throws Exception {
		ECouponRatingDetailActivity page = open("2001");
		assertEquals("券券详情", text(page, R.id.title));
		assertEquals("￥88.00", text(page, R.id.ecoupon_detail_bottom_price));
		assertTrue(AppRunner.idleUntil(() -> "蜀香火锅旗舰店".equals(text(page, R.id.product_detail_seller_nickname)), 10000));
		assertEquals("2009-06-18", text(page, R.id.product_detail_seller_starts));
		assertEquals("2", text(page, R.id.product_detail_seller_product_count));
		// Rank 3 of type 2: three stars.
		assertEquals(View.VISIBLE, page.findViewById(R.id.userstar3).getVisibility());
		assertEquals(View.INVISIBLE, page.findViewById(R.id.userstar4).getVisibility());
		assertEquals("4.8", text(page, R.id.product_detail_seller_merchandis_score));
		assertEquals("高12.35%", text(page, R.id.product_detail_seller_merchandise_delta));
		assertEquals("高8.20%", text(page, R.id.product_detail_seller_service_delta));
		assertEquals("持平----", text(page, R.id.product_detail_seller_consignment_delta));

		// The ratings load as the list is scrolled to its end, a page at a time.
		ListView list = page.findViewById(R.id.product_detail_rating_list);
		scrollToEnd(list);
		assertTrue(AppRunner.idleUntil(() -> ratings(list) == 10, 10000));
		list.setSelection(1);
		assertTrue(AppRunner.idleUntil(() -> list.getFirstVisiblePosition() == 1, 10000));
		View newest = list.getChildAt(0);
		assertEquals("西****", text(newest, R.id.product_detail_rating_usernick));
		assertEquals("2013-03-28", text(newest, R.id.product_detail_rating_feedback_date));
		assertEquals("锅底很香，毛肚新鲜，两个人吃得很饱。", text(newest, R.id.product_detail_rating_feedback));
		// Buyer credit 12: two stars of the third level.
		assertEquals(View.VISIBLE, newest.findViewById(R.id.userstar2).getVisibility());
		assertEquals(View.INVISIBLE, newest.findViewById(R.id.userstar3).getVisibility());
		scrollToEnd(list);
		assertTrue(AppRunner.idleUntil(() -> ratings(list) == 12, 10000));

		page.findViewById(R.id.ecoupon_detail_buy_btn).performClick();
		assertEquals(ECouponRatingDetailActivity.RESULT_CODE_BUY, shadowOf(page).getResultCode());
		assertTrue(page.isFinishing());
	}

	@Test
	public void noRatingsShowTheirPageAndAFailedSellerCallOffersARetry() throws Exception {
		ECouponRatingDetailActivity page = open("2002");
		assertTrue(AppRunner.idleUntil(() -> "2".equals(text(page, R.id.product_detail_seller_product_count)), 10000));
		scrollToEnd(page.findViewById(R.id.product_detail_rating_list));
		assertTrue(AppRunner.idleUntil(() -> page.findViewById(R.id.norating_error_hint) != null, 10000));

		StubServer.stop();
		// A call that cannot reach the gateway gives null.
		assertNull(new GetSellerRateServiceImpl().getSellerRate("3001"));
		ECouponRatingDetailActivity failed = open("2001");
		View error = failed.findViewById(R.id.frag_product_detail_seller_error);
		assertTrue(AppRunner.idleUntil(() -> error.getVisibility() == View.VISIBLE, 10000));
		assertEquals(View.GONE, failed.findViewById(R.id.product_detail_rating_list).getVisibility());
		StubServer.start();
		failed.findViewById(R.id.network_error_page).performClick();
		assertTrue(AppRunner.idleUntil(() -> "蜀香火锅旗舰店".equals(text(failed, R.id.product_detail_seller_nickname)), 10000));
		assertEquals(View.GONE, error.getVisibility());
	}

	@Test
	public void theClientSendsTheAnnotatedCallAndTheLoginSessionAndTheParserReadsRet() throws Exception {
		// The placeholder host of @URL goes to the gateway; api, v and the @Param keys pick page 2 of 2001's ratings.
		ApiResponse rates = new GetRatingServiceImpl().getRatings("2001", "2", "10");
		assertEquals("mtop.wdetail.getItemRates", rates.getApi());
		assertEquals("1.0", rates.getV());
		assertTrue(ApiResponseParser.findErrCode(rates, "SUCCESS::"));
		JSONObject data = new JSONObject(rates.getData().toString());
		assertEquals(2, data.getInt("totalPage"));
		assertEquals("2013-03-05", data.getJSONArray("rateList").getJSONObject(1).getString("feedbackDate"));

		ApiResponse unknownSeller = new GetSellerRateServiceImpl().getSellerRate("9999");
		assertFalse(ApiResponseParser.needRelogin(unknownSeller));
		assertEquals("店铺不存在", ApiResponseParser.getErrorString(unknownSeller));
		assertEquals("网络不给力，请稍侯重试", ApiResponseParser.getErrorString(null));

		// A loginAuth call sends the session; the gateway refuses a sid that it does not know.
		UserInfo.resetUserInfo("buyer", "1", "ecode", "stale-sid");
		SecurityInfo.getSecurityInfo().setEcode("ecode");
		ApiResponse stale = new OrderServiceApiImpl().getPayUrl(UserInfo.getSid(), "1", "0");
		assertTrue(ApiResponseParser.needRelogin(stale));
		assertTrue(ApiResponseParser.findErrCode(stale, "ERR_SID"));
		assertEquals("登录已过期，请重新登录", ApiResponseParser.getErrorString(stale));
		// A call without loginAuth sends no session.
		assertTrue(ApiResponseParser.findErrCode(new GetSellerRateServiceImpl().getSellerRate("3001"), "SUCCESS::"));
		UserInfo.resetUserInfo("buyer", "1", "ecode", StubServer.openSession("buyer"));
		assertFalse(ApiResponseParser.needRelogin(new OrderServiceApiImpl().getPayUrl(UserInfo.getSid(), "1", "0")));
	}

	/** Opens the ratings page with the intent that the detail's remarks "more" builds. */
	private static ECouponRatingDetailActivity open(String auctionId) throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		ECouponDetail detail = ECouponDetail.createFromJson(new JSONObject().put("auctionId", auctionId)
				.put("sellerId", "3001").put("sellerNick", "蜀香火锅旗舰店").put("price", "88").put("faceValue", "158"));
		Intent intent = new Intent(app, ECouponRatingDetailActivity.class)
				.putExtra(app.getString(R.string.product_detail_extra_ecoupon_detail), detail)
				.putExtra(app.getString(R.string.confirm_order_extra_price), detail.getPrice())
				.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		return Robolectric.buildActivity(ECouponRatingDetailActivity.class, intent).setup().get();
	}

	private static void scrollToEnd(ListView list) {
		list.setSelection(list.getCount() - 1);
	}

	/** The ratings loaded into the list, without its header and footer. */
	private static int ratings(ListView list) {
		return list.getAdapter() == null ? 0 : ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount() - 1;
	}

	private static String text(Activity activity, int id) {
		return text(activity.getWindow().getDecorView(), id);
	}

	private static String text(View root, int id) {
		TextView view = root.findViewById(id);
		return view == null ? null : view.getText().toString();
	}
}
