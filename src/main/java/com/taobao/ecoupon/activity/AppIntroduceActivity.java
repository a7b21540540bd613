/*
 * Shows a fixed Chinese introduction to the app's features in the shared text-content layout,
 * under the introduce title string. It reports its page name as 软件介绍 through getPageName.
 */
package com.taobao.ecoupon.activity;

import android.os.Bundle;

import com.taobao.ecoupon.R;
import com.taobao.ecoupon.activity.baseactivities.BaseActivity;

/**
 * Static page introducing the app.
 */
public class AppIntroduceActivity extends BaseActivity {
	private static final String INTRO_TEXT = "本应用帮助您发现身边的优惠：\n"
			+ "1. 按城市、商圈和分类查找附近的商户和电子券，查看地图、距离和评价；\n"
			+ "2. 在线购买电子券，券码以短信发送到您的手机，到店出示券码即可消费；\n"
			+ "3. 在“我的”页面查看待付款、未使用、已使用和已失效的订单，收藏喜欢的电子券；\n"
			+ "4. 扫描二维码，或把电子券分享给好友。";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The content view is set first so that the text view exists when the text is put into it.
		setContentView(R.layout.activity_show_text_content);

		setTitle(getString(R.string.about_introduce_text));
		setViewText(R.id.text_content_textview, INTRO_TEXT);
	}

	@Override
	protected String getPageName() {
		return "软件介绍";
	}
}
