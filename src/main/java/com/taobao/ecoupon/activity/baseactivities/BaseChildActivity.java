/*
 * Base for activities that run either standalone or inside a tree whose outermost activity is a
 * MainActivity. When embedded, back goes to that top activity, and new activities are started
 * through it, or through the direct parent group for startActivity(id, intent). The slide
 * animation is then applied to the activity that did the start. Otherwise the plain BaseActivity
 * paths are used.
 */
package com.taobao.ecoupon.activity.baseactivities;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;

import com.taobao.ecoupon.GlobalConfig;
import com.taobao.ecoupon.R;
import com.taobao.ecoupon.activity.LoginActivity;
import com.taobao.ecoupon.activity.MainActivity;

public class BaseChildActivity extends BaseActivity {
    /**
     * Same parent walk as in BackableActivityGroup; it yields null with no parent, so isEmbedded
     * is then false.
     */
    protected Activity getTopActivityGroup() {
        Activity parent = getParent();
        Activity ret = parent;
        while (parent != null) {
            ret = parent;
            parent = parent.getParent();
        }
        return ret;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_SETTINGS )
            return true;
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_SETTINGS)
            return true;
        return super.onKeyUp(keyCode, event);
    }

    protected boolean isEmbedded() {
        Activity topGroup = getTopActivityGroup();
        return topGroup instanceof MainActivity;
    }

    protected void goBack() {
        if (isEmbedded()) {
            getTopActivityGroup().onBackPressed();
        } else
            onBackPressed();
    }

    protected void startActivity(String id, Intent intent) {
        if (isEmbedded()) {
            // When embedded, the direct parent is cast to BackableActivityGroup, and the child
            // goes onto its history stack so back returns here.
            BackableActivityGroup parentGroup = (BackableActivityGroup) getParent();
            parentGroup.startChildActivity(id, intent);
            setStartAnimation(parentGroup);
        } else {
            // Goes through the overridden startActivity below, which takes the non-embedded
            // branch.
            startActivity(intent);
            setStartAnimation();
        }
    }

    protected void startActivityWithResult(Intent intent, int request) {
        if (isEmbedded()) {
            MainActivity topActivity = (MainActivity) getTopActivityGroup();
            // The intent and request code are handed to the top MainActivity instead of being
            // started from this child.
            topActivity.startActivitForResultFromChild(intent, request);
            setStartAnimation(topActivity);
        } else {
            super.startActivityForResult(intent, request);
            setStartAnimation();
        }
    }

    @Override
    public void startActivity(Intent intent) {
        if (isEmbedded()) {
            MainActivity topActivity = (MainActivity) getTopActivityGroup();
            topActivity.startActivity(intent);
            setStartAnimation(topActivity);
        } else {
            super.startActivity(intent);
            setStartAnimation();
        }
    }

    @Override
    public void requestLogin() {
        Intent intent = new Intent(this, LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Routed through startActivityWithResult, so an embedded child's login request goes
        // through the top MainActivity.
        startActivityWithResult(intent, GlobalConfig.getLoginRID());
    }

    /**
     * Null-checked because getTopActivityGroup returns null for an activity with no parent.
     */
    protected void setStartAnimation(Activity activity) {
        if( activity!=null )
            activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }
}
