/*
 * Holds an Intent together with a string id in fields visible to its package.
 */
package com.taobao.ecoupon.activity.baseactivities;

import android.content.Intent;

/**
 * 为每次转发不同的intent添加unique ID
 */
public class IntentHistory {

	Intent intent;
	String id;

	IntentHistory(String id, Intent intent) {
		this.intent = intent;
		this.id = id;
	}
}
