package com.taobao.ecoupon.gestures;

import android.app.Activity;
import android.view.GestureDetector;
import android.view.MotionEvent;

public class GoBackGestureListener extends GestureDetector.SimpleOnGestureListener {

    /**
     * Example: on a 720 px wide display the swipe must exceed 288 px.
     */
    private static final float SLIDE_RATIO = 0.4f;
    private int mSlideWidthThreshold;
    private Activity mActivity;
    /** The down time of the last gesture that went back. */
    private long mBackDownTime = -1;

    public GoBackGestureListener(Activity activity) {
        mActivity = activity;
        mSlideWidthThreshold = (int) (SLIDE_RATIO * activity.getWindowManager().getDefaultDisplay().getWidth());
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        int distantX = (int) (e2.getRawX() - e1.getRawX());
        int distantY = (int) (e2.getRawY() - e1.getRawY());
        // Deltas are signed, so only a rightward drag counts, and it must exceed the vertical
        // drag. This check runs on every scroll event of the gesture, and goes back once a gesture.
        if (distantX > distantY && distantX > mSlideWidthThreshold && e1.getDownTime() != mBackDownTime) {
            mBackDownTime = e1.getDownTime();
            mActivity.onBackPressed();
        }
        return super.onScroll(e1, e2, distanceX, distanceY);
    }

}
