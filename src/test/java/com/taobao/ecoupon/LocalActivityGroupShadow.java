package com.taobao.ecoupon;

import android.app.Activity;
import android.app.ActivityGroup;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivityGroup;

/**
 * Robolectric's ActivityGroup shadow answers getCurrentActivity from a field that only tests set; on a device it is the
 * LocalActivityManager's current child, which NearbyActivity reads right after starting each child.
 */
@Implements(ActivityGroup.class)
public class LocalActivityGroupShadow extends ShadowActivityGroup {
	@RealObject
	private ActivityGroup mRealGroup;

	@Implementation
	@Override
	protected Activity getCurrentActivity() {
		return mRealGroup.getLocalActivityManager().getCurrentActivity();
	}
}
