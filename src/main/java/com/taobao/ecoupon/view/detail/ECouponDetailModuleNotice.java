/*
 * Shows the purchase notice block, and only when the detail has a non-empty buy notice. parseData
 * keeps that text. The base asyncLoad then inflates the notice layout into this module and
 * fillData puts the text into its TextView.
 */
package com.taobao.ecoupon.view.detail;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.taobao.ecoupon.R;
import com.taobao.ecoupon.model.ECouponDetail;

/**
 * 购买须知
 * 
 */
@SuppressLint("ViewConstructor")
public class ECouponDetailModuleNotice extends ECouponDetailModule {
    private String attentionContent;

    public ECouponDetailModuleNotice(Activity activity) {
        super(activity);
    }

    @Override
    public View initView() {
        return null;
    }

    @Override
    public int getViewType() {
        return TYPE_NOTICE;
    }

    @Override
    protected View inflaterStubView(int viewType) {
        // The base call adds the side padding. The layout is then inflated with this module as its
        // parent, so fillData's findViewById can find the notice TextView.
        super.inflaterStubView(viewType);
        int layout = R.layout.module_ecoupon_detail_notice;

        return View.inflate(getContext(), layout, this);
    }

    @Override
    public void fillData() {
        TextView notice = (TextView) findViewById(R.id.ecoupon_detail_notice);
        notice.setText(attentionContent);
    }

    @Override
    public boolean parseData(Object data) {
        // A notice that is null or empty makes parsing fail, so the base class marks the module
        // not-exist and inflates nothing.
        if (data != null && (data instanceof ECouponDetail) && !TextUtils.isEmpty(((ECouponDetail) data).getBuyNotice())) {
            attentionContent = ((ECouponDetail) data).getBuyNotice();
            return true;
        }

        return false;
    }
}
