/*
 * Search entry screen: a keyword box with a full-screen suggestion drop-down, plus a list of hot
 * keywords loaded in the background. Every way of submitting (keyboard action, search button,
 * picking a suggestion, tapping a hot keyword) ends in performSearch, which adds the keyword to
 * the suggestion adapter and opens SearchResultActivity with it. Gaining focus shows the search
 * button and, after 500 ms, the drop-down. A separate self-reposting poll toggles the cancel
 * button by whether the box has text and is stopped in onDestroy. Back goes to the nearby home
 * instead of the previous screen when the launching intent asks for it.
 */
package com.taobao.ecoupon.activity;

import android.content.Intent;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.taobao.ecoupon.R;
import com.taobao.ecoupon.activity.baseactivities.BaseActivity;
import com.taobao.ecoupon.adapter.AutocompleteKeyWordAdapter;
import com.taobao.ecoupon.transaction.QueryHotKeyword;
import com.taobao.ecoupon.transaction.autocomplete.ReadAutocompleteKeyWordWorker;
import com.taobao.ecoupon.view.InstantAutoCompleteTextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SearchHomeActivity extends BaseActivity {

	public static final String GROUP_ID = "SEARCH_HOME_ACTIVITY";
	/**
	 * 推荐词条adapter
	 */
	private AutocompleteKeyWordAdapter mKeyWordAdapter;
	/**
	 * 热词条adapter
	 */
	private HotKeywordAdapter mHotKeywordAdapter;

	private InstantAutoCompleteTextView mCompleteView;

	private ImageButton mCancelButton;

	private View mSearchButton;

	/**
	 * Cached by getTitleBarHeight; zero means not yet measured, so the view is read again until
	 * layout has given it a real height.
	 */
	private int mTitlebarHeight;

	/**
	 * Cached by getEditHeight under the same rule: zero is re-read on every call.
	 */
	private int mEditHeight;

	/**
	 * Set on each focus gain and cleared by mShowDropdownRunnable, so the delayed runnable shows
	 * the drop-down once per focus gain; if focus is gained twice within 500 ms, the second run
	 * finds the flag false and does nothing.
	 */
	private boolean mNeedShowDropDown = false;

	private Handler mHandler = new Handler();
	private Runnable mShowDropdownRunnable = new Runnable() {
		@Override
		public void run() {
			if (mNeedShowDropDown) {
				mNeedShowDropDown = false;
				showSuggestionWord();
			}
		}
	};

	/**
	 * Polls the text instead of watching it, and shows the cancel button whenever the box has
	 * text. It reschedules itself, so after the first post it repeats every 500 ms until onDestroy.
	 */
	private Runnable mShowCancelButtonRunnable = new Runnable() {
		@Override
		public void run() {
			if (TextUtils.isEmpty(mCompleteView.getText())) {
				if (mCancelButton != null) {
					mCancelButton.setVisibility(View.GONE);
				}
			} else {
				if (mCancelButton != null) {
					mCancelButton.setVisibility(View.VISIBLE);
				}
			}
			// 每500ms重新检查一次
			mCompleteView.postDelayed(this, 500);
		}
	};

	/**
	 * back to nearbyhome
	 */
	private boolean mBackToNearby = false;

	public void onBack() {
		onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_search_home);
		// Starts empty; the worker started below is handed the adapter to load keywords into.
		Set<String> keywords = new HashSet<String>();
		setTitle("搜索");

		mCompleteView = (InstantAutoCompleteTextView) findViewById(R.id.search_keyword);
		mKeyWordAdapter = new AutocompleteKeyWordAdapter(this, keywords, mCompleteView);
		mCancelButton = (ImageButton) findViewById(R.id.search_cancel);
		mSearchButton = findViewById(R.id.search_action_button);

		if (mCompleteView != null) {
			setCompleteListeners();
			// Started only when the box exists, after its listeners are attached; the worker gets
			// both the adapter and the box.
			new ReadAutocompleteKeyWordWorker(mKeyWordAdapter).execute(mCompleteView);
		}

		setHotKeywordListView();

		if (mCompleteView != null) {
			// First post of the cancel-button poll; from here it reposts itself every 500 ms.
			mCompleteView.postDelayed(mShowCancelButtonRunnable, 500);
		}

		Intent intent = getIntent();
		if (intent != null) {
			// The extra's key is a string resource; when it is absent, back behaves normally.
			mBackToNearby = intent.getBooleanExtra(getString(R.string.back_to_nearbyhome), false);
		}
	}

	public void onScanQBarClicked(View view) {
		Intent intent = new Intent(this, QbarScannerActivity.class);
		startActivity(intent);
	}

	@Override
	protected String getPageName() {
		return "搜索界面";
	}

	public void onSearchBtnClicked(View view) {
		if (mCompleteView.getText().toString() != null) {
			performSearch();
		}
	}

	public void performSearch() {
		if (mCompleteView != null) {
			// An empty box does nothing: nothing is recorded and no screen opens.
			if (!TextUtils.isEmpty(mCompleteView.getText().toString())) {
				// The keyword goes into the suggestion adapter before the result screen starts.
				mKeyWordAdapter.addKeyword(mCompleteView.getText().toString());

				hideIMM();

				// Hidden here because the focus-loss handler that clearFocus triggers only hides
				// the search button when the box is empty, and here it is not.
				mSearchButton.setVisibility(View.GONE);

				mCompleteView.clearFocus();

				String query = mCompleteView.getText().toString();
				Intent intent = new Intent(this, SearchResultActivity.class);
				intent.putExtra(getString(R.string.search_keyword), query);
				startActivity(intent);
				setFinishAnimation();
			}
		}
	}

	public void onSearchCancelBtnClicked(View view) {
		if (mCompleteView != null) {
			mCompleteView.setText("");
			mCompleteView.clearFocus();
			hideIMM();
			// The cancel button is made INVISIBLE at once; within 500 ms the poll switches it to
			// GONE because the box is now empty.
			view.setVisibility(View.INVISIBLE);
			mSearchButton.setVisibility(View.GONE);
		}
	}

	/**
	 * 设置热词列表并加载热词
	 */
	private void setHotKeywordListView() {
		mHotKeywordAdapter = new HotKeywordAdapter();
		ListView hotListView = (ListView) findViewById(R.id.hot_keyword_list);
		hotListView.setAdapter(mHotKeywordAdapter);
		// 设置点击事件
		hotListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The hot keyword is written into the box first, so performSearch sees it as typed
				// text and records it like any other search.
				String query = (String) mHotKeywordAdapter.getItem(position);
				mCompleteView.setText(query);
				performSearch();
			}
		});
		// 加载数据
		new AsyncTask<Void, Void, List<String>>() {

			@Override
			protected List<String> doInBackground(Void... arg0) {
				return QueryHotKeyword.queryHotKeyword();
			}

			@Override
			protected void onPostExecute(List<String> result) {
				// A null result leaves the adapter's initial empty list in place.
				if (result != null) {
					mHotKeywordAdapter.setKeywords(result);
				}
			}
		}.execute(new Void[] { null, null });
	}

	/**
	 * 设置输入框的各个listener
	 */
	private void setCompleteListeners() {
		mCompleteView.setDropDownBackgroundResource(R.drawable.default_bg);
		mCompleteView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				switch (actionId) {
				// IME_NULL is the action id reported when Enter is pressed, so a hardware Enter
				// also searches.
				case EditorInfo.IME_NULL:
				case EditorInfo.IME_ACTION_SEARCH:
				case EditorInfo.IME_ACTION_DONE:
					performSearch();
					handled = true;
					break;
				}
				// Other actions return false so the default editor handling still applies.
				return handled;
			}
		});
		mCompleteView.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					((AutoCompleteTextView) v).setHint(null);
					mNeedShowDropDown = true;
					// The drop-down waits 500 ms, and only appears if the flag is still set when
					// the runnable runs.
					mHandler.postDelayed(mShowDropdownRunnable, 500);
					mSearchButton.setVisibility(View.VISIBLE);
				} else {
					// On losing focus, the search button stays if text remains. The cancel button
					// is hidden now, but the poll shows it again within 500 ms while text remains.
					if (TextUtils.isEmpty(mCompleteView.getText())) {
						mSearchButton.setVisibility(View.GONE);
					}
					if (mCancelButton != null) {
						mCancelButton.setVisibility(View.GONE);
					}
					hideIMM();
					((AutoCompleteTextView) v).setHint(R.string.search_default_hint);
				}
			}
		});
		mCompleteView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A tap on a box that is already focused fires no focus change, so the drop-down
				// is shown again here.
				showSuggestionWord();
			}
		});
		mCompleteView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				performSearch();
			}
		});
	}

	@Override
	protected void onDestroy() {
		// The cancel-button poll reposts itself; it ends with the screen.
		if (mCompleteView != null) {
			mCompleteView.removeCallbacks(mShowCancelButtonRunnable);
		}
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// With the flag set, back goes to gotoNearbyHome instead of the default back handling.
		if (!mBackToNearby) {
			super.onBackPressed();
		} else {
			gotoNearbyHome();
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean handled = false;

		// The superclass runs onBackPressed once, on the release of back (unless the keyword box
		// took the release first). The event is always reported handled, so it goes no further.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			super.dispatchKeyEvent(event);
			handled = true;
		} else {
			handled = super.dispatchKeyEvent(event);
		}

		return handled;
	}

	/**
	 * 把搜索面板高度设置为全屏幕高度
	 */
	private void showSuggestionWord() {
		// Sizes the drop-down to fill the visible area below the title bar and edit block.
		// Example: visible top 50, bottom 1280, title 96, edit 110 gives a height of 1280 - 50 -
		// 96 - 110 + 2 = 1026, and the width is the full visible width.
		Rect rect = getVisibleRect();

		mCompleteView.setDropDownVerticalOffset(0);
		// Before layout, both cached heights read as 0, so the drop-down then spans the whole
		// visible height plus 2.
		mCompleteView.setDropDownHeight(rect.bottom - rect.top - getTitleBarHeight() - getEditHeight() + 2);
		mCompleteView.setDropDownWidth(rect.right - rect.left);
		mCompleteView.setDropDownBackgroundResource(R.drawable.auto_complete_bg);
		mCompleteView.forcePerformFiltering();
	}

	private int getViewHeight(int resId) {
		View view = findViewById(resId);
		// A missing view counts as height 0, which also leaves the cache unset.
		return view != null ? view.getHeight() : 0;
	}

	private int getTitleBarHeight() {
		if (mTitlebarHeight == 0) {
			mTitlebarHeight = getViewHeight(R.id.search_titlebar);
		}
		return mTitlebarHeight;
	}

	private int getEditHeight() {
		if (mEditHeight == 0) {
			mEditHeight = getViewHeight(R.id.search_edit_block);
		}
		return mEditHeight;
	}

	/**
	 * 显示热词的adapter
	 */
	private class HotKeywordAdapter extends BaseAdapter {
		/**
		 * Replaced, not copied, by setKeywords, so the adapter shows whatever list the loader
		 * returned.
		 */
		List<String> mKeywords;

		public HotKeywordAdapter() {
			mKeywords = new ArrayList<String>();
		}

		public void setKeywords(List<String> keywords) {
			mKeywords = keywords;
			this.notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return mKeywords.size();
		}

		@Override
		public Object getItem(int position) {
			return mKeywords.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// Rows are recycled through convertView; the row layout's root must be a TextView
				// because of the cast below.
				convertView = View.inflate(SearchHomeActivity.this, R.layout.list_item_hot_keyword, null);
			}
			((TextView) convertView).setText(mKeywords.get(position));
			return convertView;
		}
	}
}
