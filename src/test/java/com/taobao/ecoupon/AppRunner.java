package com.taobao.ecoupon;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.taobao.ecoupon.activity.NearbyActivity;
import com.taobao.ecoupon.activity.SplashActivity;
import com.taobao.ecoupon.model.LocationInfo;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Runs the app as a user starts it, for the tests and the launcher. */
public final class AppRunner {

	private AppRunner() {
	}

	/** Runs the main looper, letting background work and the stand-in server answer, until done holds or the time is up. */
	public static boolean idleUntil(BooleanSupplier done, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) {
				return true;
			}
			if (System.currentTimeMillis() > end) {
				return false;
			}
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				return false;
			}
		}
	}

	/** Waits until the app has located at the GPS fix, as the home screen does, asking again while it has no fix. */
	public static void locate() {
		final ECouponApplication app = (ECouponApplication) RuntimeEnvironment.getApplication();
		if (!idleUntil(() -> {
			LocationInfo at = app.getLocationManager().getLbsLocation();
			if (at == null || at.getPosX() == 0) {
				app.getLocationManager().updateLocation(null);
				TestECouponApplication.feedFix(app);
			}
			return at != null && at.getPosX() > 0 && at.getCityId() != null;
		}, 10000)) {
			throw new AssertionError("no location");
		}
	}

	/** The launcher icon: SplashActivity from the MAIN/LAUNCHER intent. */
	public static SplashActivity launch() {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName("com.taobao.ecoupon", SplashActivity.class.getName());
		return Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
	}

	/** Lets the splash's 3 s pass and opens the activity that it starts, which is then shown. */
	public static Activity next(final Activity from) {
		if (!idleUntil(() -> shadowOf(from).peekNextStartedActivity() != null, 10000)) {
			throw new AssertionError(from.getClass().getSimpleName() + " started nothing");
		}
		Intent intent = shadowOf(from).getNextStartedActivity();
		try {
			Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			return Robolectric.buildActivity(type, intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** From the launcher icon to the nearby screen. */
	public static NearbyActivity startToNearby() {
		return (NearbyActivity) next(launch());
	}
}
