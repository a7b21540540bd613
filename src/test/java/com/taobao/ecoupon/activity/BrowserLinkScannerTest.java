/*
 * Tests drive the app through Robolectric shadows and a server on localhost:18080. Robolectric's
 * WebView loads nothing, so load fetches the page over HTTP, pushes it into the shadow's history
 * and calls the client's onPageFinished, and tap finds a link in the fetched HTML and passes its
 * href to shouldOverrideUrlLoading. route sends a VIEW intent through ActionViewReceiver and
 * returns what it starts. scan draws a QR code into an NV21 frame and feeds it to the camera's
 * preview callback until the scanner starts an activity.
 */
package com.taobao.ecoupon.activity;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.taobao.ecoupon.AppRunner;
import com.taobao.ecoupon.R;
import com.taobao.ecoupon.model.ShopInfo;
import com.taobao.locallife.joybaselib.qbarscanner.CamLayer;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/** The in-app browser, the taobaolife:// links and the QR scanner. */
@RunWith(RobolectricTestRunner.class)
public class BrowserLinkScannerTest {
	/**
	 * Tests append an item id, as in PAGE + "2019"; the 2019 and 2020 pages are fetched from the
	 * local server.
	 */
	private static final String PAGE = "http://localhost:18080/h5/item.html?id=";

	@Test
	public void theBannerOpensItsPageInTheBrowser() throws IOException {
		NearbyActivity nearby = AppRunner.startToNearby();
		NearbyHomeActivity home = home(nearby);
		// The banner, once it has come, heads the list.
		assertTrue(AppRunner.idleUntil(() -> home.findViewById(R.id.nearby_discount_image_ad) != null
				&& home.findViewById(R.id.nearby_discount_image_ad).getLayoutParams().height > 1, 15000));
		// The click makes the nearby screen start the browser; started waits for that intent, and
		// browser rebuilds it as a BrowserActivity.
		home.findViewById(R.id.nearby_discount_image_ad).performClick();

		WebView web = browser(started(nearby)).findViewById(R.id.webview);
		assertEquals(PAGE + "2019", shadowOf(web).getLastLoadedUrl());
		assertTrue(load(web).contains("<h1>咖啡双人套餐</h1>"));
	}

