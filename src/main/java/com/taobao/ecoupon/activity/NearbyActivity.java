/*
 * Hosts the nearby shop list as the main content and the map view as a full-width sliding menu
 * behind it, both as child activities of this group. Opening the menu moves the switch button from
 * the list to the map, copies the list's selector state to the map and hands it the first 30 shops
 * and the directory label; closing it moves the switch back. NearbyCategoryManager is wired to
 * both children's selection and dismiss listeners, and each launching intent's home param is
 * passed to it. Back dismisses selectors, then closes the menu, and otherwise needs a second press
 * within 3.5 seconds to quit.
 */
package com.taobao.ecoupon.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;

import com.taobao.ecoupon.R;
import com.taobao.ecoupon.activity.baseactivities.BackableActivityGroup;
import com.taobao.ecoupon.activity.params.NearbyHomeParam;
import com.taobao.ecoupon.model.UpdateHelper;
import com.taobao.ecoupon.uihelper.UiHelper;
import com.taobao.ecoupon.utils.NearbyCategoryManager;
import com.taobao.locallife.joybaselib.ui.slipviews.SlidingMenu;

public class NearbyActivity extends BackableActivityGroup {
    /**
     * Read from getCurrentActivity right after its child is started; the cast relies on that child
     * being the current one.
     */
    private NearbyHomeActivity mNearbyHomeActivity;
    private MapViewActivity mMapViewActivity;
    private SlidingMenu mMenu;
    private boolean mCouldExit = false;
    private Handler mHandler = new Handler();
    /**
     * Upper bound passed to NearbyHomeActivity.getShops when the map opens, so the map receives at
     * most 30 shops.
     */
    private static final int SHOW_SHOPS_IN_MAP_NUM = 30;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nearby, R.id.nearby_container);
        startChildActivity(NearbyHomeActivity.GROUP_ID, new Intent(
                NearbyActivity.this, NearbyHomeActivity.class));
        mNearbyHomeActivity = (NearbyHomeActivity) getCurrentActivity();
        mMenu = new SlidingMenu(this);
        mMenu.setMode(SlidingMenu.RIGHT);
        mMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
        mMenu.setShadowWidth(0);
        mMenu.setFadeDegree(0f);
        mMenu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
        // An offset of 0 lets the menu cover the whole width, and a scroll scale of 1 makes the
        // map slide in step with the content.
        mMenu.setBehindOffset(0);
        mMenu.setBehindScrollScale(1);
        // the map activity lives in the sliding menu behind the shop list
        mMenu.setMenu(startChildActivityForView(MapViewActivity.GROUP_ID,
                new Intent(NearbyActivity.this, MapViewActivity.class)));
        mMenu.setBackgroundColor(Color.WHITE);
        mMapViewActivity = (MapViewActivity) getCurrentActivity();
        mMenu.setOnOpenedListener(new SlidingMenu.OnOpenedListener() {

            @Override
            public void onOpened() {
                if (mNearbyHomeActivity != null && mMapViewActivity != null) {
                    mNearbyHomeActivity.hideMapSwitch();
                    mMapViewActivity.showNearbySwitch();
                    NearbyCategoryManager.copyNearbySelectorToMap();
                    // getShops returns null when the list has no fragment or no shops, and that
                    // null is passed on to the map unchanged.
                    mMapViewActivity.showShopList(mNearbyHomeActivity
                            .getShops(SHOW_SHOPS_IN_MAP_NUM));
                    mMapViewActivity.setCategoryText(mNearbyHomeActivity
                            .getCategoryText());
                }
            }
        });
        mMenu.setOnClosedListener(new SlidingMenu.OnClosedListener() {

            @Override
            public void onClosed() {
                if (mNearbyHomeActivity != null && mMapViewActivity != null) {
                    mMapViewActivity.hideNearbySwitch();
                    mNearbyHomeActivity.showMapSwitch();
                }
            }
        });
        // Needs both children to exist, so it runs only after both are started; list selections
        // then reach NearbyHomeActivity's listener and map selections reach MapViewActivity's.
        NearbyCategoryManager.init(this,
                mNearbyHomeActivity.getOnselectedListener(),
                mNearbyHomeActivity.getOnDismissLister(),
                mMapViewActivity.getOnSelectedListener(),
                mMapViewActivity.getDismissListener());
        // Feeds the launching intent through the same path as later intents, so a first start with
        // a nearby home param applies it too; with no extra, null is passed to setHomeParam.
        onNewIntent(getIntent());

        UpdateHelper.initUpdateHelper(this,
                new UpdateHelper.CheckeUpdateListener() {
                    @Override
                    public void checkUpdateFinish(UpdateHelper updateHelper) {
                        UpdateHelper helper = new UpdateHelper();
                        // getNeedUpdate is static; NEED_UPDATE shows a dismissible dialog (false),
                        // FORCE_UPDATE a forced one (true), and any other state shows nothing.
                        switch (UpdateHelper.getNeedUpdate()) {
                        case UpdateHelper.NEED_UPDATE:
                            helper.showUpdateDialog(
                                    NearbyActivity.this, false);
                            break;
                        case UpdateHelper.FORCE_UPDATE:
                            helper.showUpdateDialog(
                                    NearbyActivity.this, true);
                            break;
                        default:
                            break;
                        }
                    }
                });
    }

    /** A nearby link's filters (ActionViewReceiver) apply to the list. */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        NearbyCategoryManager.setHomeParam((NearbyHomeParam) intent.getParcelableExtra(getString(R.string.nearby_home_param)));
    }

    public boolean isSlipViewShowing() {
        return mMenu.isMenuShowing();
    }

    public void exitSlipView() {
        mMenu.showContent();
    }

    public void showSlipView() {
        mMenu.showMenu();
    }

    @Override
    protected String getPageName() {
        return "附近框架界面";
    }

    @Override
    public void onBackPressed() {
        // Any open selector popup is closed first, whichever branch follows.
        NearbyCategoryManager.dismiss();
        if (mMenu.isMenuShowing()) {
            exitSlipView();
        } else {
            checkExit();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The children route startActivityForResult through this parent, so their results arrive
        // here and must be forwarded to both.
        mNearbyHomeActivity.onActivityResult(requestCode, resultCode, data);
        mMapViewActivity.onActivityResult(requestCode, resultCode, data);
    }

    // exits only when back is pressed twice within the delay
    private void checkExit() {
        // A second press inside the window finishes the group and then ends the whole process with
        // System.exit.
        if (mCouldExit) {
            finish();
            System.exit(0);
        } else {
            UiHelper.showToast("请再按一次返回键退出券券", true);
            mCouldExit = true;
            // After 3500 ms the flag resets, so a later press shows the toast again instead of
            // exiting.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mCouldExit = false;
                }
            }, 3500);
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Runs after super.finish so the exit transition applies to this finish.
        setFinishAnimation();
    }
}
