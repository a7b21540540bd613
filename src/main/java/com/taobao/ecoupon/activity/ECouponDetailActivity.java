/*
 * Shows the details of one coupon item, named by an auction id in the launching intent.
 * initContentView binds the current layout's views, shows the progress bar and starts an
 * asynchronous detail query. Its observer rebuilds the detail modules, then either fills the
 * module list, price, buy button and save toggle, or swaps in an error layout. mECouponDetail
 * holds the shown result, and the buy, share and save actions read it afterwards. Buying needs a
 * logged-in user, so a login screen is opened first if needed and the purchase resumes in
 * onActivityResult. The share panel slides in over a dimmed layer that fades in and out.
 */
package com.taobao.ecoupon.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.amap.mapapi.core.GeoPoint;
import com.taobao.ecoupon.R;
import com.taobao.ecoupon.activity.baseactivities.BaseActivity;
import com.taobao.ecoupon.adapter.ECouponDetailModuleAdapter;
import com.taobao.ecoupon.location.LocationManager;
import com.taobao.ecoupon.model.ECouponDetail;
import com.taobao.ecoupon.model.ECouponSummary;
import com.taobao.ecoupon.model.UserInfo;
import com.taobao.ecoupon.storage.StorageHelper;
import com.taobao.ecoupon.transaction.QueryECouponDetailTransaction;
import com.taobao.ecoupon.uihelper.UiHelper;
import com.taobao.ecoupon.view.ShareSnsChoicePanel;
import com.taobao.ecoupon.view.UmpInfoPopupWindow;
import com.taobao.ecoupon.view.detail.ECouponDetailModule;
import com.taobao.ecoupon.view.detail.ECouponDetailModuleHeader;
import com.taobao.ecoupon.view.detail.ECouponDetailModuleNotice;
import com.taobao.ecoupon.view.detail.ECouponDetailModuleRefund;
import com.taobao.ecoupon.view.detail.ECouponDetailModuleRelate;
import com.taobao.ecoupon.view.detail.ECouponDetailModuleRemark;
import com.taobao.ecoupon.view.detail.ECouponDetailModuleService;
import com.taobao.ecoupon.view.detail.ECouponDetailModuleStore;
import com.taobao.statistic.TBS;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONException;

public class ECouponDetailActivity extends BaseActivity {
    
    public static final String GROUP_ID = "ECOUPON_DETAIL_ACTIVITY";
    
    /**
     * Request code whose result 1 in onActivityResult reloads the whole page from the current
     * intent.
     */
    public static final int ECOUPON_DETAIL_REQUEST_LOGIN_UMP = 20;
    /**
     * Status values 0 and this one both show the detail page, and this one also turns the buy
     * button into its sold-out state. Any other status makes onSuccess show the sold-out error
     * page.
     */
    public static final int AUCTION_STATUS_JU_SOLDOUT = -6;
    
    private View mContentView;
    private TextView bottomPriceValue;
    private View dismissLayer;
    private ShareSnsChoicePanel mShareSnsChoice;

    private List<ECouponDetailModule> mModuleList;
    private ECouponDetailModuleAdapter mAdapter;
    private ListView mModulesListView;
    private String mAuctionId;
    /**
     * Position from the launching intent, passed on to the store module. It may be null when the
     * intent has no such extra.
     */
    private GeoPoint mViewPoint;
    /**
     * When true, back opens the nearby home page instead of finishing this page.
     */
    private boolean mBackToNearby;
    private ECouponDetail mECouponDetail;
    
    @Override
    protected String getPageName(){
    	return "券券详情";
    }
    
    @Override
    public void onGobackBtnClicked(View view) {
    	onBackPressed();
    }
    
    @Override
    public void onBackPressed() {
        // The statistics call runs before either branch, so it is recorded for both back paths.
        TBS.Page.goBack();
        if(!mBackToNearby){
            super.onBackPressed();
        }else{
            gotoNearbyHome();
        }
    }

