package com.taobao.ecoupon.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;
import android.widget.PopupWindow;

/**
 * The sub-category list of the category popup; it keeps the popup that shows it.
 */
public class MultibleList extends ListView {
	private PopupWindow mPopupWindow;

	public MultibleList(Context context) {
		super(context);
	}

	public MultibleList(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MultibleList(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setPopupWindow(PopupWindow popupWindow) {
		mPopupWindow = popupWindow;
	}
}
