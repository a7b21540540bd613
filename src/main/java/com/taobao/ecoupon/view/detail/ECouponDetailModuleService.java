/*
 * Shows the service part of a group-buy detail screen: validity period, a plain-text description
 * summary, and a hint that combines the purchase limit with the first item property. parseData
 * takes an ECouponDetail and derives the period, property list and HTML-stripped summary into
 * fields. inflaterStubView binds the widgets, and fillData writes those fields into them. The more
 * button opens the full description page with the same detail and its price.
 */
package com.taobao.ecoupon.view.detail;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.taobao.ecoupon.R;
import com.taobao.ecoupon.activity.ECouponDesciptionActivity;
import com.taobao.ecoupon.model.ECouponDetail;

import java.util.ArrayList;
import java.util.List;

/**
 * 团购详情界面 服务项与标签信息
 *
 */
public class ECouponDetailModuleService extends ECouponDetailModule implements View.OnClickListener {

    private TextView mValidatePeriodText;
    private TextView mDescSummaryText;
    private Button mShowDescButton;
    private View mServicesBlock;
    private TextView mDetailHint;
    
    private ECouponDetail mECouponDetail;	//团购详情
    private List<String> itemProperites;
    private String validatePeriod = null;
    private String descSummary = null;
    private Activity activity;

    private ECouponDetailModuleService(Context context) {
        super((Activity)context);
    }
    public ECouponDetailModuleService(Activity activity) {
        super(activity);
        this.activity = activity;
    }

    @Override
    public View initView() {
        return null;
    }

    @Override
    public boolean parseData(Object data) {
        // Any ECouponDetail with a description is accepted; trim() is called on it below.
        if(data == null || !(data instanceof ECouponDetail) || ((ECouponDetail)data).getDescInECouponDetail() == null){
            // Returning false leaves all fields untouched, so fillData should only follow a true
            // result.
            return false;
        }
        mECouponDetail = (ECouponDetail)data;
        itemProperites = mECouponDetail.getItemProperites();//List<String>
        validatePeriod = mECouponDetail.getValidateInfo();//String
        //描述,需要去除其中的html标签
        descSummary = Html.fromHtml(mECouponDetail.getDescInECouponDetail().trim()).toString()
                .replaceAll("\\\n", "").replaceAll(String.valueOf('\uFFFC'), "");
        return true;
    }

    
    @Override
    public int getViewType() {
        return TYPE_SERVICES;
    }

    @Override
    public void onClick(View v) {
    	// Only the description button is registered with this listener, so every click opens the
    	// description page.
    	onShowDescClicked(v);
    }
    
    public void onShowDescClicked(View v) {
    	Intent descIntent = new Intent(getContext(), ECouponDesciptionActivity.class);
    	descIntent.putExtra(getContext().getString(R.string.product_detail_extra_ecoupon_detail),mECouponDetail);
    	descIntent.putExtra(getContext().getString(R.string.confirm_order_extra_price), mECouponDetail.getPrice());
    	descIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    	// The layout resource id serves as the request code reported back to the hosting activity.
    	activity.startActivityForResult(descIntent, R.layout.activity_product_detail); 
    }

    @Override
    protected View inflaterStubView(int layoutId) {
        super.inflaterStubView(layoutId);
        layoutId = R.layout.module_ecoupon_detail_service;
        // Inflates into this module as parent, so the findViewById calls below on the module
        // itself find the new widgets.
        View view = View.inflate(getContext(), layoutId, this);
        
        mValidatePeriodText = (TextView)findViewById(R.id.ecoupon_detail_validate_period);
        mDescSummaryText = (TextView)findViewById(R.id.ecoupon_detail_description);
        mServicesBlock = findViewById(R.id.ecoupon_detail_service_block);
        mDetailHint = (TextView)findViewById(R.id.ecoupon_detail_description_extra);
        mShowDescButton = (Button)findViewById(R.id.ecoupon_detail_description_more);
        mShowDescButton.setOnClickListener(this);
        return view;
    }

    @Override
    public void fillData() {
        //隐藏服务条目区域
        mServicesBlock.setVisibility(GONE);
        mValidatePeriodText.setText(validatePeriod);
        // An empty summary, for example a description made only of images, falls back to a prompt
        // pointing at the button below.
        if (TextUtils.isEmpty(descSummary)) {
            mDescSummaryText.setText(R.string.ecoupon_detail_click_below_show_more);
        } else {
            mDescSummaryText.setText(descSummary);
        }
        
        //服务内容组合后显示：限购份数 + 第一个限制属性
        int maxCount = mECouponDetail.getLimitNum();//总的最大购买份数

        // With exactly one UMP activity, that activity's limit replaces the item-wide limit; with
        // zero or several, getLimitNum of the detail is kept.
        if(mECouponDetail.getUmpActList()!=null&&mECouponDetail.getUmpActList().size() == 1){
            //如果是一个活动，获取活动的份数
            maxCount = mECouponDetail.getUmpActList().get(0).getLimitNum();
        }
        
        // Starts with the full-width opening bracket, so a length of 1 means nothing has been
        // added yet; the separator below is written only when a limit is already present.
        StringBuilder builder = new StringBuilder("（");
        if(maxCount >0 ){
            builder.append("限购").append(maxCount).append("份");
        }
        if(itemProperites!=null&&!itemProperites.isEmpty()){
            if(builder.length()>1){
                builder.append(" | ");
            }
            builder.append(itemProperites.get(0));
        }
        
        builder.append("）");
        
        //限购份数或限制属性有内容时，才显示
        if(builder.length()>2){
            mDetailHint.setText(builder.toString());
        }
        
    }
    
    private List<String> getDemoConditions(){
        List<String> demoList = new ArrayList<String>();
        demoList.add("免预约");
        demoList.add("全城通用");
        demoList.add("过期退款");
        demoList.add("免费停车");
        demoList.add("不限张数");
        demoList.add("不限时间");
        return demoList;
    }
}
