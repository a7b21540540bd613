/*
 * Contract shared by the detail screen's modules: a type constant for each section, the parse,
 * view and fill steps, and load-status codes for asynchronous loading.
 */
package com.taobao.ecoupon.view.detail;

import android.view.View;

/**
 * 团购详情界面的通用接口模块
 */
public interface ECouponDetailStub {
    
    static final int TYPE_HEADER = 10;
    static final int TYPE_SERVICES = 20;
    static final int TYPE_STORE = 30;
    static final int TYPE_REMARK = 40;
    static final int TYPE_REFUND = 50;
    static final int TYPE_NOTICE = 60;
    static final int TYPE_RELATE = 70;
    /**
     * @return Module type
     */
    int getViewType();
    /**
     * 初始化内容VIEW
     */
    View initView();
    View getContentView();
    void asyncLoad(Object data);
    void fillData();
    boolean parseData(Object data);
    /**
     * Load statuses run from -2 to 2: not started and error are negative, loading is 0, and
     * positive values mean missing or complete.
     */
    static final int LOAD_STATUS_NOT_START = -1;
    static final int LOAD_STATUS_LOADING = 0;
    static final int LOAD_STATUS_NOT_EXIST = 1;
    static final int LOAD_STATUS_COMPLETE = 2;
    static final int LOAD_STATUS_ERROR = -2;
    int getLoadStatus();
}
