package com.taobao.locallife.joybaselib.ui.slipviews;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

/**
 * Holds an activity's content above a menu view. The menu lies behind, on the left or right; when
 * it shows, the content slides aside by the menu's width (the screen width less the behind
 * offset), and the menu slides in with it by the behind scroll scale (1 = along with the content,
 * 0 = not at all). The state flips at once; the listeners are called when the slide ends.
 */
public class SlidingMenu extends ViewGroup {
	public static final int LEFT = 0;
	public static final int RIGHT = 1;
	/** touch mode: a horizontal swipe anywhere on the content moves the menu */
	public static final int TOUCHMODE_FULLSCREEN = 1;
	/** attach mode: the activity's content view (the child of android.R.id.content) slides */
	public static final int SLIDING_CONTENT = 1;

	private static final int SLIDE_DURATION = 250;
	private static final int SHADOW_COLOR = 0x66000000;

	public interface OnOpenedListener {
		void onOpened();
	}

	public interface OnClosedListener {
		void onClosed();
	}

	private View mContent;
	private View mMenu;
	private int mMode = LEFT;
	private int mTouchModeAbove;
	private int mBehindOffset;
	private float mBehindScrollScale;
	private int mShadowWidth;
	private float mFadeDegree;
	private OnOpenedListener mOpenedListener;
	private OnClosedListener mClosedListener;

	private boolean mMenuShowing;
	/** how far the content is moved aside, 0 (closed) to the menu width (open) */
	private int mOffset;
	private ValueAnimator mAnimator;

	private final int mTouchSlop;
	private final int mMinFlingVelocity;
	private VelocityTracker mVelocityTracker;
	private float mDownX;
	private float mDownY;
	/** the touch started on the visible part of the content */
	private boolean mTouchOnContent;
	private boolean mDragging;
	private float mDragStartX;
	private int mDragStartOffset;

	private final Paint mFadePaint = new Paint();
	private final GradientDrawable mShadow = new GradientDrawable();

	public SlidingMenu(Activity activity) {
		super(activity);
		ViewConfiguration configuration = ViewConfiguration.get(activity);
		mTouchSlop = configuration.getScaledTouchSlop();
		mMinFlingVelocity = configuration.getScaledMinimumFlingVelocity();
		mShadow.setColors(new int[] { SHADOW_COLOR, Color.TRANSPARENT });
	}

	/** LEFT (0) or RIGHT (1): the side the menu lies on. */
	public void setMode(int mode) {
		mMode = mode;
		requestLayout();
	}

	public void setTouchModeAbove(int touchMode) {
		mTouchModeAbove = touchMode;
	}

	/** Width of the shadow the content casts on the menu at its edge; 0 draws none. */
	public void setShadowWidth(int shadowWidth) {
		mShadowWidth = shadowWidth;
		invalidate();
	}

	/** How dark the menu is drawn when nearly closed (0 to 1); it brightens as it opens. */
	public void setFadeDegree(float fadeDegree) {
		mFadeDegree = fadeDegree;
		invalidate();
	}

