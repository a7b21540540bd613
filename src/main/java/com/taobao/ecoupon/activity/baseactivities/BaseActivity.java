/*
 * Common base for the app's activities. It reports each page's life to TBS under getPageName():
 * create in onCreate, enter on resume, leave on pause, destroy then uninit on destroy, and goBack
 * on back. Every touch also goes to a gesture detector built on GoBackGestureListener. Starts and
 * finishes are paired with slide animations. The other helpers look up a view by id and set its
 * text, image, background, clickability or visibility, doing nothing when the id finds no view.
 */
package com.taobao.ecoupon.activity.baseactivities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.taobao.ecoupon.ECouponApplication;
import com.taobao.ecoupon.EcouponInitializer;
import com.taobao.ecoupon.GlobalConfig;
import com.taobao.ecoupon.R;
import com.taobao.ecoupon.activity.LoginActivity;
import com.taobao.ecoupon.activity.NearbyActivity;
import com.taobao.ecoupon.gestures.GoBackGestureListener;
import com.taobao.statistic.TBS;

public class BaseActivity extends Activity
{
    /**
     * Request codes for subclasses; requestLogin uses GlobalConfig.getLoginRID() instead.
     */
    protected static final int MY_REQUEST_LOGIN = 1;
    protected static final int ECOUPON_DETAIL_REQUEST_LOGIN = 2;

    /**
     * Built in onCreate and fed every touch in dispatchTouchEvent.
     */
    private GestureDetector mGestureDetector;

    protected void setViewText(int viewId,String body)
    {
        TextView tempTextView = (TextView) findViewById(viewId);
        if (tempTextView != null)
        {
            tempTextView.setText(body);
        }
    }

    public void onGobackBtnClicked(View view)
    {
        onBackPressed();
    }

