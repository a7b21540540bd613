package com.taobao.ecoupon.activity;

import android.os.Bundle;

import com.taobao.ecoupon.R;
import com.taobao.ecoupon.activity.baseactivities.BaseActivity;

/**
 * Static user agreement page: a title and the text, in activity_show_legal_text.
 */
public class LegalShowActivity extends BaseActivity {
	private static final String LEGAL_TITLE = "用户使用协议\n";
	private static final String LEGAL_TEXT = "1. 您在使用本软件前应仔细阅读本协议，使用即视为接受本协议的全部条款。\n"
			+ "2. 本软件为您提供商户与电子券信息的浏览、电子券的购买和订单管理服务。电子券的使用规则以各电子券详情页的说明为准。\n"
			+ "3. 为提供附近商户和距离信息，本软件会使用您的位置信息；为发送券码，会使用您购买时填写的手机号码。上述信息仅用于提供服务。\n"
			+ "4. 您应妥善保管账号、密码和收到的券码，因您自身原因造成的损失由您自行承担。\n"
			+ "5. 您不得利用本软件从事违反法律法规的活动，不得对本软件进行反向工程、修改或用于商业目的。\n"
			+ "6. 因网络、设备故障或不可抗力导致的服务中断，开发者不承担责任，但会尽力减少对您的影响。\n"
			+ "7. 开发者可根据需要修改本协议，修改后的协议在软件中公布后生效。";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_show_legal_text);

		setTitle(getString(R.string.about_license_text));

		setViewText(R.id.show_legal_text_content, LEGAL_TEXT);
		setViewText(R.id.show_legal_text_title, LEGAL_TITLE);
	}

	@Override
	protected String getPageName() {
		return "用户协议";
	}
}
