/*
 * Base for activity groups that host child activities inside one container view through the
 * LocalActivityManager, with the same TBS page reporting and slide animations as BaseActivity. A
 * subclass calls setContentView(layout, container) first. startChildActivity then starts a child
 * by id and swaps its decor view into that container, while startChildActivityForView only returns
 * the decor view for the caller to place. Settings and Menu keys are swallowed.
 */
package com.taobao.ecoupon.activity.baseactivities;

import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;

import com.taobao.ecoupon.EcouponInitializer;
import com.taobao.ecoupon.R;
import com.taobao.statistic.TBS;

public class BaseActivityGroup extends ActivityGroup{
	/**
	 * Set only by setContentView(int, int); replaceCurrentActivity needs it non-null.
	 */
	private ViewGroup mContainerView;
	
    /**
     * Fetched lazily by whichever accessor runs first, then reused.
     */
    private LocalActivityManager mLocalActivityManager;
    
    public void onBack( View view )
    {
        onBackPressed();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Both keys are consumed on down and up, so neither reaches the default handling.
        if (keyCode == KeyEvent.KEYCODE_SETTINGS || keyCode == KeyEvent.KEYCODE_MENU)
            return true;
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_SETTINGS || keyCode == KeyEvent.KEYCODE_MENU)
            return true;
        return super.onKeyUp(keyCode, event);
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // TBS is set up before the page is created, in the same order as
        // BaseActivity.onCreateHeadline.
        EcouponInitializer.initTBS(getApplicationContext());
        TBS.Page.create(getPageName());
    }

    public void startChildActivity( String childId, Intent intent) {
        replaceCurrentActivity( childId, intent);
    }

    public void setContentView(int layoutId, int containId) {
        setContentView(layoutId);

        mContainerView = (ViewGroup)findViewById(containId);
    }

    protected String getPageName() {
        return "BaseActivityGroup";
    }

    protected final void onPostDestroy() {
        EcouponInitializer.uninitTBS();
    }

    @Override
    protected void onResume() {
        // Here enter is reported after super.onResume, unlike in BaseActivity.
        super.onResume();
        TBS.Page.enter(getPageName());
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
        setFinishAnimation();
    }

    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
        setStartAnimation();
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode ) {
        super.startActivityForResult(intent, requestCode);
        setStartAnimation();
    }

    /**
     * Starts the child with the given id and returns its decor view without attaching it or
     * dispatching resume; returns null when no window comes back.
     */
    protected View startChildActivityForView( String childId, Intent intent ) {
        if(mLocalActivityManager == null) {
            mLocalActivityManager = getLocalActivityManager();
        }

        Window window = mLocalActivityManager.startActivity( childId, intent );

        View ret = null;
        if(window != null) {
            ret = window.getDecorView();
        }
        return ret;
    }

    protected void replaceCurrentActivity( String childId, Intent intent ) {
        if(mLocalActivityManager == null) {
            mLocalActivityManager = getLocalActivityManager();
        }
        Window window = mLocalActivityManager.startActivity( childId, intent );

        if(window !=null ) {
            View tempView = window.getDecorView();
            // The container is emptied first so only the new child shows.
            mContainerView.removeAllViews();

            // Detach the decor view from any previous container before re-adding it
            ViewParent parent = tempView.getParent();
            if(parent instanceof  ViewGroup)
                ((ViewGroup)parent).removeView(tempView);
            mContainerView.addView(tempView);

            // Resume is dispatched only after the decor view is attached.
            mLocalActivityManager.dispatchResume();
        }
    }


    protected DisplayMetrics getDisplayMetrics()
    {
        DisplayMetrics tempDisplayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(tempDisplayMetrics);
        return tempDisplayMetrics;
    }

    protected Rect getVisibleRect()
    {
        Rect rect = new Rect();
        getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
        return rect;
    }
    
    /**
     * Public accessor sharing the same lazily cached manager.
     */
    public LocalActivityManager getActivityManager() {
    	if(mLocalActivityManager == null) {
            mLocalActivityManager = getLocalActivityManager();
        }
    	return mLocalActivityManager;
    }

    protected void setStartAnimation() {
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    protected void setFinishAnimation() {
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

}
