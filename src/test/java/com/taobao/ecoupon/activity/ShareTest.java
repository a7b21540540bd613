/*
 * Runs the coupon detail and browser screens under Robolectric and checks their share panel and
 * its Weibo and WeChat targets. The helpers detail() and browser() return a loaded screen, and
 * share() presses a share button and returns the panel once it shows. started() and toWeChat()
 * each pop the next activity intent that the shadow application recorded, so a test must take
 * started intents in the order they are expected. WeChat is played by the test: request() reads
 * the sent extras as WeChat would, and entry() answers by starting the app's WXEntryActivity.
 * Installing a package named WXAPIFactory.WX_PACKAGE is what moves WeChat sharing from the
 * not-installed toast to a real send.
 */
package com.taobao.ecoupon.activity;

import static com.taobao.ecoupon.R.id.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.taobao.ecoupon.AppRunner;
import com.taobao.ecoupon.R;
import com.taobao.ecoupon.model.ECouponDetail;
import com.taobao.ecoupon.wxapi.WXEntryActivity;
import com.taobao.ecoupon.wxapi.WXShareMessage;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.ShowMessageFromWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXAppExtendObject;
import com.tencent.mm.sdk.openapi.WXWebpageObject;

import java.io.File;
import java.util.Arrays;
import java.util.function.Consumer;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Sharing a coupon or a page from the share panel of the coupon detail and the browser: Weibo and WeChat. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {
	/**
	 * The browser's start URL, which browser() also records as the loaded page; sharing the
	 * browser page to WeChat must send exactly this URL.
	 */
	private static final String PAGE = "http://localhost:18080/h5/item.html?id=2019";

	@Test
	public void theShareButtonSlidesThePanelInOverTheDimmedPageAndCloseHidesIt() {
		ECouponDetailActivity d = detail();
		// The dimming layer is looked up in the activity, not inside the panel, so the test checks
		// that the two show and hide together.
		View panel = share(d, ecoupon_detail_share), layer = d.findViewById(dismiss_layer);
		assertTrue(layer.isShown());
		// Alpha 127 of 255 is half-transparent black; the cast requires the layer's background to
		// be a plain ColorDrawable, and any other drawable fails with ClassCastException.
		assertEquals(Color.argb(127, 0, 0, 0), ((ColorDrawable) layer.getBackground()).getColor());
		panel.findViewById(close_button).performClick();
		// The panel may still be sliding out right after the click, so the test waits; both the
		// panel and the layer must be hidden before the limit for this to pass.
		assertTrue(AppRunner.idleUntil(() -> !panel.isShown() && !layer.isShown(), 5000));

		// Same check for the browser, whose share button has another id (share_action) but opens a
		// panel with the same id.
		BrowserActivity b = browser();
		View browserPanel = share(b, share_action);
		assertTrue(b.findViewById(dismiss_layer).isShown());
		browserPanel.findViewById(close_button).performClick();
		assertTrue(AppRunner.idleUntil(() -> !browserPanel.isShown() && !b.findViewById(dismiss_layer).isShown(), 5000));
	}

	@Test
	public void weiboPostsTheCouponWithItsSnapshotOrThePageAndTellsTheAnswer() {
		share(detail(), ecoupon_detail_share).findViewById(sns_share_sina_weibo).performClick();
		Intent open = started(ShareForSinaWeiboActivity.class);
		// File.length() is 0 for a missing file, so this proves the detail screen wrote a
		// non-empty snapshot before starting the Weibo screen, at the path given in the extra
		// keyed by detail_snapshot_file.
		assertTrue(new File(open.getStringExtra(key(R.string.detail_snapshot_file))).length() > 0);
		ShareForSinaWeiboActivity weibo = Robolectric.buildActivity(ShareForSinaWeiboActivity.class, open).setup().get();
		String text = text(weibo, share_weibo_content);
		// Either wording is accepted, so the test holds whichever of the two the screen used.
		assertTrue(text, Arrays.asList("武林生活超市(湖滨店)的“100元购物卡”只要￥95.00（原价￥100，9.5折），快来券券看看！",
				"推荐武林生活超市(湖滨店)的“100元购物卡”：9.5折，原价￥100，现价￥95.00！").contains(text));
		// The counter shows 100 minus the typed length, e.g. a 40-character text gives "60字".
		assertEquals((100 - text.length()) + "字", text(weibo, left_text));
		weibo.findViewById(share_action).performClick();
		assertToast("分享成功");
		// The Weibo screen closes only after a successful send; compare the failed case below,
		// where it stays open.
		assertTrue(weibo.isFinishing());

		BrowserActivity b = browser();
		share(b, share_action).findViewById(sns_share_sina_weibo).performClick();
		// The browser path starts the Weibo screen with the page's data instead of the coupon's;
		// the wording is built from the WebView title.
		weibo = Robolectric.buildActivity(ShareForSinaWeiboActivity.class, started(ShareForSinaWeiboActivity.class)).setup().get();
		String title = ((WebView) b.findViewById(webview)).getTitle();
		assertEquals("我在券券上发现了“" + title + "”，推荐给大家！", text(weibo, share_weibo_content));
		// Typed text stops at 100 characters; with the link and tail the post is then too long for Weibo.
		((TextView) weibo.findViewById(share_weibo_content)).setText(new String(new char[120]).replace('\0', '好'));
		// 120 characters set, 100 kept: the field itself cuts the input at 100.
		assertEquals(100, text(weibo, share_weibo_content).length());
		assertEquals("0字", text(weibo, left_text));
		weibo.findViewById(share_action).performClick();
		assertToast("分享失败");
		// After a failed send the screen stays open so the text can still be edited.
		assertFalse(weibo.isFinishing());
	}

	@Test
	public void weChatGetsACouponAsAnAppMessageOrAWebPageAndAnswersThroughTheEntry() {
		ECouponDetailActivity d = detail();
		share(d, ecoupon_detail_share).findViewById(sns_share_weixin).performClick();
		// No package named WXAPIFactory.WX_PACKAGE exists yet, so the click only produces the
		// not-installed toast.
		assertToast("没有安装微信，无法分享");

		PackageInfo weChat = new PackageInfo();
		weChat.packageName = WXAPIFactory.WX_PACKAGE;
		// Registering a bare PackageInfo with the shadow package manager is enough for the app to
		// see WeChat as installed.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(weChat);
		share(d, ecoupon_detail_share).findViewById(sns_share_weixin).performClick();
		// The intent is kept because entry() later reads the sending app's package from its
		// extras.
		Intent toChat = toWeChat();
		SendMessageToWX.Req chat = request(toChat);
		assertEquals(SendMessageToWX.Req.WXSceneSession, chat.scene);
		// A chat share is an app message whose extInfo is the app's own link for auction id 2012,
		// the id that detail() opened.
		assertEquals("taobaolife://item?id=2012", ((WXAppExtendObject) chat.message.mediaObject).extInfo);
		assertEquals("100元购物卡", chat.message.description);
		share(d, ecoupon_detail_share).findViewById(sns_share_weixin_timeline).performClick();
		SendMessageToWX.Req moments = request(toWeChat());
		assertEquals(SendMessageToWX.Req.WXSceneTimeline, moments.scene);
		// A timeline share is instead a web page: the h5 item URL for the same id with v=0 and
		// client=android added.
		assertEquals("http://localhost:18080/h5/item.html?v=0&client=android&id=2012",
				((WXWebpageObject) moments.message.mediaObject).webpageUrl);

		// WeChat answers the share, and later hands back the message that the user opened there.
		SendMessageToWX.Resp done = new SendMessageToWX.Resp();
		// The reply carries the request's transaction so the app can match it to the share it
		// sent.
		done.transaction = chat.transaction;
		// Handling a share response finishes the entry activity at once.
		assertTrue(entry(toChat, done::toBundle).isFinishing());
		assertToast("分享成功");
		ShowMessageFromWX.Req opened = new ShowMessageFromWX.Req();
		opened.message = chat.message;
		// A message opened in WeChat comes back as a ShowMessageFromWX request; the entry opens
		// its extInfo as an ACTION_VIEW link.
		entry(toChat, opened::toBundle);
		Intent link = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		assertEquals("taobaolife://item?id=2012", link.getDataString());

		share(browser(), share_action).findViewById(sns_share_weixin).performClick();
		// From the browser, WeChat gets the loaded page's URL unchanged, not a rebuilt item URL.
		assertEquals(PAGE, ((WXWebpageObject) request(toWeChat()).message.mediaObject).webpageUrl);
	}

	@Test
	public void aDollarSignInTheSharedTitleIsSharedAsItIs() throws JSONException {
		// Java regex replacement strings read '$' as a group reference, so a title with '$' shows
		// whether each template inserts it literally; the Weibo page wording, the Weibo coupon
		// wording and the WeChat page title are all checked.
		String title = "满$100减$10";
		Intent page = new Intent(RuntimeEnvironment.getApplication(), ShareForSinaWeiboActivity.class).putExtra(key(R.string.recommend_extra_title), title);
		assertEquals("我在券券上发现了“" + title + "”，推荐给大家！", text(Robolectric.buildActivity(ShareForSinaWeiboActivity.class, page).setup().get(), share_weibo_content));
		ECouponDetail coupon = ECouponDetail.createFromJson(new JSONObject().put("title", title).put("price", "95").put("faceValue", "100"));
		// Copying page keeps its title extra, so this intent carries both the title and the
		// coupon.
		Intent item = new Intent(page).putExtra(key(R.string.product_detail_extra_ecoupon_detail), coupon);
		assertTrue(text(Robolectric.buildActivity(ShareForSinaWeiboActivity.class, item).setup().get(), share_weibo_content).contains("“" + title + "”"));

		PackageInfo weChat = new PackageInfo();
		weChat.packageName = WXAPIFactory.WX_PACKAGE;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(weChat);
		// sendUrl must report the hand-off as done; it needs the WeChat package installed just
		// above.
		assertTrue(new WXShareMessage(RuntimeEnvironment.getApplication()).sendUrl(PAGE, title));
		assertEquals("我在券券上发现了“" + title + "”，推荐给大家！", request(toWeChat()).message.title);
	}

	/** The coupon detail of a coupon, loaded. */
	private static ECouponDetailActivity detail() {
		// Asked for once the GPS fix is known, as from the home screen: the detail shows the nearest branch.
		AppRunner.locate();
		// Auction id 2012 is what the WeChat assertions expect in the link and URL.
		Intent open = new Intent(RuntimeEnvironment.getApplication(), ECouponDetailActivity.class)
				.putExtra(key(R.string.query_store_ecoupon_extra_auctionid), "2012");
		ECouponDetailActivity d = Robolectric.buildActivity(ECouponDetailActivity.class, open).setup().get();
		// The share button showing counts as loaded; this wait has a larger limit than the others.
		assertTrue(AppRunner.idleUntil(() -> d.findViewById(ecoupon_detail_share).isShown(), 30000));
		return d;
	}

	/** The browser on a coupon's page, loaded. */
	private static BrowserActivity browser() {
		Intent open = new Intent(RuntimeEnvironment.getApplication(), BrowserActivity.class).putExtra(key(R.string.browser_init_url), PAGE);
		BrowserActivity b = Robolectric.buildActivity(BrowserActivity.class, open).setup().get();
		WebView web = b.findViewById(webview);
		// Robolectric's WebView loads nothing, so the test records the page in history and calls
		// the activity's WebViewClient.onPageFinished itself, as a real load would; a screen
		// without a client would fail here with NullPointerException.
		shadowOf(web).pushEntryToHistory(PAGE);
		shadowOf(web).getWebViewClient().onPageFinished(web, PAGE);
		return b;
	}

	/** Presses the share button of the page and waits for the panel to slide in. */
	private static View share(Activity page, int button) {
		page.findViewById(button).performClick();
		// Both screens use share_sns_choice for the panel, so one helper serves both.
		View panel = page.findViewById(share_sns_choice);
		assertTrue(AppRunner.idleUntil(panel::isShown, 5000));
		return panel;
	}

	private static Intent started(Class<? extends Activity> type) {
		// getNextStartedActivity removes the intent it returns and gives null when none is left,
		// which fails here with NullPointerException rather than a clean assertion.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/** What the app handed to WeChat. */
	private static Intent toWeChat() {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// Only the package is compared, so any activity in the WeChat package passes.
		assertEquals(WXAPIFactory.WX_PACKAGE, intent.getComponent().getPackageName());
		return intent;
	}

	/** The request as WeChat reads it. */
	private static SendMessageToWX.Req request(Intent toWeChat) {
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		// fromBundle reads back the fields that the app's request wrote into the extras.
		req.fromBundle(toWeChat.getExtras());
		return req;
	}

	/** WeChat starts the entry activity of the app that sent the request, with what write puts in the extras. */
	private static WXEntryActivity entry(Intent request, Consumer<Bundle> write) {
		String app = request.getStringExtra(WXAPIFactory.KEY_APP_PACKAGE);
		Bundle extras = new Bundle();
		write.accept(extras);
		// The entry class is derived from the sender's package: for a package "a.b" it is
		// "a.b.wxapi.WXEntryActivity".
		Intent intent = new Intent().setClassName(app, app + ".wxapi.WXEntryActivity").putExtras(extras);
		// WeChat is another app, so the entry must be exported in the manifest; resolveActivity
		// gives null for an undeclared activity, which fails with NullPointerException.
		assertTrue(RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0).activityInfo.exported);
		// The activity is built from the imported class; the derived name is only checked through
		// the manifest above.
		return Robolectric.buildActivity(WXEntryActivity.class, intent).setup().get();
	}

	private static String key(int id) {
		// Extra keys are string resources, so the test reads the same keys the app uses.
		return RuntimeEnvironment.getApplication().getString(id);
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static void assertToast(String text) {
		// Only the latest toast counts, and its text is read from the toast_text view of its
		// custom view; a toast with no custom view has a null view and fails with
		// NullPointerException.
		assertTrue(text, AppRunner.idleUntil(() -> ShadowToast.getLatestToast() != null
				&& text.equals(((TextView) ShadowToast.getLatestToast().getView().findViewById(toast_text)).getText().toString()), 5000));
	}
}
