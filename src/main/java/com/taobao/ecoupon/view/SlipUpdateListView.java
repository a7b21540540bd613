package com.taobao.ecoupon.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.taobao.ecoupon.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * ListView with a pull-to-refresh header. Its own header (nearby_shop_list_head) is the first row
 * and stays hidden until the list, scrolled to the top, is pulled down. The header follows the
 * finger at half its speed; released once fully shown, it stays up with a spinner and onRefresh is
 * called, until onRefreshComplete hides it again. Without a listener the list does not pull.
 */
public class SlipUpdateListView extends ListView {
	public interface OnRefreshListener {
		void onRefresh();
	}

	private static final int DONE = 0;
	private static final int PULL_TO_REFRESH = 1;
	private static final int RELEASE_TO_REFRESH = 2;
	private static final int REFRESHING = 3;
	/** finger distance per pixel of header shown */
	private static final int RATIO = 2;

	private View mHeadView;
	private ImageView mArrowImageView;
	private View mProgressBar;
	private TextView mTipsTextView;
	private TextView mLastUpdatedTextView;
	private int mHeadHeight;
	private int mState = DONE;
	/** true while a touch that started with the list at its top is being followed */
	private boolean mRecording;
	private float mStartY;
	private OnRefreshListener mRefreshListener;

	public SlipUpdateListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mHeadView = LayoutInflater.from(context).inflate(R.layout.nearby_shop_list_head, null);
		mArrowImageView = (ImageView) mHeadView.findViewById(R.id.head_arrowImageView);
		mProgressBar = mHeadView.findViewById(R.id.head_progressBar);
		mTipsTextView = (TextView) mHeadView.findViewById(R.id.head_tipsTextView);
		mLastUpdatedTextView = (TextView) mHeadView.findViewById(R.id.head_lastUpdatedTextView);
		mHeadView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		mHeadHeight = mHeadView.getMeasuredHeight();
		setHeadPadding(-mHeadHeight);
		// Not selectable, so a tap on it reaches no item click listener.
		addHeaderView(mHeadView, null, false);
		setOverScrollMode(OVER_SCROLL_NEVER);
		changeHeadViewByState();
	}

	public void setonRefreshListener(OnRefreshListener refreshListener) {
		mRefreshListener = refreshListener;
	}

	/**
	 * Hides the header again and stamps the update time.
	 */
	public void onRefreshComplete() {
		if (mState == REFRESHING) {
			mLastUpdatedTextView.setText("最近更新: "
					+ new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(new Date()));
		}
		mState = DONE;
		changeHeadViewByState();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mRefreshListener != null) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_MOVE:
				// A touch that scrolls the list down stops being a pull; it may start again at the top.
				if (mState == DONE && !isAtTop()) {
					mRecording = false;
				}
				if (!mRecording && isAtTop()) {
					mRecording = true;
					mStartY = event.getY();
				}
				if (mRecording && mState != REFRESHING) {
					int shown = (int) ((event.getY() - mStartY) / RATIO);
					int state = shown >= mHeadHeight ? RELEASE_TO_REFRESH : shown > 0 ? PULL_TO_REFRESH : DONE;
					if (state != mState) {
						mState = state;
						changeHeadViewByState();
					}
					if (mState != DONE) {
						setHeadPadding(shown - mHeadHeight);
						setSelection(0);
					}
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (mState == RELEASE_TO_REFRESH && event.getAction() == MotionEvent.ACTION_UP) {
					mState = REFRESHING;
					changeHeadViewByState();
					mRefreshListener.onRefresh();
				} else if (mState != REFRESHING) {
					mState = DONE;
					changeHeadViewByState();
				}
				mRecording = false;
				break;
			default:
				break;
			}
		}
		return super.onTouchEvent(event);
	}

	/** The hidden header has no height, so at the top the list may show the row after it first. */
	private boolean isAtTop() {
		return getFirstVisiblePosition() <= 1 && (getChildCount() == 0 || getChildAt(0).getTop() >= 0);
	}

	private void setHeadPadding(int top) {
		mHeadView.setPadding(mHeadView.getPaddingLeft(), top, mHeadView.getPaddingRight(),
				mHeadView.getPaddingBottom());
	}

	private void changeHeadViewByState() {
		switch (mState) {
		case RELEASE_TO_REFRESH:
			mArrowImageView.setVisibility(View.VISIBLE);
			mArrowImageView.setImageResource(R.drawable.arrow_up);
			mProgressBar.setVisibility(View.GONE);
			mTipsTextView.setText("松开刷新");
			break;
		case REFRESHING:
			setHeadPadding(0);
			mArrowImageView.setVisibility(View.GONE);
			mProgressBar.setVisibility(View.VISIBLE);
			mTipsTextView.setText(R.string.loading_hint);
			break;
		case DONE:
			setHeadPadding(-mHeadHeight);
			// fall through: the hidden header is ready for the next pull
		case PULL_TO_REFRESH:
		default:
			mArrowImageView.setVisibility(View.VISIBLE);
			mArrowImageView.setImageResource(R.drawable.arrow_down);
			mProgressBar.setVisibility(View.GONE);
			mTipsTextView.setText("下拉刷新");
			break;
		}
	}
}
