/*
 * Shows one web page under a title the caller chooses. It hands the URL to WebViewActivity's
 * initWebView on the recommend layout, and whatever page it shows, it reports its page name as
 * 推荐应用.
 */
package com.taobao.ecoupon.activity;

import android.content.Intent;
import android.os.Bundle;

import com.taobao.ecoupon.R;

/**
 * A titled web page: extras recommend_extra_url and recommend_extra_title.
 */
public class SimpleWebActivity extends WebViewActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout is set first so that initWebView can find recommend_webview.
		setContentView(R.layout.activity_recommend);

		Intent intent = getIntent();
		setTitle(intent.getStringExtra(getString(R.string.recommend_extra_title)));
		initWebView(R.id.recommend_webview, intent.getStringExtra(getString(R.string.recommend_extra_url)));
	}

	@Override
	protected String getPageName() {
		return "推荐应用";
	}
}
