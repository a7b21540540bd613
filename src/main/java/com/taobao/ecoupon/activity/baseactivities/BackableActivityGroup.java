/*
 * Activity group that keeps its own history of child activities. startChildActivity pushes each id
 * and intent onto a stack and shows that child in the container. Back pops the stack and re-shows
 * the entry beneath it, and with one entry or fewer it finishes the group with the slide-out
 * animation. setContentView(layout, container) must run before any child starts, since
 * replaceCurrentActivity puts the child's decor view into that container.
 */
package com.taobao.ecoupon.activity.baseactivities;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.taobao.statistic.TBS;

import java.util.Stack;

public class BackableActivityGroup extends BaseActivityGroup {
    /**
     * These fields are separate from BaseActivityGroup's private fields of the same names, so the
     * overrides here set and use these copies.
     */
    private LocalActivityManager mLocalActivityManager;
    private Stack<IntentHistory> mActivityIdStack;
    private ViewGroup mContainerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivityIdStack = new Stack<IntentHistory>();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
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

    /**
     * Walks getParent() to the outermost activity; returns null when this group has no parent.
     */
    public Activity getTopActivityGroup() {
        Activity parent = getParent();
        Activity ret = parent;
        while (parent != null) {
            ret = parent;
            parent = parent.getParent();
        }
        return ret;
    }

    public void onBack( View view ) {
        onBackPressed();
    }

    @Override
    public void startChildActivity( String childId, Intent intent) {
        mActivityIdStack.push(new IntentHistory( childId, intent ));

        replaceCurrentActivity( childId, intent);
    }

    @Override
    public void setContentView(int layoutId, int containId) {
        setContentView(layoutId);

        mContainerView = (ViewGroup)findViewById(containId);
    }

    public int getChildActivityNum() {
        return mActivityIdStack == null ? 0: mActivityIdStack.size();
    }

    @Override
    public void onBackPressed() {
        // The stack top is the child on screen, so it is popped and the entry beneath is started
        // again by its id and intent.
        if( mActivityIdStack.size() > 1 ) {
            TBS.Page.goBack();
            mActivityIdStack.pop();
            IntentHistory item = mActivityIdStack.peek();
            replaceCurrentActivity( item.id, item.intent);
        } else {
            super.onBackPressed();
            setFinishAnimation();
        }
    }

    protected void replaceCurrentActivity( String childId, Intent intent ) {
        if(mLocalActivityManager == null) {
            mLocalActivityManager = getLocalActivityManager();
        }
        Window window = mLocalActivityManager.startActivity( childId, intent );
        // The old child's focus is cleared before swapping, and the new decor view asks for focus
        // only after it is attached and resumed.
        View focused = getCurrentFocus();
        if (focused != null) {
            focused.clearFocus();
        }

        if(window !=null ) {
            View tempView = window.getDecorView();

            mContainerView.removeAllViews();
            mContainerView.addView(tempView);

            mLocalActivityManager.dispatchResume();
            tempView.requestFocus();
        }
    }
}