	@Test
	public void aSwipeToTheRightGoesBackOnce() throws IOException {
		BrowserActivity browser = browser(asLinked(PAGE + "2019"));
		// One gesture: the down event at x=10, then four moves 70 px and 20 ms apart, ending at
		// x=290 after 80 ms, at a fixed y of 200.
		long down = SystemClock.uptimeMillis();
		browser.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 200, 0));
		for (int i = 1; i <= 4; i++) {
			browser.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 20, MotionEvent.ACTION_MOVE, 10 + i * 70, 200, 0));
		}
		// Several moves pass the swipe threshold, yet the second getNextStartedActivity must be
		// null: the swipe starts the nearby screen only once.
		assertEquals(NearbyActivity.class.getName(), shadowOf(browser).getNextStartedActivity().getComponent().getClassName());
		assertNull(shadowOf(browser).getNextStartedActivity());
	}

	@Test
	public void theBrowserGoesBackAndForthReloadsAfterLoginAndHandsAppLinksOn() throws IOException {
		BrowserActivity browser = browser(asLinked(PAGE + "2019"));
		WebView web = browser.findViewById(R.id.webview);
		// The stand-in server is not one of the app's own hosts: no statistic headers.
		assertNull(shadowOf(web).getLastAdditionalHttpHeaders());
		// load pushes the first page into the history, which go_back and go_forward rely on below.
		load(web);
		// tap asserts that the client takes over the link; the client itself calls loadUrl, which
		// is why the next load fetches the second page.
		tap(web, "30元代金券");
		assertTrue(load(web).contains("<h1>30元代金券</h1>"));

		// Back leaves 2019 current, refresh loads that URL again, and forward returns to 2020,
		// using the two history entries that load pushed.
		browser.findViewById(R.id.go_back).performClick();
		assertEquals(PAGE + "2019", web.getUrl());
		browser.findViewById(R.id.refresh_action).performClick();
		assertEquals(PAGE + "2019", shadowOf(web).getLastLoadedUrl());
		browser.findViewById(R.id.go_forward).performClick();
		assertEquals(PAGE + "2020", web.getUrl());

		tap(web, "查看商户");
		// The store link leaves the browser as a VIEW intent, which route passes through
		// ActionViewReceiver to reach StoreActivity with the store id.
		Intent store = route(shadowOf(browser).getNextStartedActivity());
		assertEquals(StoreActivity.class.getName(), store.getComponent().getClassName());
		assertEquals("1015", store.getStringExtra(browser.getString(R.string.query_store_ecoupon_extra_storeid)));

		// After a successful login the browser goes back a page and loads it again.
		tap(web, "登录");
		Intent login = shadowOf(browser).getNextStartedActivityForResult().intent;
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		// Result code 1 is the result the browser treats as a completed login here; after it, the
		// last loaded URL is the 2019 page, one back from 2020.
		shadowOf(browser).receiveResult(login, 1, null);
		assertEquals(PAGE + "2019", shadowOf(web).getLastLoadedUrl());

		// Opened as a link opens it, one press of back on the page leads to the nearby screen, once.
		shadowOf(browser).clearNextStartedActivities();
		ECouponDetailTest.pressBack(web);
		assertEquals(NearbyActivity.class.getName(), shadowOf(browser).getNextStartedActivity().getComponent().getClassName());
		assertNull(shadowOf(browser).getNextStartedActivity());
	}

	@Test
	public void theAppsOwnHostsGetTheStatisticHeaders() {
		ShadowWebView web = shadowOf((WebView) browser(new Intent()).findViewById(R.id.webview));
		// With no URL extra the browser loads its default page, one of its own hosts, so it gets
		// the headers.
		assertEquals("http://m.taobao.com", web.getLastLoadedUrl());
		Map<String, String> headers = web.getLastAdditionalHttpHeaders();
		assertEquals("3", headers.get("Platform"));
		assertTrue(headers.get("Ttid").endsWith("@quanquan_android_1.2.0"));
		// Only the presence of sid is checked, not its value.
		assertTrue(headers.containsKey("sid"));
		// A "%" without two hex digits after it: loaded, without the headers.
		web = shadowOf((WebView) browser(new Intent().putExtra(RuntimeEnvironment.getApplication().getString(R.string.browser_init_url),
				"http://m.taobao.com/?off=50%")).findViewById(R.id.webview));
		assertEquals("http://m.taobao.com/?off=50%", web.getLastLoadedUrl());
		// Such a URL is still loaded, but the header map is null rather than empty.
		assertNull(web.getLastAdditionalHttpHeaders());
	}

	@Test
	public void eachLinkHostOpensItsScreen() {
		Context app = RuntimeEnvironment.getApplication();
		assertOpens(link("taobaolife://item?id=2019"), ECouponDetailActivity.class, app.getString(R.string.query_store_ecoupon_extra_auctionid), "2019");
		// The query is percent-encoded UTF-8, and the extra must hold the decoded keyword.
		assertOpens(link("taobaolife://search?q=%E7%81%AB%E9%94%85"), SearchResultActivity.class, app.getString(R.string.search_keyword), "火锅");
		// An empty q opens the search home instead of a result list.
		assertOpens(link("taobaolife://search?q="), SearchHomeActivity.class, null, null);
		assertOpens(link("taobaolife://seller?id=1015"), StoreActivity.class, app.getString(R.string.query_store_ecoupon_extra_storeid), "1015");
		assertOpens(link("taobaolife://browser?url=http%3A%2F%2Fm.taobao.com%2F%3Fa%3D1"), BrowserActivity.class,
				app.getString(R.string.browser_init_url), "http://m.taobao.com/?a=1");
		assertOpens(link("taobaolife://login"), LoginActivity.class, null, null);
		assertOpens(link("taobaolife://scancode"), QbarScannerActivity.class, null, null);
		// A link to the scanner also tells it to return to the nearby home.
		assertTrue(link("taobaolife://scancode").getBooleanExtra(app.getString(R.string.back_to_nearbyhome), false));
		// An unknown host, a store without its id, and a page of a host not the app's own, open nothing.
		assertNull(link("taobaolife://unknown?id=1"));
		assertNull(link("taobaolife://seller"));
		// A browser link is refused when its url is not on one of the app's own hosts, even though
		// the local server serves it.
		assertNull(link("taobaolife://browser?url=http%3A%2F%2Flocalhost%3A18080%2Fh5%2Fitem.html%3Fid%3D2019"));
	}

	@Test
	public void aNearbyLinksCategoryScopeAndOrderApplyOnTheHomeScreen() {
		NearbyActivity nearby = AppRunner.startToNearby();
		NearbyHomeActivity home = home(nearby);
		// The list must be filled once before the link changes it, so the later wait sees the
		// change rather than the first load.
		assertTrue(AppRunner.idleUntil(() -> !titles(home).isEmpty(), 15000));

		// 美食 in the whole city, best sellers first.
		Intent open = link("taobaolife://nearby?category_id=50008075&scope_id=0&order_by=3");
		assertEquals(NearbyActivity.class.getName(), open.getComponent().getClassName());
		// The nearby screen is already up, so the link's intent is delivered through onNewIntent,
		// as to a running activity.
		nearby.onNewIntent(open);
		List<String> expected = Arrays.asList("河坊小笼馆", "江南鲜锅(滨江店)", "蜀香火锅(文三路店)", "黄龙面馆", "湖畔咖啡", "茶语时光(文三店)", "湖滨西餐厅");
		// Exactly these seven titles, in this order; any other shop or order keeps waiting until
		// the time runs out.
		assertTrue(AppRunner.idleUntil(() -> titles(home).equals(expected), 15000));
		assertEquals("美食", text(home, R.id.nearby_directory_btn));
		assertEquals("全城", text(home, R.id.nearby_distance_btn));
		assertEquals("销量最高", text(home, R.id.nearby_sort_btn));
	}

	@Test
	public void aScannedUrlOpensTheBrowserAndAScannedLinkItsScreen() {
		// Must run before any scanner opens, so a back camera exists to open.
		backCamera();
		NearbyActivity nearby = AppRunner.startToNearby();
		// A long click on the search button opens the scanner.
		home(nearby).findViewById(R.id.nearby_search_button).performLongClick();
		// A scanned http URL yields a browser intent directly, not a VIEW intent, so it needs no
		// route.
		Intent browser = scan(started(nearby), PAGE + "2020");
		assertEquals(BrowserActivity.class.getName(), browser.getComponent().getClassName());
		assertEquals(PAGE + "2020", browser.getStringExtra(nearby.getString(R.string.browser_init_url)));

		// A scanned taobaolife link comes out as a VIEW intent, which route turns into the item
		// screen.
		Intent item = route(scan(link("taobaolife://scancode"), "taobaolife://item?id=2020"));
		assertEquals(ECouponDetailActivity.class.getName(), item.getComponent().getClassName());
	}

	@Test
	public void startingTheScannersPreviewAgainRestartsItsThread() throws InterruptedException {
		backCamera();
		QbarScannerActivity scanner = Robolectric.buildActivity(QbarScannerActivity.class).setup().get();
		CamLayer cam = scanner.findViewById(R.id.qbar_cam);
		// The surface change makes the camera layer start its thread; the wait holds until that
		// thread's handler exists.
		shadowOf(cam).getFakeSurfaceHolder().emitSurfaceChanged(PixelFormat.OPAQUE, 720, 1080);
		assertTrue(AppRunner.idleUntil(() -> ReflectionHelpers.getField(ReflectionHelpers.getField(cam, "mThread"), "mHandler") != null, 5000));
		// Starting the preview again from another thread must return within 5 s; if it blocks, the
		// thread is still alive and the test fails.
		Thread again = new Thread(cam::startPreview);
		again.start();
		again.join(5000);
		assertFalse(again.isAlive());
	}

	/** The browser's intent with the extras that a taobaolife://browser link gives it. */
	private static Intent asLinked(String url) {
		Context app = RuntimeEnvironment.getApplication();
		return new Intent().putExtra(app.getString(R.string.browser_init_url), url).putExtra(app.getString(R.string.back_to_nearbyhome), true);
	}

	/** The phone's back camera. */
	private static void backCamera() {
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		back.orientation = 90;
		// Index 0 is the id the scanner opens.
		ShadowCamera.addCameraInfo(0, back);
	}

	/** Shows the scanner, lets the surface appear, and holds a QR code of text before the camera until the scanner starts something. */
	private static Intent scan(Intent open, String text) {
		QbarScannerActivity scanner = Robolectric.buildActivity(QbarScannerActivity.class, open).setup().get();
		SurfaceView cam = scanner.findViewById(R.id.qbar_cam);
		shadowOf(cam).getFakeSurfaceHolder().emitSurfaceChanged(PixelFormat.OPAQUE, 720, 1080);
		// The opened camera's preview size decides the frame size, so the frame matches what the
		// preview callback expects.
		Camera opened = ReflectionHelpers.getField(cam, "mCamera");
		ShadowCamera camera = shadowOf(opened);
		byte[] frame = frame(text, opened.getParameters().getPreviewSize().width, opened.getParameters().getPreviewSize().height);
		assertTrue(AppRunner.idleUntil(() -> {
			// The frame is fed again on each round, since decoding may not succeed on the first
			// one.
			camera.invokePreviewCallback(frame);
			return shadowOf(scanner).peekNextStartedActivity() != null;
		}, 10000));
		// After a result the scanner must have stopped the preview.
		assertFalse(camera.isPreviewing());
		return shadowOf(scanner).getNextStartedActivity();
	}

	/** An NV21 preview frame: grey, with a black-on-white QR code of text in the middle. */
	private static byte[] frame(String text, int width, int height) {
		// NV21 holds a full-size Y plane and then interleaved V and U at a quarter size each, 1.5
		// bytes per pixel: 640 x 480 gives 460800 bytes.
		byte[] frame = new byte[width * height * 3 / 2];
		// 128 gives mid-grey luma and neutral chroma, so the whole frame is grey.
		Arrays.fill(frame, (byte) 128);
		try {
			BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
			for (int y = 0; y < 300; y++) {
				for (int x = 0; x < 300; x++) {
					// Writes only the Y plane, using 16 for dark modules and 235 for light ones,
					// offset by half the spare rows and columns to centre the 300 x 300 code; this
					// assumes a preview of at least 300 x 300.
					frame[(y + (height - 300) / 2) * width + x + (width - 300) / 2] = (byte) (code.get(x, y) ? 16 : 235);
				}
			}
		} catch (com.google.zxing.WriterException e) {
			throw new AssertionError(e);
		}
		return frame;
	}

	/** A taobaolife:// link opened from elsewhere: the system picks the app's receiver by its filter; what it starts. */
	private static Intent link(String uri) {
		// BROWSABLE is the category a link opened from a browser carries, which the receiver's
		// filter must accept.
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addCategory(Intent.CATEGORY_BROWSABLE);
		return route(view);
	}

	/** Delivers a VIEW intent of a taobaolife:// link as the system does and returns what the receiver starts. */
	private static Intent route(Intent view) {
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// Resolution goes by the manifest's filters, so this checks that the filter itself sends
		// the link to ActionViewReceiver.
		String receiver = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view, 0).activityInfo.name;
		assertEquals(ActionViewReceiver.class.getName(), receiver);
		// Only create runs: the receiver must start its screen and finish within onCreate.
		Activity activity = Robolectric.buildActivity(ActionViewReceiver.class, view).create().get();
		assertTrue(activity.isFinishing());
		// null when the receiver started nothing, which the tests for refused links assert.
		return shadowOf(activity).getNextStartedActivity();
	}

	private static void assertOpens(Intent intent, Class<? extends Activity> screen, String extra, String value) {
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		// A null extra checks only the screen opened.
		if (extra != null) {
			assertEquals(value, intent.getStringExtra(extra));
		}
	}

	private static BrowserActivity browser(Intent open) {
		// Makes any intent explicit for BrowserActivity, including one the app started with a
		// different target.
		open.setClass(RuntimeEnvironment.getApplication(), BrowserActivity.class);
		return Robolectric.buildActivity(BrowserActivity.class, open).setup().get();
	}

	/** What the WebView engine does with the URL it was given: fetches the page with the headers, adds it to the history and reports it loaded. */
	private static String load(WebView web) throws IOException {
		ShadowWebView shadow = shadowOf(web);
		HttpURLConnection connection = (HttpURLConnection) new URL(shadow.getLastLoadedUrl()).openConnection();
		// Headers are sent only when the browser gave some, as for its own hosts.
		if (shadow.getLastAdditionalHttpHeaders() != null) {
			shadow.getLastAdditionalHttpHeaders().forEach((k, v) -> connection.setRequestProperty(k, v));
		}
		String page = new String(connection.getInputStream().readAllBytes(), UTF_8);
		shadow.pushEntryToHistory(shadow.getLastLoadedUrl());
		shadow.getWebViewClient().onPageFinished(web, shadow.getLastLoadedUrl());
		return page;
	}

	/** A tap on the link named label of the page shown: the WebView asks its client first. */
	private static void tap(WebView web, String label) throws IOException {
		// The page is fetched again at the WebView's current URL; the label must sit alone inside
		// an anchor of exactly this form.
		String page = new String(new URL(web.getUrl()).openStream().readAllBytes(), UTF_8);
		Matcher link = Pattern.compile("<a href=\"([^\"]+)\">" + Pattern.quote(label) + "</a>").matcher(page);
		assertTrue(label, link.find());
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link.group(1)));
	}

	private static Intent started(Activity from) {
		// Same wait as AppRunner.next, but this returns the intent without building the activity,
		// so tests can check its extras or route it.
		assertTrue(AppRunner.idleUntil(() -> shadowOf(from).peekNextStartedActivity() != null, 10000));
		return shadowOf(from).getNextStartedActivity();
	}

	/** The list screen inside the nearby screen. */
	private static NearbyHomeActivity home(NearbyActivity nearby) {
		// The nearby screen hosts the list as a child of its LocalActivityManager, under this id.
		return (NearbyHomeActivity) nearby.getLocalActivityManager().getActivity(NearbyHomeActivity.GROUP_ID);
	}

	private static List<String> titles(NearbyHomeActivity home) {
		List<String> titles = new ArrayList<String>();
		// null until the first content arrives, giving an empty list, which the waits use as "not
		// loaded yet".
		if (home.getShops(30) != null) {
			for (ShopInfo shop : home.getShops(30).shopInfoList) {
				titles.add(shop.getTitle());
			}
		}
		return titles;
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
