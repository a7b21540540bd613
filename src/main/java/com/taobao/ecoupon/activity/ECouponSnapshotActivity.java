/*
 * Renders an e-coupon snapshot, passed as a serialized extra, in a WebView. The title and validity
 * text are HTML-escaped, then followed by the snapshot's HTML or by a notice when it is empty, and
 * every img tag is rewritten to full width before loading. Back first steps through the WebView's
 * history and leaves the page only when none remains.
 */
package com.taobao.ecoupon.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;
import android.widget.TextView;

import com.taobao.ecoupon.R;
import com.taobao.ecoupon.activity.baseactivities.BaseActivity;
import com.taobao.ecoupon.model.ECouponDetailSnapshot;
import com.taobao.statistic.TBS;

public class ECouponSnapshotActivity extends BaseActivity {
    
    private WebView snapshotView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ecoupon_snapshot);
        
        ((TextView)findViewById(R.id.title)).setText(R.string.product_snapshot_title);
        
        snapshotView = (WebView)findViewById(R.id.snapshot_view);
        ECouponDetailSnapshot ecoupon = (ECouponDetailSnapshot)getIntent()
                .getSerializableExtra(getString(R.string.product_detail_extra_ecoupon_detail));
        initWebView(ecoupon);
    }
    
    @Override
    public void onBackPressed() {
        if(snapshotView != null && snapshotView.canGoBack()){
            // The page-tracking back step is reported here, because the activity itself stays on
            // screen while the WebView goes back.
            TBS.Page.goBack();
            snapshotView.goBack();
        }else{
            super.onBackPressed();
        }
    }
    @Override
    protected String getPageName() {
        return "宝贝快照";
    }
    
    private void initWebView(ECouponDetailSnapshot snapshot) {
        if(snapshotView != null){
            snapshotView.loadDataWithBaseURL("", makeWebViewContent(snapshot), "text/html", "utf-8", "");
            snapshotView.getSettings().setBuiltInZoomControls(true);
            snapshotView.getSettings().setSupportZoom(true);
        }


    }
    
    // 图片宽度统一设为100%，src之前的其它属性被去掉
    private String parseContentSetImageWidth(String content){
        // In each img tag, the attributes up to the last " src=" are replaced by width="100%". For
        // example, <img alt="a" src="x.png"> becomes <img width="100%" src="x.png">. Tags without
        // " src=" stay unchanged.
        return content.replaceAll("<img([^>]*) src=", "<img width=\"100%\" src=");
    }
    
    private String makeWebViewContent(ECouponDetailSnapshot snapshot) {
        if (snapshot != null) {
            StringBuilder sb = new StringBuilder();
            sb.append("&nbsp;&nbsp;商品名称：");
            // String.valueOf turns a null title into the text "null" instead of failing, and
            // htmlEncode makes the value show as text rather than markup.
            sb.append(TextUtils.htmlEncode(String.valueOf(snapshot.getTitle())));
            sb.append("</br>");
            sb.append("&nbsp;&nbsp;使用期限：");
            sb.append(TextUtils.htmlEncode(String.valueOf(snapshot.getValidateInfo())));
            sb.append("</br>");
            
            if(TextUtils.isEmpty(snapshot.getSnapshot())){
                sb.append("<p>优惠券已下架</p>");
            }else{
                // The snapshot body is appended unescaped, because it is HTML meant to be
                // rendered.
                sb.append(snapshot.getSnapshot());
            }
            String content = sb.toString();
            return parseContentSetImageWidth(content);
        }
        // A null snapshot yields this plain error text as the whole page content.
        return "获取优惠券信息出错";
    }

}
