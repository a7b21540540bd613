package com.taobao.ecoupon;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;

import com.android.sdksandbox.flags.FakeFeatureFlagsImpl;
import com.android.sdksandbox.flags.FeatureFlagsImpl;
import com.android.sdksandbox.flags.Flags;
import com.taobao.ecoupon.storage.CityStorage;
import com.taobao.ecoupon.storage.FirstRunStorage;
import com.taobao.ecoupon.transaction.citys.DatabaseHelper;
import com.taobao.ecoupon.utils.NearbyCategoryManager;
import com.taobao.ecoupon.view.UmpInfoPopupWindow;
import com.taobao.locallife.joybaselib.joyservices.PushService;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.util.ReflectionHelpers;

import stubs.server.StubServer;

/**
 * The host's part under Robolectric, before the real Application starts: the stand-in server runs, the install grants the permissions that the
 * manifest asks for (the target SDK is below 23), the system binds the push service that the app starts, and the GPS
 * delivers a fix. Each test's app starts as a new process would.
 */
public class TestECouponApplication extends ECouponApplication {
	/** The fix the GPS gives: West Lake, Hangzhou. */
	public static final double LATITUDE = 30.2590, LONGITUDE = 120.1500;
	/** The push service that the system runs for the app and binds it to. */
	public static PushService pushService;

	@Override
	public void onCreate() {
		try {
			StubServer.start();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		try {
			String[] permissions = getPackageManager().getPackageInfo(getPackageName(),
					PackageManager.GET_PERMISSIONS).requestedPermissions;
			shadowOf(this).grantPermissions(permissions);
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException(e);
		}
		android.location.LocationManager lm = (android.location.LocationManager) getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).setProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER, true);
		feedFix(this);
		// LocalActivityManager starts its children through the ActivityThread, whose SDK-sandbox check Robolectric cannot
		// answer; no SDK sandbox runs here.
		FakeFeatureFlagsImpl flags = new FakeFeatureFlagsImpl(new FeatureFlagsImpl());
		flags.setFlag(Flags.FLAG_SANDBOX_ACTIVITY_SDK_BASED_CONTEXT, false);
		ReflectionHelpers.setStaticField(Flags.class, "FEATURE_FLAGS", flags);
		// As in a new process, the home screen's selectors wait for their first content: the tests share the app's static
		// state, and content that came while an earlier test's screen was up would be lost.
		ReflectionHelpers.setStaticField(NearbyCategoryManager.class, "sIsInited", false);
		ReflectionHelpers.setStaticField(NearbyCategoryManager.class, "sHasGottonContent", false);
		Intent push = new Intent().setClassName(getPackageName(), PushService.class.getName());
		pushService = Robolectric.buildService(PushService.class, push).create().get();
		shadowOf(this).setComponentNameAndServiceForBindServiceForIntent(push, push.getComponent(), pushService.onBind(push));
		// As on a device, a file or download that holds no picture decodes to null (the image cache's miss).
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		// Robolectric keeps the app's classes, and so their static state, from one test to the next: each test's app starts anew.
		EcouponInitializer.isInitialized = false;
		ReflectionHelpers.setStaticField(DatabaseHelper.class, "instance", null);
		ReflectionHelpers.setStaticField(CityStorage.class, "sCityStorage", null);
		ReflectionHelpers.setStaticField(FirstRunStorage.class, "sFirstRunStorage", null);
		ReflectionHelpers.setStaticField(UmpInfoPopupWindow.class, "instance", null);
		for (String field : new String[] { "sCatList", "sAreaList", "sSortList", "sDistanceList", "sContentCompleteListener" }) {
			ReflectionHelpers.setStaticField(NearbyCategoryManager.class, field, null);
		}
		// Robolectric answers getParent from a field of its own: each child of an activity group gets the parent it was
		// attached to, as on a device.
		registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
			public void onActivityPreCreated(Activity activity, Bundle state) {
				Activity parent = ReflectionHelpers.getField(activity, "mParent");
				if (parent != null) {
					shadowOf(activity).setParent(parent);
				}
			}
			public void onActivityCreated(Activity activity, Bundle state) {}
			public void onActivityStarted(Activity activity) {}
			public void onActivityResumed(Activity activity) {}
			public void onActivityPaused(Activity activity) {}
			public void onActivityStopped(Activity activity) {}
			public void onActivitySaveInstanceState(Activity activity, Bundle state) {}
			public void onActivityDestroyed(Activity activity) {}
		});
		super.onCreate();
	}

	/** Delivers the fix to whoever listens now, as the GPS does. */
	public static void feedFix(Context context) {
		feedFix(context, LATITUDE, LONGITUDE);
	}

	/** Delivers a fix elsewhere, newer than those before: the one that the next location round takes. */
	public static void feedFix(Context context, double latitude, double longitude) {
		android.location.LocationManager lm = (android.location.LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);
		for (String provider : new String[] { android.location.LocationManager.GPS_PROVIDER,
				android.location.LocationManager.NETWORK_PROVIDER }) {
			Location fix = new Location(provider);
			fix.setLatitude(latitude);
			fix.setLongitude(longitude);
			fix.setAccuracy(20);
			fix.setTime(System.currentTimeMillis());
			fix.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
			shadowOf(lm).simulateLocation(fix);
		}
	}
}