	/**
	 * Takes the activity's content view out of android.R.id.content, puts itself in its place and
	 * holds that view above the menu. Only SLIDING_CONTENT (1) is supported.
	 */
	public void attachToActivity(Activity activity, int slideStyle) {
		ViewGroup contentParent = (ViewGroup) activity.findViewById(android.R.id.content);
		View content = contentParent.getChildAt(0);
		contentParent.removeView(content);
		contentParent.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		mContent = content;
		addView(mContent, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	/** Part of the screen, in pixels, the content keeps when the menu shows; 0 = the menu fills it. */
	public void setBehindOffset(int behindOffset) {
		mBehindOffset = behindOffset;
		requestLayout();
	}

	public void setBehindScrollScale(float behindScrollScale) {
		mBehindScrollScale = behindScrollScale;
		applyOffset();
	}

	/** The view behind the content; it is drawn below it. */
	public void setMenu(View menu) {
		if (mMenu != null) {
			removeView(mMenu);
		}
		mMenu = menu;
		addView(mMenu, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		applyOffset();
	}

	public void setOnOpenedListener(OnOpenedListener listener) {
		mOpenedListener = listener;
	}

	public void setOnClosedListener(OnClosedListener listener) {
		mClosedListener = listener;
	}

	public boolean isMenuShowing() {
		return mMenuShowing;
	}

	public void showContent() {
		slideTo(false);
	}

	public void showMenu() {
		slideTo(true);
	}

	private int getMenuWidth() {
		return Math.max(0, getMeasuredWidth() - mBehindOffset);
	}

	/** -1 when opening moves the content left (menu on the right), else 1 */
	private int openingSign() {
		return mMode == RIGHT ? -1 : 1;
	}

	private void slideTo(boolean open) {
		mMenuShowing = open;
		stopAnimation();
		int target = open ? getMenuWidth() : 0;
		if (target == mOffset || getWidth() == 0) {
			mOffset = target;
			applyOffset();
			notifyListener();
			return;
		}
		final ValueAnimator animator = ValueAnimator.ofInt(mOffset, target);
		animator.setDuration(SLIDE_DURATION);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				mOffset = (Integer) animation.getAnimatedValue();
				applyOffset();
			}
		});
		animator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				// A slide replaced by another one (stopAnimation) reports nothing.
				if (mAnimator == animator) {
					mAnimator = null;
					// the rest position, should the width have changed while sliding
					mOffset = mMenuShowing ? getMenuWidth() : 0;
					applyOffset();
					notifyListener();
				}
			}
		});
		mAnimator = animator;
		animator.start();
	}

	private void stopAnimation() {
		if (mAnimator != null) {
			ValueAnimator animator = mAnimator;
			mAnimator = null;
			animator.cancel();
		}
	}

	private void notifyListener() {
		if (mMenuShowing) {
			if (mOpenedListener != null) {
				mOpenedListener.onOpened();
			}
		} else if (mClosedListener != null) {
			mClosedListener.onClosed();
		}
	}

	private void applyOffset() {
		int sign = openingSign();
		if (mContent != null) {
			mContent.setTranslationX(sign * mOffset);
		}
		if (mMenu != null) {
			mMenu.setTranslationX(-sign * mBehindScrollScale * (getMenuWidth() - mOffset));
			mMenu.setVisibility(mOffset > 0 ? VISIBLE : INVISIBLE);
		}
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = getDefaultSize(0, widthMeasureSpec);
		int height = getDefaultSize(0, heightMeasureSpec);
		setMeasuredDimension(width, height);
		int heightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
		if (mContent != null) {
			mContent.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightSpec);
		}
		if (mMenu != null) {
			mMenu.measure(MeasureSpec.makeMeasureSpec(getMenuWidth(), MeasureSpec.EXACTLY), heightSpec);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		int height = b - t;
		int menuWidth = getMenuWidth();
		if (mContent != null) {
			mContent.layout(0, 0, width, height);
		}
		if (mMenu != null) {
			int left = mMode == RIGHT ? width - menuWidth : 0;
			mMenu.layout(left, 0, left + menuWidth, height);
		}
		// At rest the offset follows the (possibly new) menu width.
		if (mAnimator == null && !mDragging) {
			mOffset = mMenuShowing ? menuWidth : 0;
		}
		applyOffset();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (mMenu == null || mOffset == 0) {
			return;
		}
		int width = getWidth();
		// the content's edge facing the menu
		int edge = mMode == RIGHT ? width - mOffset : mOffset;
		if (mFadeDegree > 0) {
			float closed = 1f - (float) mOffset / getMenuWidth();
			mFadePaint.setColor(Color.argb((int) (255 * mFadeDegree * closed), 0, 0, 0));
			if (mMode == RIGHT) {
				canvas.drawRect(edge, 0, width, getHeight(), mFadePaint);
			} else {
				canvas.drawRect(0, 0, edge, getHeight(), mFadePaint);
			}
		}
		if (mShadowWidth > 0) {
			if (mMode == RIGHT) {
				mShadow.setOrientation(GradientDrawable.Orientation.LEFT_RIGHT);
				mShadow.setBounds(edge, 0, edge + mShadowWidth, getHeight());
			} else {
				mShadow.setOrientation(GradientDrawable.Orientation.RIGHT_LEFT);
				mShadow.setBounds(edge - mShadowWidth, 0, edge, getHeight());
			}
			mShadow.draw(canvas);
		}
	}

	/** whether x falls on the part of the content still on screen */
	private boolean isOnContent(float x) {
		float left = openingSign() * mOffset;
		return x >= left && x < left + getWidth();
	}

	private void trackVelocity(MotionEvent ev) {
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(ev);
	}

	private void startTouch(MotionEvent ev) {
		mDownX = ev.getX();
		mDownY = ev.getY();
		mDragging = false;
		mTouchOnContent = isOnContent(mDownX);
	}

	/** Starts a drag on a mostly horizontal move, away from the menu when closed, towards it when open. */
	private void checkStartDrag(MotionEvent ev) {
		float dx = ev.getX() - mDownX;
		if (mTouchOnContent && Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(ev.getY() - mDownY)
				&& (dx * openingSign() > 0) != mMenuShowing) {
			mDragging = true;
			mDragStartX = ev.getX();
			mDragStartOffset = mOffset;
			stopAnimation();
			if (getParent() != null) {
				getParent().requestDisallowInterceptTouchEvent(true);
			}
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (mTouchModeAbove != TOUCHMODE_FULLSCREEN) {
			return false;
		}
		trackVelocity(ev);
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			startTouch(ev);
			// While the menu shows, the content left on screen takes no touches of its own: a tap
			// there closes the menu.
			return mMenuShowing && mTouchOnContent;
		case MotionEvent.ACTION_MOVE:
			checkStartDrag(ev);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mVelocityTracker.recycle();
			mVelocityTracker = null;
			break;
		default:
			break;
		}
		return mDragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mTouchModeAbove != TOUCHMODE_FULLSCREEN) {
			return false;
		}
		trackVelocity(ev);
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// No child took the touch.
			startTouch(ev);
			return mTouchOnContent;
		case MotionEvent.ACTION_MOVE:
			if (!mDragging) {
				checkStartDrag(ev);
			}
			if (mDragging) {
				float moved = (ev.getX() - mDragStartX) * openingSign();
				mOffset = (int) Math.max(0, Math.min(getMenuWidth(), mDragStartOffset + moved));
				applyOffset();
			}
			break;
		case MotionEvent.ACTION_UP:
			if (mDragging) {
				mVelocityTracker.computeCurrentVelocity(1000);
				float velocity = mVelocityTracker.getXVelocity() * openingSign();
				mDragging = false;
				slideTo(Math.abs(velocity) > mMinFlingVelocity ? velocity > 0 : mOffset > getMenuWidth() / 2);
			} else if (mMenuShowing && mTouchOnContent) {
				showContent();
			}
			mVelocityTracker.recycle();
			mVelocityTracker = null;
			break;
		case MotionEvent.ACTION_CANCEL:
			if (mDragging) {
				mDragging = false;
				slideTo(mMenuShowing);
			}
			mVelocityTracker.recycle();
			mVelocityTracker = null;
			break;
		default:
			break;
		}
		return true;
	}
}
