/*
 * Shows a fixed statement page: the shared legal-text layout is filled with a constant title and
 * body, and getPageName gives the base activity this page's name.
 */
package com.taobao.ecoupon.activity;

import android.os.Bundle;

import com.taobao.ecoupon.R;
import com.taobao.ecoupon.activity.baseactivities.BaseActivity;

public class AppStatementActivity extends BaseActivity {
    private static final String INTRO_TEXT = "啊啊啊啊啊啊啊";
    private static final String INTRO_TITLE = "特别声明\n";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before setViewText can find the two text views.
        setContentView(R.layout.activity_show_legal_text);

        setTitle(getString(R.string.about_statement_text));

        setViewText(R.id.show_legal_text_content, INTRO_TEXT);
        setViewText(R.id.show_legal_text_title, INTRO_TITLE);
    }

    @Override
    protected String getPageName() {
        return "特别声明";
    }
}
