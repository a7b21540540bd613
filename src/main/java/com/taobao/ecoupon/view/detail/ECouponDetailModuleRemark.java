/*
 * Shows the rating part of a group-buy detail screen: average score with a star bar, sales count
 * and seller name, plus a button that opens the full rating page. The host is expected to call
 * parseData first, which stores the ECouponDetail. Then inflaterStubView binds the widgets, and
 * fillData copies values from that shared detail into them. Both fillData and onClick read
 * mECouponDetail, so they need a prior successful parseData.
 */
package com.taobao.ecoupon.view.detail;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.TextView;

import com.taobao.ecoupon.R;
import com.taobao.ecoupon.activity.ECouponRatingDetailActivity;
import com.taobao.ecoupon.model.ECouponDetail;

/**
 * 団购详情界面 评价信息
 *
 */
public class ECouponDetailModuleRemark extends ECouponDetailModule implements View.OnClickListener {

    private TextView remarkHint;
    private TextView remarkValue;
    private TextView salesCountValue;
    private TextView salerName;
    private RatingBar ratingBar;
    private Button ratingDetailButton;
    private Activity activity;
    
    private ECouponDetail mECouponDetail; 

    public ECouponDetailModuleRemark(Activity activity) {
        super(activity);
        this.activity = activity;
    }

    @Override
    public View initView() {
        return null;
    }

    @Override
    public boolean parseData(Object data) {
        // Rejects anything that is not an ECouponDetail or has no seller nickname, so the module
        // is only filled for detail data that names a seller.
        if(data == null || !(data instanceof ECouponDetail) || TextUtils.isEmpty(((ECouponDetail)data).getSellerNick())){
            return false;
        }
        
        mECouponDetail = (ECouponDetail)data;
        return true;
    }

    @Override
    public int getViewType() {
        return TYPE_REMARK;
    }

    
    @Override
    public void onClick(View v) {
    	// Passes the whole detail and its price to the rating page; the layout resource id doubles
    	// as the request code the hosting activity sees in its result callback.
    	Intent rateDetailIntent = new Intent(getContext(), ECouponRatingDetailActivity.class);
    	rateDetailIntent.putExtra(getContext().getString(R.string.product_detail_extra_ecoupon_detail),mECouponDetail);
    	rateDetailIntent.putExtra(getContext().getString(R.string.confirm_order_extra_price),mECouponDetail.getPrice());
    	rateDetailIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    	activity.startActivityForResult(rateDetailIntent, R.layout.activity_product_detail); 
    }

    @Override
    protected View inflaterStubView(int layoutId) {
        // The module's own layout replaces whatever layoutId the caller passed; it is inflated
        // with this module as parent, and the widgets found in it are kept in fields for fillData.
        super.inflaterStubView(layoutId);
        layoutId = R.layout.module_ecoupon_detail_remark;
        View view = View.inflate(getContext(), layoutId, this);
        remarkHint = (TextView)view.findViewById(R.id.ecoupon_detail_rating_title);
        remarkValue = (TextView)view.findViewById(R.id.ecoupon_detail_rating_value);
        salesCountValue = (TextView)view.findViewById(R.id.ecoupon_detail_sales_count);
        salerName = (TextView)view.findViewById(R.id.ecoupon_detail_saler_value);
        ratingBar = (RatingBar)view.findViewById(R.id.ecoupon_detail_rating_score);
        ratingDetailButton = (Button)view.findViewById(R.id.ecoupon_detail_remark_more);
        ratingDetailButton.setOnClickListener(this);
        return view;
    }

    @Override
    public void fillData() {
        // Stays 0 when the average score is missing or not a number: parseFloat throws
        // NullPointerException for null and NumberFormatException for text like "abc", and both
        // are swallowed.
        float remark=0;
        try{
            remark = Float.parseFloat(mECouponDetail.getMerchandisAvgScore());
        }catch(NumberFormatException e){                    
            
        }catch(NullPointerException e){
            
        }
        // A score of "4.5" shows 4.5 stars plus the text; "0", null or unparsable input hides both
        // and switches the title to the no-rating hint.
        if(remark>0){
            ratingBar.setRating(remark);
            ratingBar.setVisibility(View.VISIBLE);
            remarkValue.setVisibility(View.VISIBLE);
        }else{
            ratingBar.setVisibility(View.GONE);
            remarkValue.setVisibility(View.GONE);
            remarkHint.setText(R.string.ecoupon_detail_remark_none_hint);
        }
        // Runs in both branches, so the raw score text is set even when the view is hidden.
        remarkValue.setText(mECouponDetail.getMerchandisAvgScore());
        
        //销售量，如果为空或为0，则不显示
        if(TextUtils.isEmpty(mECouponDetail.getSalesVolume()) || mECouponDetail.getSalesVolume().equals("0")){
            salesCountValue.setVisibility(View.GONE);
        }else {
            // A volume of "128" is formatted into the sales-count string resource; an exact "0" or
            // empty value hides the line instead.
            salesCountValue.setText(getContext().getString(R.string.ecoupon_detail_remark_sales_count,mECouponDetail.getSalesVolume()));
        }
        salerName.setText(mECouponDetail.getSellerNick());
    }
}
