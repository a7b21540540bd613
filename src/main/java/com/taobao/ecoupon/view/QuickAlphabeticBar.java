package com.taobao.ecoupon.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.HashMap;

/**
 * Side index of the city list: "#" (hot cities) then A-Z from top to bottom. Touching a letter
 * shows it in the popup and moves the list to the first row of that letter's section; the popup
 * hides again on release.
 */
public class QuickAlphabeticBar extends View {
	private static final String[] LETTERS = { "#", "A", "B", "C", "D", "E", "F", "G", "H", "I", "J",
			"K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z" };

	private TextView mLetterPopup;
	private ListView mList;
	private TextView mCategoryView;
	private int mCategoryHeight;
	/** letter -> title of the section it belongs to; null until the caller has one */
	private HashMap<String, String> mCategory;
	/** letter -> list position of its first row */
	private HashMap<String, Integer> mAlphaIndexer;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int mTouchedIndex = -1;

	public QuickAlphabeticBar(Context context) {
		super(context);
	}

	public QuickAlphabeticBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public QuickAlphabeticBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void init(TextView letterPopup, ListView list) {
		mLetterPopup = letterPopup;
		mList = list;
	}

	/**
	 * categoryLabel floats over the top of the list, categoryHeightPx high. A section selected
	 * through this bar starts right under the label, which takes that section's title from
	 * category.
	 */
	public void setCategoryShowView(TextView categoryLabel, int categoryHeightPx,
			HashMap<String, String> category) {
		mCategoryView = categoryLabel;
		mCategoryHeight = categoryHeightPx;
		mCategory = category;
	}

	public void setAlphaIndexer(HashMap<String, Integer> alphaIndexer) {
		mAlphaIndexer = alphaIndexer;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float cell = (float) getHeight() / LETTERS.length;
		mPaint.setTextSize(Math.min(cell, getWidth()) * 0.7f);
		mPaint.setTextAlign(Paint.Align.CENTER);
		float baseline = cell / 2 - (mPaint.ascent() + mPaint.descent()) / 2;
		for (int i = 0; i < LETTERS.length; i++) {
			mPaint.setColor(i == mTouchedIndex ? Color.BLACK : Color.GRAY);
			canvas.drawText(LETTERS[i], getWidth() / 2f, cell * i + baseline, mPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE:
			int index = (int) (event.getY() * LETTERS.length / getHeight());
			index = Math.max(0, Math.min(LETTERS.length - 1, index));
			if (index != mTouchedIndex) {
				mTouchedIndex = index;
				onLetterTouched(LETTERS[index]);
				invalidate();
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mTouchedIndex = -1;
			if (mLetterPopup != null) {
				mLetterPopup.setVisibility(View.GONE);
			}
			invalidate();
			break;
		default:
			break;
		}
		return true;
	}

	private void onLetterTouched(String letter) {
		if (mLetterPopup != null) {
			mLetterPopup.setText(letter);
			mLetterPopup.setVisibility(View.VISIBLE);
		}
		// A letter no city starts with leaves the list where it is.
		Integer position = mAlphaIndexer == null ? null : mAlphaIndexer.get(letter);
		if (position != null && mList != null) {
			mList.setSelectionFromTop(position, mCategoryHeight);
			if (mCategoryView != null && mCategory != null && mCategory.get(letter) != null) {
				mCategoryView.setText(mCategory.get(letter));
			}
		}
	}
}