    public void onBack(View view)
    {
        onBackPressed();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The settings key is consumed on both down and up, so it never reaches the default
        // handling.
        if (keyCode == KeyEvent.KEYCODE_SETTINGS)
            return true;
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_SETTINGS)
            return true;
        return super.onKeyUp(keyCode, event);
    }


    public void onRefreshBtnClicked(View view)
    {
        // Re-runs onCreate on the same instance with an empty Bundle instead of restarting the
        // activity, so subclass setup, the TBS page create and the gesture detector all run again.
        onCreate(new Bundle());
    }
    
    public void onSetNetworkBtnClicked(View view)
    {
        // Opens the system settings screen by its action string; it goes through the overridden
        // startActivity, so the slide-in animation applies.
        Intent intent = new Intent("android.settings.SETTINGS");
        startActivity(intent);
    }

    protected void setTitle(String title) {
        TextView tempTextView = (TextView) findViewById(R.id.title);
        if (tempTextView != null) {
                tempTextView.setText(title);
        }
    }

    /**
     * 设置视图的图片,根据url
     * @param url 为空时不处理
     */
    protected void setViewImage(int viewId,String url)
    {
        // Null or empty URLs return at once; the application's image downloader is given the
        // ImageView and fills it itself.
        if(null == url||url.equals(""))
            return;
        ImageView tempImageView = (ImageView) findViewById(viewId);
        if (tempImageView != null)
        {
            ECouponApplication tempApplication = (ECouponApplication) getApplication();
            if (tempApplication != null)
            {
                tempApplication.getImageDownloader().download( url, tempImageView );
            }
        }
    }

    /**
     * 设置视图的图片,根据图片资源标识
     * @param viewId 视图编号
     * @param resId 图片编号
     */
    protected void setViewImage(int viewId,int resId)
    {
        ImageView tempImageView = (ImageView) findViewById(viewId);
        if (tempImageView != null) {
            tempImageView.setImageResource(resId);
        }
    }

    /**
     * 设置视图背景图片
     */
    protected void setViewBackground(int viewId,int resId)
    {
        View tempView = findViewById(viewId);
        if (tempView != null)
        {
            tempView.setBackgroundResource(resId);
        }
    }
    
    /**
     * 设置视图可点击
     */
    protected void setViewClickable(int viewId)
    {
        View tempView = findViewById(viewId);
        if (tempView != null)
        {
            tempView.setClickable(true);
        }
    }
    
    /**
     * 设置视图不可点击
     */
    protected void setViewUnClickable(int viewId)
    {
        View tempView = findViewById(viewId);
        if (tempView != null)
        {
            tempView.setClickable(false);
        }
    }

    protected void removeView( int id ) {
        View view = findViewById(id);
        if(view != null)
                view.setVisibility(View.GONE);
    }

    protected void showView( int id ) {
        View view = findViewById(id);
        if(view!=null)
            view.setVisibility(View.VISIBLE);
    }

    protected void hideView( int id ) {
        View view = findViewById(id);
        if(view!=null)
            view.setVisibility(View.INVISIBLE);
    }

    protected void hideIMM()
    {
        // The soft keyboard is hidden only when some view has focus, because its window token is
        // needed.
        if (getCurrentFocus() != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * 获取设备的显示参数
     */
    protected DisplayMetrics getDisplayMetrics()
    {
        DisplayMetrics tempDisplayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(tempDisplayMetrics);
        return tempDisplayMetrics;
    }

    /**
     * 获取设备或模拟器屏幕可见区域
     */
    protected Rect getVisibleRect()
    {
        Rect rect = new Rect();
        getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
        return rect;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called right after super.onCreate, so TBS is set up before the page is created; a
        // subclass that overrides onCreateHeadline replaces both steps.
        onCreateHeadline();
        mGestureDetector = new GestureDetector(this, new GoBackGestureListener(this));
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The detector sees every touch first, but its result is ignored, so normal dispatch
        // always runs as well.
        mGestureDetector.onTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }

    protected void onCreateHeadline() {
        EcouponInitializer.initTBS(getApplicationContext());
        TBS.Page.create(getPageName());
    }

    protected String getPageName() {
        return "BasePageName";
    }

    /**
     * Final, and run last in onDestroy, after the TBS page is destroyed.
     */
    protected final void onPostDestroy() {
        EcouponInitializer.uninitTBS();
    }

    @Override
    protected void onResume() {
        // enter is reported before super.onResume, and leave before super.onPause.
        TBS.Page.enter(getPageName());
        super.onResume();
    }

    @Override
    protected void onPause() {
        TBS.Page.leave(getPageName());
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        TBS.Page.destroy(getPageName());
        onPostDestroy();
    }

    @Override
    public void onBackPressed() {
        TBS.Page.goBack();

        super.onBackPressed();
        // overridePendingTransition applies to the transition just requested, so it has to follow
        // super.onBackPressed.
        setFinishAnimation();
    }

    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);

        // Same order as on finish: the animation call comes after the start it changes.
        setStartAnimation();
    }

    /**
     * Starts without the slide-in animation, for callers that set their own transition.
     */
    public void origStartActivity(Intent intent) {
        super.startActivity(intent);
    }


    protected void gotoNearbyHome() {
        Intent intent = new Intent( this, NearbyActivity.class );
        // CLEAR_TOP with SINGLE_TOP brings an existing NearbyActivity forward and drops the
        // activities above it; this one then finishes with the back animation.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        origStartActivity(intent);
        finish();
        setFinishAnimation();
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode ) {
        super.startActivityForResult(intent, requestCode);
        setStartAnimation();
    }

    public void requestLogin() {
        Intent intent = new Intent(this, LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The result comes back to onActivityResult under GlobalConfig.getLoginRID(); SINGLE_TOP
        // keeps a login screen already on top from being stacked again.
        startActivityForResult(intent, GlobalConfig.getLoginRID());
    }

    protected void setStartAnimation() {
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    protected void setFinishAnimation() {
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

}
