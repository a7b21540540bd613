/*
 * Shows the refund block: up to two refund rules, each with a supported or not-supported mark,
 * plus an optional tip. parseData accepts only a detail with a non-empty refund list and keeps the
 * list, the remark tip and the detail link. The base asyncLoad then inflates the layout, which
 * binds the two row TextViews in a fixed order, and fillData fills those rows. When a detail link
 * exists, a tap on the whole block opens it in the in-app browser.
 */
package com.taobao.ecoupon.view.detail;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.taobao.ecoupon.R;
import com.taobao.ecoupon.activity.BrowserActivity;
import com.taobao.ecoupon.model.ECouponDetail;

import java.util.ArrayList;
import java.util.List;

/**
 * 退款信息
 * 
 */
@SuppressLint("ViewConstructor")
public class ECouponDetailModuleRefund extends ECouponDetailModule implements View.OnClickListener {
     /** 退款信息项 */
    private List<TextView> refundViews;
    private TextView refundSale;
    private TextView refundOverdue;
    /** 温馨提示 */
    private TextView smsPaymentNotice;
    /** 温馨提示区域 */
    private View smsPaymentNoticeView;
    /** 是否显示温馨提示 */
    private boolean showSmsPaymentTip = true;
    /** 退款信息 */
    private ECouponDetail.RefundInfo refundInfo;
    /** 退款操作说明链接 */
    private String refundDetailUrl;
    /** 温馨提示 */
    private String refundTip;

    private Activity activity;
	

    public ECouponDetailModuleRefund(Activity activity) {
        super(activity);
        this.activity = activity;
    }

    @Override
    public View initView() {
        return null;
    }

    @Override
    public int getViewType() {
        return TYPE_REFUND;
    }

	/**
	 * Registered only when refundDetailUrl is non-empty, so the browser is never opened without a
	 * link. The URL goes in under an extra key read from a string resource.
	 */
	@Override
	public void onClick(View v) {
		Intent intent = new Intent(getContext(), BrowserActivity.class);
		intent.putExtra(getContext().getString(R.string.browser_init_url), refundDetailUrl);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		activity.startActivityForResult(intent, R.layout.activity_product_detail);
	}

    @Override
    protected View inflaterStubView(int viewType) {
        super.inflaterStubView(viewType);
        int layout = R.layout.module_ecoupon_detail_refund;

        View view = View.inflate(getContext(), layout, this);
        // All four views are found on this module after inflation. fillData uses them without null
        // checks, so it depends on this running first.
        smsPaymentNoticeView = findViewById(R.id.ecoupon_detail_show_refund_detail_view);
        smsPaymentNotice = (TextView) findViewById(R.id.ecoupon_detail_show_refund_detail);
        refundSale = (TextView) findViewById(R.id.ecoupon_detail_refund_sale);
        refundOverdue = (TextView) findViewById(R.id.ecoupon_detail_refund_overdue);
        // The list order is sale first, then overdue. It is paired by index with
        // refundInfo.infoList, so the server's list order decides which row shows which rule.
        refundViews = new ArrayList<TextView>();
        refundViews.add(refundSale);
        refundViews.add(refundOverdue);

        return view;
    }

    @Override
    public void fillData() {

        // The tip area is hidden when the remark is empty. The text is still set, so an empty
        // remark leaves an empty, hidden TextView.
        smsPaymentNoticeView.setVisibility(showSmsPaymentTip ? View.VISIBLE : View.GONE);
        smsPaymentNotice.setText(refundTip);

        // The loop stops at the shorter of the two lists. With three refund entries only two are
        // shown. With one entry, the overdue row keeps whatever text the layout gives it.
        for (int index = 0; index < refundViews.size() && index < refundInfo.infoList.size(); index++) {
            TextView ecouponDetailRefund = refundViews.get(index);
            ECouponDetail.RefundInfoItem refundInfoItem = refundInfo.infoList.get(index);
            ecouponDetailRefund.setText(refundInfoItem.content);
            Drawable drawable = getContext().getResources().getDrawable(refundInfoItem.support ? R.drawable.ic_refund_mark_support
                    : R.drawable.ic_refund_mark_not_support);
            int w = drawable.getIntrinsicWidth();
            int h = drawable.getIntrinsicHeight();
            // Bounds are needed because setCompoundDrawables, unlike the intrinsic-bounds variant,
            // does not size the drawable itself.
            drawable.setBounds(0, 0, w, h);
            ecouponDetailRefund.setCompoundDrawables(drawable, null, null, null);
        }
        // Where the server gives a refund rules link, a tap on the block opens it.
        if (!TextUtils.isEmpty(refundDetailUrl)) {
            setOnClickListener(this);
        }
    }

    @Override
    public boolean parseData(Object data) {
        // Parsing fails for a missing detail, missing refund info, or a null or empty list. This
        // guarantees fillData always has at least one entry to show.
        if (data != null && (data instanceof ECouponDetail) && ((ECouponDetail) data).getRefundInfo() != null
                && ((ECouponDetail) data).getRefundInfo().infoList != null && !((ECouponDetail) data).getRefundInfo().infoList.isEmpty()) {
            refundInfo = ((ECouponDetail) data).getRefundInfo();
            refundTip = refundInfo.remark;
            refundDetailUrl = refundInfo.detailUrl;
            // 温馨提示只有Remark不为空时才显示
            showSmsPaymentTip = !TextUtils.isEmpty(refundTip);
            return true;
        }
        return false;
    }
}
