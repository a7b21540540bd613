/*
 * Robolectric tests of the map activity, both as the page behind the nearby list and as a screen
 * of its own started from a coupon's detail, its more-stores page or a store, checking its shop
 * markers, popups, reloads, city and location changes and route intents. The helpers share
 * mNearby, mMap, mStarted and mView, so openNearbyMap, startMap or a test's own setup must fill
 * them before any other helper runs. Gestures are MotionEvents dispatched straight to the MapView,
 * and marker pixels come from its toPixels called by reflection. shops() looks the shop overlay up
 * afresh on every call, so a test detects a reload by comparing overlay identity. Waits go through
 * AppRunner.idleUntil with a timeout, and delays are let run with pass on the main looper's clock.
 */
package com.taobao.ecoupon.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.amap.mapapi.core.GeoPoint;
import com.amap.mapapi.core.PoiItem;
import com.amap.mapapi.map.MapController;
import com.amap.mapapi.map.MapView;
import com.amap.mapapi.map.Overlay;
import com.taobao.ecoupon.AppRunner;
import com.taobao.ecoupon.ECouponApplication;
import com.taobao.ecoupon.R;
import com.taobao.ecoupon.TestECouponApplication;
import com.taobao.ecoupon.model.ShopInfo;
import com.taobao.ecoupon.model.StoreDetail;
import com.taobao.ecoupon.model.map.ShopInfoPoiItem;
import com.taobao.ecoupon.model.map.ShopInfoPoiOverlay;
import com.taobao.ecoupon.storage.CityStorage;
import com.taobao.ecoupon.view.SlipUpdateListView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class MapViewTest {
	/**
	 * Cast to the app's own class because the tests call its location manager and hand it to
	 * TestECouponApplication.feedFix.
	 */
	private final ECouponApplication mApp = (ECouponApplication) RuntimeEnvironment.getApplication();
	/**
	 * The host activity when the map is embedded; the city picker, the store page and the coupon
	 * detail are started through it, so their intents are read from its shadow.
	 */
	private NearbyActivity mNearby;
	private MapViewActivity mMap;
	/**
	 * Set only by startMap and kept so a later intent can reach the same running map through
	 * newIntent.
	 */
	private ActivityController<MapViewActivity> mStarted;
	/**
	 * The MapView of the current mMap, read by every geometry and overlay helper; it must be
	 * refreshed whenever mMap changes.
	 */
	private MapView mView;

	@Test
	public void mapBehindTheListShowsItsShopsAndItsButtonsWork() {
		NearbyHomeActivity home = openNearbyMap();
		List<String> listed = new ArrayList<String>();
		for (ShopInfo shop : home.getShops(30).shopInfoList) {
			listed.add(shop.getTitle());
		}
		// The markers carry the same titles in the same order as the first 30 shops of the list
		// page.
		assertEquals(listed, titles());
		assertEquals(home.getCategoryText(), ((TextView) mMap.findViewById(R.id.map_directory_btn)).getText().toString());
		ShopInfoPoiItem shop = lone(true);
		tapMarker(shop);
		View popup = popup();
		assertEquals(shop.getTitle(), ((TextView) popup.findViewById(R.id.nearby_shop_list_title)).getText().toString());
		// A tap on a marker also centres the map on that marker's point.
		assertEquals(shop.getPoint(), mView.getMapCenter());
		// A tap beside every marker closes the popup.
		touch(mView, 5, mView.getHeight() - 5, true);
		// A popup with no parent has been removed from the map.
		assertTrue(AppRunner.idleUntil(() -> popup.getParent() == null, 2000));

		ECouponDetailTest.byText(mMap.findViewById(R.id.map_navibar), mMap.getString(R.string.change_city_hint)).performClick();
		// The map lives in the host's local activity manager, so the picker is started for a
		// result by the host, not by the map.
		IntentForResult city = shadowOf(mNearby).getNextStartedActivityForResult();
		assertEquals(ChangeCityActivity.class.getName(), city.intent.getComponent().getClassName());
		assertEquals(MapViewActivity.REQUEST_CODE_CHANGE_CITY, city.requestCode);

		// isSlipViewShowing is true while the map is in front, as openNearbyMap waits for; the
		// map's switch and its back button each bring the list back, and the list's switch brings
		// the map again.
		mMap.findViewById(R.id.map_nearby_switcher).performClick();
		assertTrue(AppRunner.idleUntil(() -> !mNearby.isSlipViewShowing(), 5000));
		home.findViewById(R.id.nearby_map_switcher).performClick();
		assertTrue(AppRunner.idleUntil(() -> mNearby.isSlipViewShowing(), 5000));
		mMap.findViewById(R.id.map_back).performClick();
		assertTrue(AppRunner.idleUntil(() -> !mNearby.isSlipViewShowing(), 5000));
	}

	@Test
	public void dragOfMoreThan1000mReloadsAroundTheNewCentreAsDoesSearchHere() {
		openNearbyMap();
		Overlay shown = shops();
		GeoPoint before = mView.getMapCenter();
		// A 30 px drag moves the centre less than 1000 m, below the reload distance.
		drag(30, 0);
		assertTrue(MapController.calculateDistance(before, mView.getMapCenter()) < 1000);
		// A full second on the main clock lets any delayed reload run; the same overlay object
		// proves none did.
		pass(1000);
		assertSame(shown, shops());

		// The finger moves 280 px on each axis, which shifts the centre more than 1000 m.
		drag(-280, -280);
		GeoPoint centre = mView.getMapCenter();
		assertTrue(MapController.calculateDistance(before, centre) > 1000);
		// Advances the main clock so the reload that the drag scheduled gets to run.
		pass(618);
		assertTrue(AppRunner.idleUntil(() -> shops() != shown, 10000));
		assertTrue(titles().contains("江南鲜锅(滨江店)"));
		// Every shop of the new overlay lies within 5000 m of the new centre.
		for (PoiItem item : items()) {
			assertTrue(MapController.calculateDistance(centre, item.getPoint()) <= 5000);
		}

		// Search here: the shops around the centre, however little it moved.
		Overlay far = shops();
		// A drag too short to reload on its own, so the new overlay that follows can only come
		// from search here.
		drag(30, 0);
		ECouponDetailTest.byText(mMap.findViewById(R.id.map_navibar), "搜索此处").performClick();
		assertTrue(AppRunner.idleUntil(() -> shops() != far, 10000));
		assertTrue(titles().contains("江南鲜锅(滨江店)"));
	}

	@Test
	public void mapsCategoryPopupReloadsItsMarkersAndRelocateLoadsAroundTheNewFix() {
		openNearbyMap();
		Overlay all = shops();
		mMap.findViewById(R.id.map_directory_btn).performClick();
		PopupWindow popup = shadowOf(mApp).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		// Picks the sub-category inside its main category in the popup, with the helper the list
		// page's tests use.
		NearbyListTest.choose(popup, "美食", "小吃快餐");
		assertTrue(AppRunner.idleUntil(() -> shops() != all, 10000));
		// Compared as sets, so only which shops come back is checked, not their order.
		assertEquals(new HashSet<String>(Arrays.asList("河坊小笼馆", "黄龙面馆")), new HashSet<String>(titles()));
		assertEquals("小吃快餐", ((TextView) mMap.findViewById(R.id.map_directory_btn)).getText().toString());

		// Relocate: the shops of the category around the new fix, 5 km from the other one.
		Overlay before = shops();
		// Feeds the fix the relocate button will read before the button is pressed.
		TestECouponApplication.feedFix(mApp, 30.2200, 120.1900);
		mMap.findViewById(R.id.map_update_location).performClick();
		// Waits for a different overlay that is also present, so the moment between removing the
		// old one and adding the new one does not count.
		assertTrue(AppRunner.idleUntil(() -> shops() != before && shops() != null, 10000));
		assertEquals(Arrays.asList("河坊小笼馆"), titles());
	}

	/** The reply to search here that the list's shops, shown again, overtook leaves those shops on the map. */
	@Test
	public void anOvertakenReplyLeavesTheShopsShown() {
		NearbyHomeActivity home = openNearbyMap();
		ECouponDetailTest.byText(mMap.findViewById(R.id.map_navibar), "搜索此处").performClick();
		// The list's shops are shown before the search-here reply arrives, so that reply is the
		// one overtaken.
		mMap.showShopList(home.getShops(30));
		Overlay shown = shops();
		// A task queued after the query on the same serial executor ends after its reply.
		AtomicBoolean replied = new AtomicBoolean();
		// AsyncTask's default executor is serial, so this empty task's onPostExecute runs only
		// after the reply's own.
		new AsyncTask<Void, Void, Void>() {
			protected Void doInBackground(Void... none) {
				return null;
			}

			protected void onPostExecute(Void none) {
				replied.set(true);
			}
		}.execute();
		assertTrue(AppRunner.idleUntil(replied::get, 10000));
		// After the reply has come in, the overlay is still the one that showShopList put there.
		assertSame(shown, shops());
	}

	/**
	 * A city chosen from the map's city button moves the map there, where search here finds its shops; relocating in another
	 * city asks to switch back.
	 */
	@Test
	public void relocatingOutsideTheCityChosenOnTheMapAsksToSwitch() {
		openNearbyMap();
		ECouponDetailTest.byText(mMap.findViewById(R.id.map_navibar), mMap.getString(R.string.change_city_hint)).performClick();
		Intent pick = shadowOf(mNearby).getNextStartedActivityForResult().intent;
		// Stores Shanghai as the changed city, as the picker would, before the host gets the
		// picker's result.
		mApp.getLocationManager().updateByChangeCity("310100", "上海", 121.4737, 31.2304);
		shadowOf(mNearby).receiveResult(pick, 201, null);
		// The old overlay is removed as soon as the result comes in, before any new search.
		assertNull(shops());
		// The latitude 31.2304 in microdegrees is 31230400, so this waits for the map to centre on
		// the chosen city.
		assertTrue(AppRunner.idleUntil(() -> mView.getMapCenter().getLatitudeE6() == 31230400, 5000));
		ECouponDetailTest.byText(mMap.findViewById(R.id.map_navibar), "搜索此处").performClick();
		assertTrue(AppRunner.idleUntil(() -> shops() != null, 10000));
		assertTrue(titles().contains("南京路生煎"));

		Overlay shanghai = shops();
		// Without coordinates the fed fix is the test default, which the dialog below names as
		// Hangzhou.
		TestECouponApplication.feedFix(mApp);
		mMap.findViewById(R.id.map_update_location).performClick();
		AlertDialog ask = NearbyListTest.dialogAfter(null);
		assertEquals("定位到您现在在杭州，是否切换到杭州？", String.valueOf(shadowOf(ask).getMessage()));
		// The positive button accepts the switch back to the fix's city.
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(AppRunner.idleUntil(() -> shops() != shanghai && shops() != null, 10000));
		assertTrue(titles().contains("湖滨西餐厅"));
		// Switching back leaves the stored city without an id.
		assertNull(CityStorage.getInstance().getCity().cityId);
	}

	@Test
	public void popupOpensTheStoreOfAShopWithSeveralCouponsAndTheCouponOfAShopWithOne() {
		openNearbyMap();
		// A shop with several coupons opens its store page, and a shop with one coupon opens that
		// coupon's detail.
		ShopInfoPoiItem store = lone(true);
		tapMarker(store);
		tapPopup();
		Intent opened = shadowOf(mNearby).getNextStartedActivity();
		assertEquals(StoreActivity.class.getName(), opened.getComponent().getClassName());
		// Extras are keyed by string resources, so extra resolves the key before reading it.
		assertEquals(store.getShopInfo().getStoreId(), extra(opened, R.string.query_store_ecoupon_extra_storeid));
		assertEquals(store.getTitle(), extra(opened, R.string.query_store_ecoupon_extra_storename));
		ShopInfoPoiItem coupon = lone(false);
		tapMarker(coupon);
		tapPopup();
		opened = shadowOf(mNearby).getNextStartedActivity();
		assertEquals(ECouponDetailActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals(coupon.getShopInfo().getAuctionId(), extra(opened, R.string.query_store_ecoupon_extra_auctionid));
	}

	@Test
	public void couponsStoreBlockShowsTheStoreOnTheMapWithItsRoute() {
		// The fix is set first, so the detail page and the map it starts have a location.
		AppRunner.locate();
		ECouponDetailActivity detail = Robolectric.buildActivity(ECouponDetailActivity.class, new Intent(mApp, ECouponDetailActivity.class)
				.putExtra(mApp.getString(R.string.query_store_ecoupon_extra_auctionid), "2012")).setup().get();
		// The address block is one of the detail's module views and appears only after the detail
		// has loaded, hence the long wait.
		assertTrue(AppRunner.idleUntil(() -> byId(detail, R.id.ecoupon_detail_store_address_block) != null, 30000));
		byId(detail, R.id.ecoupon_detail_store_address_block).performClick();
		// The detail page starts the map through the application context, so its intent is read
		// from the app's shadow.
		startMap(shadowOf(mApp).getNextStartedActivity());
		assertEquals("武林生活超市(湖滨店)", ((TextView) mMap.findViewById(R.id.title)).getText().toString());
		View popup = popup();
		assertEquals("武林生活超市(湖滨店)", ((TextView) popup.findViewById(R.id.popup_content_title)).getText().toString());
		assertEquals("上城区东坡路58号", ((TextView) popup.findViewById(R.id.popup_content_address)).getText().toString());
		GeoPoint store = items().get(0).getPoint();
		assertEquals(store, mView.getMapCenter());
		// The store's overlay and exactly one other.
		assertEquals(2, mView.getOverlays().size());
		// No map app: the walking directions page from here to the store.
		ECouponDetailTest.byText(mMap.findViewById(R.id.map_view_titlebar), "路线").performClick();
		// With no map app installed the route opens a walking directions page from the test fix to
		// the store; microdegrees divided by 1E6 give degrees, so 30258000 becomes 30.258.
		assertEquals(String.format("http://maps.google.com/maps?saddr=%f,%f&daddr=%f,%f&hl=zh&dirflg=w",
				TestECouponApplication.LATITUDE, TestECouponApplication.LONGITUDE, store.getLatitudeE6() / 1E6, store.getLongitudeE6() / 1E6),
				shadowOf(mApp).getNextStartedActivity().getDataString());
		// With a map app: the store's place in it.
		PackageInfo maps = new PackageInfo();
		maps.packageName = "com.autonavi.minimap";
		shadowOf(mApp.getPackageManager()).installPackage(maps);
		popup.findViewById(R.id.popup_route_action).performClick();
		Intent route = shadowOf(mApp).getNextStartedActivity();
		assertEquals("com.autonavi.minimap", route.getPackage());
		// The app intent carries the store's place twice with six decimals each, plus its name as
		// the label.
		assertEquals(String.format("geo:%.6f,%.6f?q=%.6f,%.6f(武林生活超市(湖滨店))", store.getLatitudeE6() / 1E6, store.getLongitudeE6() / 1E6,
				store.getLatitudeE6() / 1E6, store.getLongitudeE6() / 1E6), route.getDataString());
	}

	@Test
	public void moreStoresMapShowsEveryStoreWithItsAddressAndRoute() {
		AppRunner.locate();
		ECouponMoreStoreActivity page = Robolectric.buildActivity(ECouponMoreStoreActivity.class, new Intent(mApp, ECouponMoreStoreActivity.class)
				.putExtra(mApp.getString(R.string.query_more_store_extra_auctionid), "2012")).setup().get();
		ListView list = page.findViewById(R.id.ecoupon_detail_more_store_list);
		// The list holds the ten stores plus two more rows.
		assertTrue(AppRunner.idleUntil(() -> list.getCount() == 10 + 2, 10000));
		ECouponDetailTest.byText(page.getWindow().getDecorView(), "地图").performClick();
		startMap(shadowOf(mApp).getNextStartedActivity());
		assertEquals(10, items().size());
		// null accepts any item and skips the ShopInfoPoiItem cast, which the stores of this map
		// need.
		PoiItem store = lone(null);
		tapMarker(store);
		View popup = popup();
		assertEquals(store.getTitle(), ((TextView) popup.findViewById(R.id.popup_content_title)).getText().toString());
		assertEquals(store.getSnippet(), ((TextView) popup.findViewById(R.id.popup_content_address)).getText().toString());
		popup.findViewById(R.id.popup_route_action).performClick();
		// Only the destination is checked; the start depends on the fix.
		assertTrue(shadowOf(mApp).getNextStartedActivity().getDataString().endsWith(String.format("daddr=%f,%f&hl=zh&dirflg=w",
				store.getPoint().getLatitudeE6() / 1E6, store.getPoint().getLongitudeE6() / 1E6)));
		// A store's address on the list asks the same map (single top) for that store alone: the stores and their popup go.
		View address = null;
		// Takes the first child row that has an address view, skipping rows without one.
		for (int i = 0; address == null; i++) {
			address = list.getChildAt(i).findViewById(R.id.more_store_item_store_address);
		}
		address.performClick();
		// The same controller gets the new intent, as a single-top activity receives it in
		// onNewIntent.
		mStarted.newIntent(shadowOf(mApp).getNextStartedActivity());
		assertNull(popup.getParent());
		// After the new intent the map holds a single child view.
		assertEquals(1, mView.getChildCount());
	}

	/** A store's map opened before the first fix, while another city is stored as the chosen one: the route starts at the fix. */
	@Test
	public void aStoresMapOpenedBeforeTheFixRoutesFromTheFix() throws Exception {
		// A city other than the fix's is stored as chosen before the map opens.
		CityStorage.getInstance().setCity(new CityStorage.CityInfo("310100", "上海"));
		// posx is the longitude and posy the latitude; org.json's parser accepts the unquoted keys
		// and single quotes.
		StoreDetail store = StoreDetail.createFromJson(new JSONObject("{storeName: '湖滨影城', posx: 120.1620, posy: 30.2580}"));
		// Launch mode 1 with the store as the extra opens the map for that one store.
		mMap = Robolectric.buildActivity(MapViewActivity.class, new Intent(mApp, MapViewActivity.class).putExtra(
				mApp.getString(R.string.map_launch_mode), 1).putExtra(mApp.getString(R.string.product_detail_extra_ecoupon_detail), store))
				.setup().get();
		mView = mMap.findViewById(R.id.map_view);
		// The fix arrives only after the map is set up, so the map starts without one.
		AppRunner.locate();
		assertTrue(AppRunner.idleUntil(() -> shops() != null, 10000));
		ECouponDetailTest.byText(mMap.findViewById(R.id.map_view_titlebar), "路线").performClick();
		// The route's start is the fix, not a point of the stored city.
		assertTrue(shadowOf(mApp).getNextStartedActivity().getDataString().startsWith(String.format(
				"http://maps.google.com/maps?saddr=%f,%f&", TestECouponApplication.LATITUDE, TestECouponApplication.LONGITUDE)));
	}

	/** The map started on its own by the intent that a screen started. */
	private void startMap(Intent intent) {
		// Only map intents are accepted, so a wrong intent fails here rather than later.
		assertEquals(MapViewActivity.class.getName(), intent.getComponent().getClassName());
		mStarted = Robolectric.buildActivity(MapViewActivity.class, intent).setup();
		mMap = mStarted.get();
		mView = mMap.findViewById(R.id.map_view);
		// Standalone the map shows its title bar and hides the navigation bar of the embedded map.
		assertEquals(View.VISIBLE, mMap.findViewById(R.id.map_view_titlebar).getVisibility());
		assertEquals(View.GONE, mMap.findViewById(R.id.map_navibar).getVisibility());
		assertTrue(AppRunner.idleUntil(() -> shops() != null, 5000));
	}


	/** From the launcher to the map behind the list, opened by the map switch; the home screen. */
	private NearbyHomeActivity openNearbyMap() {
		mNearby = AppRunner.startToNearby();
		// Both embedded activities are fetched from the host's local activity manager by their
		// group ids.
		NearbyHomeActivity home = (NearbyHomeActivity) mNearby.getLocalActivityManager().getActivity(NearbyHomeActivity.GROUP_ID);
		mMap = (MapViewActivity) mNearby.getLocalActivityManager().getActivity(MapViewActivity.GROUP_ID);
		mView = mMap.findViewById(R.id.map_view);
		// Waits until the list holds more than three rows, so the map opened next has shops to
		// show.
		assertTrue(AppRunner.idleUntil(() -> {
			SlipUpdateListView list = NearbyStartTest.find(mNearby.getWindow().getDecorView(), SlipUpdateListView.class);
			return list != null && list.getAdapter() != null && list.getAdapter().getCount() > 3;
		}, 15000));
		home.findViewById(R.id.nearby_map_switcher).performClick();
		assertTrue(AppRunner.idleUntil(() -> mNearby.isSlipViewShowing() && shops() != null, 5000));
		return home;
	}

	/**
	 * Returns the first ShopInfoPoiOverlay among the map's overlays, or null when there is none.
	 */
	private ShopInfoPoiOverlay shops() {
		for (Overlay overlay : mView.getOverlays()) {
			if (overlay instanceof ShopInfoPoiOverlay) {
				return (ShopInfoPoiOverlay) overlay;
			}
		}
		return null;
	}

	private List<PoiItem> items() {
		List<PoiItem> items = new ArrayList<PoiItem>();
		// Calls shops() on each pass, so it needs the shop overlay present, or it throws.
		for (int i = 0; i < shops().size(); i++) {
			items.add(shops().getItem(i));
		}
		return items;
	}

	private List<String> titles() {
		List<String> titles = new ArrayList<String>();
		for (PoiItem item : items()) {
			titles.add(item.getTitle());
		}
		return titles;
	}

	/** A shop with more than one coupon (or with one, or any store) where a tap on its marker hits no other marker. */
	@SuppressWarnings("unchecked")
	private <T extends PoiItem> T lone(Boolean severalCoupons) {
		for (PoiItem item : items()) {
			// When severalCoupons is set, skips items whose coupon count above one does not match
			// it.
			if (severalCoupons != null && ((ShopInfoPoiItem) item).getShopInfo().getCouponCount() > 1 != severalCoupons) {
				continue;
			}
			Point p = at(item.getPoint());
			boolean alone = true;
			for (PoiItem other : items()) {
				Point q = at(other.getPoint());
				// The tap lands 8 px above the point, and another marker counts as hit when it is
				// less than 18 px away in x and the tap falls within the 36 px above its point;
				// for a marker at the same x whose point is 10 px lower, the tap is 18 px above
				// that point, so the item is not alone.
				alone &= other == item || Math.abs(p.x - q.x) >= 18 || p.y - 8 <= q.y - 36 || p.y - 8 >= q.y;
			}
			if (alone) {
				return (T) item;
			}
		}
		throw new AssertionError("no lone shop");
	}

	private Point at(GeoPoint point) {
		// toPixels is called by reflection with the GeoPoint parameter type given explicitly,
		// returning the screen Point.
		return ReflectionHelpers.callInstanceMethod(mView, "toPixels", ClassParameter.from(GeoPoint.class, point));
	}

	/** Taps just above the point, on its marker that stands there. */
	private void tapMarker(PoiItem item) {
		Point p = at(item.getPoint());
		// Eight pixels above the point, on the marker drawn above its point.
		touch(mView, p.x, p.y - 8, true);
	}

	/** Lets the time go by on the main thread's clock. */
	private static void pass(long millis) {
		// idleFor moves the looper's clock forward and runs every task that falls due within that
		// time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** The popup on the map once it shows, half a second after the tap. */
	private View popup() {
		// The popup shows half a second after a tap; after that the first child of the map is
		// awaited until laid out with a width.
		pass(500);
		assertTrue(AppRunner.idleUntil(() -> mView.getChildCount() > 0 && mView.getChildAt(0).getWidth() > 0, 3000));
		return mView.getChildAt(0);
	}

	/** Taps the middle of the popup. */
	private void tapPopup() {
		View popup = popup();
		// The popup's centre in the map's coordinates, since its left and top are relative to the
		// map.
		touch(mView, popup.getLeft() + popup.getWidth() / 2f, popup.getTop() + popup.getHeight() / 2f, true);
		// The wait's result is not asserted; the callers read the started activity themselves.
		AppRunner.idleUntil(() -> shadowOf(mNearby).peekNextStartedActivity() != null, 2000);
	}

	private String extra(Intent intent, int key) {
		return intent.getStringExtra(mApp.getString(key));
	}

	/** A view of the coupon detail's modules once the list has it. */
	private static View byId(Activity detail, int id) {
		ListView modules = detail.findViewById(R.id.ecoupon_detail_module_list);
		// Guards against a list or adapter not set up yet; its items are the module views
		// themselves.
		for (int i = 0; modules != null && modules.getAdapter() != null && i < modules.getAdapter().getCount(); i++) {
			View found = ((View) modules.getAdapter().getItem(i)).findViewById(id);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private void drag(int dx, int dy) {
		// Starts half the move before the centre so the gesture is centred on the view: width 480
		// and dx 30 start at 225 and end at 255.
		float x = mView.getWidth() / 2f - dx / 2f, y = mView.getHeight() / 2f - dy / 2f;
		long down = SystemClock.uptimeMillis();
		mView.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		// Ten moves 10 ms apart at each tenth of the way, then the finger lifts at 110 ms.
		for (int i = 1; i <= 10; i++) {
			mView.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 10, MotionEvent.ACTION_MOVE, x + dx * i / 10f, y + dy * i / 10f, 0));
		}
		mView.dispatchTouchEvent(MotionEvent.obtain(down, down + 110, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
	}

	/** A finger down and up at a place of a view (a tap), or only down. */
	private static void touch(View view, float x, float y, boolean up) {
		// Event times come from uptimeMillis; the finger lifts 50 ms after going down.
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		if (up) {
			view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		}
	}
}
