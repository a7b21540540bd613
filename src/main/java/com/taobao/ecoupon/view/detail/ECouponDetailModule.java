/*
 * Defines the base for the detail-page blocks: a FrameLayout that loads one block's data through
 * asyncLoad. Subclasses supply parseData, getViewType, fillData and optionally inflaterStubView.
 * asyncLoad runs them in that order and records the result in mLoadStatus, which getLoadStatus
 * then reports.
 */
package com.taobao.ecoupon.view.detail;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.taobao.ecoupon.R;
import com.taobao.locallife.joybaselib.utils.JoyPrint;

/** 
 * 视图模块的基类，用于构成详情页的一个整体
 *  
 */
public abstract class ECouponDetailModule extends FrameLayout implements ECouponDetailStub {

    /**
     * Starts as not-started and changes only inside asyncLoad, to either complete or not-exist.
     */
    private int mLoadStatus = LOAD_STATUS_NOT_START;
    private View dataView;

    public ECouponDetailModule(Activity activity) {
        super(activity);
        init();
    }

    public ECouponDetailModule(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ECouponDetailModule(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
    }

    /**
     * By default this adds the default horizontal margin as padding and returns the module itself
     * as its content view. Subclasses that inflate a layout call this first so the padding still
     * applies.
     */
    protected View inflaterStubView(int viewType) {
        int padding_default = getResources().getDimensionPixelSize(R.dimen.ecoupon_detail_margin_default);
        setPadding(padding_default, 0, padding_default, 0);
        return this;
    }

    @Override
    public int getLoadStatus() {
        return mLoadStatus;
    }

    @Override
    public void asyncLoad(Object data) {
        JoyPrint.d("ECouponDetailModule", "Module Loading...");
        // The order is required: parseData stores what fillData will read, and the view must exist
        // before fillData looks up child views in it. When parsing fails, nothing is inflated and
        // getContentView stays null.
        if (parseData(data)) {
            dataView = inflaterStubView(getViewType());
            fillData();
            // 2: 加载成功
            mLoadStatus = LOAD_STATUS_COMPLETE;
        } else {
            // 1: 加载失败
            mLoadStatus = LOAD_STATUS_NOT_EXIST;
        }
    }

    @Override
    public void fillData() {
    }

    @Override
    public boolean parseData(Object data) {
        return true;
    }

    @Override
    public View getContentView() {
        return dataView;
    }

}
