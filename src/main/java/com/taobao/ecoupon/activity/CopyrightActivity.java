package com.taobao.ecoupon.activity;

import android.os.Bundle;

import com.taobao.ecoupon.R;
import com.taobao.ecoupon.activity.baseactivities.BaseActivity;

/**
 * Static copyright page.
 */
public class CopyrightActivity extends BaseActivity {
	private static final String COPYRIGHT_TEXT = "本软件及其中的文字、图片、界面设计和程序代码的著作权归开发者所有，受著作权法保护。\n"
			+ "未经书面许可，任何人不得复制、修改、传播或用于商业用途。\n"
			+ "软件中展示的商户信息、电子券内容及图片的权利归其各自的权利人所有。";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout has to be in place before setViewText can reach text_content_textview.
		setContentView(R.layout.activity_show_text_content);

		setTitle(getString(R.string.about_copyright_text));
		setViewText(R.id.text_content_textview, COPYRIGHT_TEXT);
	}

	@Override
	protected String getPageName() {
		return "版权信息";
	}
}
