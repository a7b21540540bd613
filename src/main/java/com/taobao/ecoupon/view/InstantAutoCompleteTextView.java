/*
 * Customizes the auto-complete search field so its suggestion list shows even for empty text and
 * can be opened on demand with forcePerformFiltering. It also makes the Back key close the hosting
 * activity through onBackPressed before the input method sees the key.
 */
package com.taobao.ecoupon.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.AutoCompleteTextView;

import com.taobao.ecoupon.R;

public class InstantAutoCompleteTextView extends AutoCompleteTextView {

	public InstantAutoCompleteTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setDropDownBackgroundResource(R.drawable.search_bar_bg);
	}

	public InstantAutoCompleteTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setDropDownBackgroundResource(R.drawable.search_bar_bg);
	}

	public InstantAutoCompleteTextView(Context context) {
		super(context);
		setDropDownBackgroundResource(R.drawable.search_bar_bg);
	}

	@Override
	public boolean enoughToFilter() {
		return true;
	}

	@Override
	public boolean dispatchKeyEventPreIme(KeyEvent event) {
		boolean ret = true;
		Activity activity = getActivity();
		// Only the key-up of Back is handled here, and only when the context is an Activity; that
		// event is consumed, and every other key event goes through normally.
		if (activity != null && event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
			activity.onBackPressed();
		} else {
			ret = super.dispatchKeyEventPreIme(event);
		}
		return ret;
	}
	public void forcePerformFiltering() {
		if (getText() == null) {
			setText("");
		}
		// Without an adapter there is nothing to filter, so no dropdown appears.
		if (getAdapter() != null) {
			performFiltering(getText(), 0);
			showDropDown();
		}
	}

	private Activity getActivity() {
		Context context = getContext();
		return context instanceof Activity ? (Activity) context : null;
	}

}
