package com.taobao.ecoupon.activity;

/**
 * The more page's licence entry: the statement page that AppStatementActivity shows.
 */
public class LegalShowActivity extends AppStatementActivity {
}
