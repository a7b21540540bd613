package com.taobao.ecoupon;

import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

/**
 * Robolectric's clock lets SystemClock.sleep return at once; on a device a worker thread waits. The app times work with
 * sleeping workers (the location round's 10 s timeout races the fix and the reverse geocode), so here a worker waits for
 * real before the clock moves on. The main thread keeps the paused clock.
 */
@Implements(value = SystemClock.class, isInAndroidSdk = false)
public class BackgroundSleepShadow extends ShadowPausedSystemClock {

	@Implementation
	protected static void sleep(long millis) {
		if (Looper.myLooper() != Looper.getMainLooper()) {
			long end = System.currentTimeMillis() + millis;
			for (long left = millis; left > 0; left = end - System.currentTimeMillis()) {
				try {
					Thread.sleep(left);
				} catch (InterruptedException e) {
					// SystemClock.sleep sleeps on when interrupted
				}
			}
		}
		ShadowPausedSystemClock.sleep(millis);
	}
}