    public void onBuyButtonClicked(View view) {
        if (UserInfo.isValid()) { // 已登录
            requestBuy();
        } else { // 未登录
            // SINGLE_TOP reuses a login page that is already on top. The result comes back under
            // ECOUPON_DETAIL_REQUEST_LOGIN, and result 1 continues with requestBuy.
            Intent intent = new Intent(this, LoginActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivityForResult(intent,
                                   ECOUPON_DETAIL_REQUEST_LOGIN);
        }
    }

    public void onShareButtonClicked(View view) {
        // mModuleList stays null until the query result reaches beforePost, so in that case only
        // the detail is shared. Otherwise item 0 is cast to the header because initModuleList
        // always adds the header first.
        if (mModuleList == null || mModuleList.isEmpty()){
            mShareSnsChoice.setAppData(mECouponDetail);
        }
        else{
            ECouponDetailModuleHeader header =
                    (ECouponDetailModuleHeader) mAdapter.getItem(0);
            Bitmap bm = header.getThumbnailDrawable();
            mShareSnsChoice.setAppData(mECouponDetail, bm, mModulesListView);
        }
        mShareSnsChoice.setButtonCallbackListener(snsCallbackListener);
        // Scrolls back to the first row, where the header sits, before the panel is shown.
        mModulesListView.smoothScrollToPosition(0);
        animationShowShare();
    }
    
    /**
     * Each panel button hides the dim layer. Every button except close also triggers the panel's
     * hide animation here.
     */
    private DialogInterface.OnClickListener snsCallbackListener = new DialogInterface.OnClickListener() {
        
        @Override
        public void onClick(DialogInterface dialog, int which) {
            animationHideShare();
            if(which != R.id.close_button){
                mShareSnsChoice.animationHide();
            }
        }
    };
    
    private void animationShowShare() {
        // The layer is shown at black with alpha 127 (about half opacity) and faded from 0 to 1
        // over 300 ms, while the panel animates in.
        Animation alphaAni = new AlphaAnimation(0.0f,1.0f);
        alphaAni.setDuration(300);
        showView(R.id.dismiss_layer);
        findViewById(R.id.dismiss_layer).setBackgroundColor(Color.argb(127, 0, 0, 0));
        findViewById(R.id.dismiss_layer).startAnimation(alphaAni);
        mShareSnsChoice.animationShow();
    }
    
    private void animationHideShare() {
        Animation alphaAni = new AlphaAnimation(1.0f,0.0f);
        alphaAni.setDuration(300);
        findViewById(R.id.dismiss_layer).startAnimation(alphaAni);
        // The layer is hidden and made transparent only when the fade ends, so it stays visible
        // while it fades out.
        alphaAni.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                hideView(R.id.dismiss_layer);
                findViewById(R.id.dismiss_layer).setBackgroundColor(Color.argb(0, 0, 0, 0));
            }
        });
    }
    

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ecoupon_detail_list);

        Intent intent = getIntent();
        // 存储是否是从券券首页跳转过来的
        if (intent != null) {
            mBackToNearby = intent.getBooleanExtra(getString(R.string.back_to_nearbyhome), false);
        }
        
        initContentView(intent);

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A SINGLE_TOP or CLEAR_TOP launch of this open page shows the coupon it names, on a
        // fresh layout in case an error page replaced it.
        setIntent(intent);
        setContentView(R.layout.activity_ecoupon_detail_list);
        mBackToNearby = intent.getBooleanExtra(getString(R.string.back_to_nearbyhome), false);
        initContentView(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result 1 from the login page means the user is now logged in, so the purchase continues
        // without a second tap.
        if (requestCode == ECOUPON_DETAIL_REQUEST_LOGIN && resultCode == 1) {
            requestBuy();
        }

        if(requestCode == ECOUPON_DETAIL_REQUEST_LOGIN_UMP && resultCode == 1){
            // 重新初始化页面
            Intent intent = getIntent();
            initContentView(intent);
        }
        
        // A result of 110 under this layout-id request code acts like a buy tap, including the
        // login check. The view argument is not read by onBuyButtonClicked, so passing null is
        // fine.
        if (requestCode == R.layout.activity_product_detail && resultCode == 110){
            onBuyButtonClicked(null);
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onPause() {
        // 退出时，关闭ump弹框
        UmpInfoPopupWindow popup = UmpInfoPopupWindow.getInstance(ECouponDetailActivity.this);
        // The dim layer sits behind the popup, so it is hidden together with it.
        if (popup.isShowing()) {
            popup.dismiss();
            dismissLayer.setVisibility(View.GONE);
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The popup's views were inflated from this page, so it goes with the page.
        UmpInfoPopupWindow.release(this);
        super.onDestroy();
    }

    

    @Override
    public void onBack(View view) {
        onBackPressed();
    }
    
    private void initContentView(Intent intent){
        // A null intent leaves the page untouched and starts no query.
        if (intent != null) {
            mAuctionId =
                    intent.getStringExtra(getString(R.string.query_store_ecoupon_extra_auctionid));
            mViewPoint = intent.getParcelableExtra(getString(R.string.query_store_ecoupon_view_pos));

            // 初始化控件Id对象，并设置监听器对象的属性
            initViews();

            // The progress bar stays visible and the content stays hidden until one of the
            // observer callbacks answers.
            showProgressBar();
            hideDetailViews();
            initDetailInfoViews();
        }
    }
    
    private void showProgressBar(){
        View progressBar = findViewById(R.id.ecoupon_detail_progress_bar);
        if(progressBar != null){
            progressBar.setVisibility(View.VISIBLE);
        }
    }
    
    private void stopProgressBar(){
        View progressBar = findViewById(R.id.ecoupon_detail_progress_bar);
        if(progressBar != null){
            progressBar.setVisibility(View.GONE);
        }
    }
    
    private void hideDetailViews(){
        if(mContentView != null){
            mContentView.setVisibility(View.GONE);
        }
    }
    
    /**
     * The buy button state depends on stock first. A sold-out status is handled entirely in
     * checkOnStock. Otherwise the button is enabled once the current time is not before the
     * discount begin time. For example, a begin time one hour ahead leaves it disabled with the
     * not-started text, while a begin time equal to now enables it.
     */
    private void showDetailViews(ECouponDetail ecouponDetail){
        if(mContentView != null){
            mContentView.setVisibility(View.VISIBLE);
        }
        findViewById(R.id.ecoupon_detail_share).setVisibility(View.VISIBLE);
        bottomPriceValue.setText(ecouponDetail.getPrice());

        if (checkOnStock(ecouponDetail)) {
            Calendar startCal = Calendar.getInstance();
            startCal.setTimeInMillis(ecouponDetail.getDiscountBeginDate());
            Calendar rightNow = Calendar.getInstance();
            showBeginView(!rightNow.before(startCal));
        }
    }
    
    /**
     * A coupon counts as saved when its auction id is a key in the saved-coupon preferences. Each
     * toggle checks that key again rather than reading isChecked. If the key is present it is
     * removed, otherwise a JSON summary of the detail is stored under it. commit writes the change
     * synchronously before the toast appears.
     */
    private void showSaveECoupon(){
        ToggleButton savedEcouponView = (ToggleButton)findViewById(R.id.bt_savecoupon);
        savedEcouponView.setVisibility(View.VISIBLE);
        if(savedEcouponView != null) {
            final SharedPreferences sharedPre = StorageHelper.getSavedECouponSharedPreferences();
            boolean initCheck = sharedPre.contains(mECouponDetail.getAuctionId());
            savedEcouponView.setChecked(initCheck);
            savedEcouponView.setOnCheckedChangeListener(new ToggleButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if(sharedPre != null) {
                        SharedPreferences.Editor editor = sharedPre.edit();
                        if(sharedPre.contains(mECouponDetail.getAuctionId())) {
                            editor.remove(mECouponDetail.getAuctionId());
                            editor.commit();
                            UiHelper.showToast(getString(R.string.ecoupon_cancel_save_hint), false);
                        } else {
                            try {
                                editor.putString(
                                        mECouponDetail.getAuctionId(),
                                        ECouponSummary.createFromDetail(mECouponDetail)
                                                .toJSONObject().toString());
                                editor.commit();
                                UiHelper.showToast(getString(R.string.ecoupon_saved_hint), false);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            });
            
        }
    }
    
    private void initDetailInfoViews() {
        queryEcouponDetail(null);
   }
    
    private void queryEcouponDetail(LocationManager locationManager){
        // A non-null result first passes through beforePost, which builds the module list and
        // starts each module's load. onSuccess then hands that same list to the adapter through
        // setModuleList.
        QueryECouponDetailTransaction.QueryECouponDetailTransObserver observer = new QueryECouponDetailTransaction.QueryECouponDetailTransObserver() {
            
            @Override
            public void beforePost(ECouponDetail result) {
                if(result != null){
                    // A fresh list is built on every query, so a reload after the UMP login does
                    // not reuse the old module instances.
                    mModuleList = initModuleList();//在这个方法中都需要初始化所有模块
                    
                    for(int i = 0;i<mModuleList.size();i++){
                        ECouponDetailModule item = mModuleList.get(i);
                        item.asyncLoad(result);
                    }
                }
            }

            @Override
            public void onSuccess(ECouponDetail result) {
                stopProgressBar();
                // A status other than on sale and sold out (which the buy button shows) replaces
                // the whole layout with the error page. After that, views found in initViews are no
                // longer on screen.
                if(result.getAuctionStatus() != 0 && result.getAuctionStatus() != AUCTION_STATUS_JU_SOLDOUT){//无货页面
                    setContentView(R.layout.activity_soldout_error_page);
                    findViewById(R.id.back_button).setVisibility(View.VISIBLE);
                }else{
                    setModuleList(result);
                    // mECouponDetail is assigned only here, for a shown result. requestBuy, the
                    // share panel and the save toggle all read it, so it must be set before
                    // showSaveECoupon.
                    mECouponDetail = result;
                    showDetailViews(result);
                    showSaveECoupon();
                }
            }

            @Override
            public void onError() {
                // The error layouts replace the whole screen, so their own back button has to be
                // made visible here.
                stopProgressBar();
              //网络错误页面
                setContentView(R.layout.activity_network_error_page);
                findViewById(R.id.back_button).setVisibility(View.VISIBLE);
            }

            @Override
            public void onFailed() {
                stopProgressBar();
                //无货页面
                setContentView(R.layout.activity_soldout_error_page);
                findViewById(R.id.back_button).setVisibility(View.VISIBLE);
            }
        };

        // No coordinates are sent for the query: both latitude and longitude are passed as NaN,
        // and only the auction id identifies the item.
        QueryECouponDetailTransaction.QueryECouponDetailTransParam queryDetailParam = new QueryECouponDetailTransaction.QueryECouponDetailTransParam(mAuctionId, Double.NaN, Double.NaN);
        QueryECouponDetailTransaction.queryEcouponDetail(queryDetailParam, observer, true);
    }

    // ------------------------------- ui control -------------------------------

    @Override
    protected void setTitle(String str) {
        // The null check leaves the title unchanged when the current layout has no title view.
        TextView tempTextView = (TextView) findViewById(R.id.title);
        if (tempTextView != null) {
            tempTextView.setText(str);
        }
    }

    /**
     * findViewById reads the layout that is current at call time, so this must run after
     * setContentView. These fields would otherwise point at views from a replaced layout.
     */
    private void initViews() {
        findViewById(R.id.back_button).setVisibility(View.VISIBLE);
        mContentView = findViewById(R.id.ecoupon_detail_content);
        mModulesListView = (ListView)findViewById(R.id.ecoupon_detail_module_list);
        dismissLayer = findViewById(R.id.dismiss_layer);
        bottomPriceValue = (TextView)findViewById(R.id.ecoupon_detail_bottom_price);
        mShareSnsChoice = (ShareSnsChoicePanel)findViewById(R.id.share_sns_choice);
        mShareSnsChoice.setActivity(this);
    }

    /**
     * The order of this list is the display order. Header must stay at index 0, because
     * onShareButtonClicked casts adapter item 0 to the header type.
     */
    private List<ECouponDetailModule> initModuleList(){
        List<ECouponDetailModule> moduleList = new ArrayList<ECouponDetailModule>();
        // The header gets the dim layer so it can use the same overlay as the share panel.
        moduleList.add(new ECouponDetailModuleHeader(this,dismissLayer));
        moduleList.add(new ECouponDetailModuleRefund(this));
        moduleList.add(new ECouponDetailModuleService(this));
        moduleList.add(new ECouponDetailModuleStore(this,mViewPoint));
        moduleList.add(new ECouponDetailModuleRemark(this));
        moduleList.add(new ECouponDetailModuleNotice(this));
        moduleList.add(new ECouponDetailModuleRelate(this));
        return moduleList;
    }
    
    private void setModuleList(ECouponDetail result){
        bottomPriceValue.setText(result.getPrice());
        
        //添加底部空白
        // Only once: after a UMP login the detail is queried again into the same list.
        if (mModulesListView.getFooterViewsCount() == 0) {
            mModulesListView.addFooterView(View.inflate(this, R.layout.module_ecoupon_detail_end, null));
        }
        // Wraps the list that beforePost built. A new adapter is created each time, so a reload
        // replaces the previous modules on screen.
        mAdapter = new ECouponDetailModuleAdapter(mModuleList);
        mModulesListView.setAdapter(mAdapter);
    }

    // check whether on sale inventory
    private boolean checkOnStock(ECouponDetail ecouponDetail) {
        // For the sold-out status, showBeginView(false) first disables the button and applies the
        // bottom-bar background. The text is then overwritten with the sold-out label, so the
        // button ends up disabled, showing sold out.
        boolean hasStock = true;
        if (ecouponDetail.getAuctionStatus() == AUCTION_STATUS_JU_SOLDOUT) {
            showBeginView(false);
            hasStock = false;
            setViewText(R.id.ecoupon_detail_buy_btn, "已抢光");
        }
        return hasStock;
    }

    /**
     * Text, background, clickability and enabled state are always switched together, so the button
     * never looks active while it is disabled.
     */
    private void showBeginView(boolean isBegin) {
        if (isBegin) {
            setViewText(R.id.ecoupon_detail_buy_btn, getString(R.string.ecoupon_detail_buy_btn_text));
            setViewBackground(R.id.ecoupon_detail_buy_btn, R.drawable.bg_button_ecoupon_detail_buy);
            setViewClickable(R.id.ecoupon_detail_buy_btn);
            findViewById(R.id.ecoupon_detail_buy_btn).setEnabled(true);
        } else {
            setViewText(R.id.ecoupon_detail_buy_btn, "即将开抢");
            setViewBackground(R.id.ecoupon_detail_buy_btn, R.drawable.bg_button_bottom_nav);
            setViewUnClickable(R.id.ecoupon_detail_buy_btn);
            findViewById(R.id.ecoupon_detail_buy_btn).setEnabled(false);
        }
    }

    // ------------------------- sku discount process ------------------------------------------

    // call SkuSelectActivity
    
    private void requestSkuSelection() {
        Intent intent = new Intent(this, SkuSelectActivity.class);
        // SKU selection receives only the auction id and item type. The price and limit are left
        // to that page.
        intent.putExtra(getString(R.string.sku_selection_extra_auctionid), mECouponDetail.getAuctionId());
        intent.putExtra(getString(R.string.sku_selection_extra_itemtype), mECouponDetail.getItemType());
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }


    // call ConfirmOrderActivity
    private void requestConfirmOrder() {
        // Confirming an order without a SKU needs the id, title, raw price, purchase limit and
        // item type, all read from the displayed detail.
        Intent intent = new Intent(this, ConfirmOrderActivity.class);
        intent.putExtra(getString(R.string.confirm_order_extra_auctionid),
                        mECouponDetail.getAuctionId());
        intent.putExtra(getString(R.string.confirm_order_extra_product_title),
                        mECouponDetail.getTitle());
        intent.putExtra(getString(R.string.confirm_order_extra_price),
                        mECouponDetail.getRawPrice());
        intent.putExtra(getString(R.string.confirm_order_extra_limit),
                        mECouponDetail.getLimitNum());
        intent.putExtra(getString(R.string.confirm_order_extra_itemtype),
                        mECouponDetail.getItemType());
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    
    private void requestBuy() {
        // Any nonzero hasSku value routes the purchase through SKU selection, and 0 goes straight
        // to order confirmation. This reads mECouponDetail, which is set only in onSuccess for a
        // shown result.
        if (mECouponDetail.getHasSku() != 0) {
            requestSkuSelection();
        } else {
            requestConfirmOrder();
        }
    }
}
