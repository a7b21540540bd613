/*
 * Supplies the drop-down rows and the filter for an AutoCompleteTextView. Empty input lists up to
 * ten saved keywords from the caller's set, while other input fetches suggestions through
 * QueryStoreSuggestTransaction. A non-empty list gets one extra last row that clears the saved
 * keywords, and that row is hidden when the rows came from the network. The filter runs on a
 * worker thread and sets mIsFromNet there, and publishResults then hands the list to getView on
 * the UI thread. New keywords are written in the background by WriteAutocompleteKeyWordWorker.
 */
package com.taobao.ecoupon.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.taobao.ecoupon.R;
import com.taobao.ecoupon.transaction.QueryStoreSuggestTransaction;
import com.taobao.ecoupon.transaction.autocomplete.ClearAutoCompleteKeyWordWorker;
import com.taobao.ecoupon.transaction.autocomplete.WriteAutocompleteKeyWordWorker;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * 自动完成输入的adapter与filter
 * 
 */
public class AutocompleteKeyWordAdapter extends BaseAdapter implements Filterable {
	/**
	 * Static, so all instances share it; it is incremented once per filtering pass, and the same
	 * number is passed to the query and to getSuggest.
	 */
	private static int sCurrentSeq = 0;

	private static final int MAX_MATCH = 10;

	private Context mContext;
	/**
	 * Held by reference, so replaceList, addKeyword and the clear row all change the caller's set;
	 * its iteration order decides which keywords show for empty input.
	 */
	private Set<String> mOriginalList;
	private List<String> mFilteredList;
	private ArrayFilter mFilter;
	private View mClearHistoryView;
	private boolean mIsFromNet;
	private AutoCompleteTextView mCompleteView;

	public AutocompleteKeyWordAdapter(Context context, Set<String> list, AutoCompleteTextView completeView) {
		mContext = context;
		mOriginalList = list;
		mFilter = new ArrayFilter();
		mCompleteView = completeView;
	}

	/**
	 * Changes only the in-memory set; unlike addKeyword it starts no write worker.
	 */
	public void replaceList(List<String> list) {
		mOriginalList.clear();
		if (list != null) {
			mOriginalList.addAll(list);
		}
	}
	
	/**
	 * A null, empty or already present keyword is ignored, so each new keyword is written once.
	 * The rows shown are not refreshed until the next filtering pass.
	 */
	public void addKeyword(String keyword) {
		if ((keyword != null) && (keyword.length() > 0)) {
			if (mOriginalList.add(keyword)) {
				appendSerializedKeyWordList(keyword);
			}
		}
	}

	// 列表非空时在末尾多出一项“清除搜索历史”
	@Override
	public int getCount() {
		if (mFilteredList == null) {
			return 0;
		} else {
			int size = mFilteredList.size();
			// Three matches give a count of 4, the fourth being the clear row; zero matches give
			// 0, so the clear row never shows alone.
			return size == 0 ? 0 : size + 1;
		}
	}

	@Override
	public int getItemViewType(int position) {
		// The clear row gets type -1, which AdapterView treats as a row it must not recycle, so
		// the single mClearHistoryView is never handed out as convertView for a keyword row.
		if ((mFilteredList == null) || (position == mFilteredList.size())) {
			return -1;
		} else {
			return super.getItemViewType(position);
		}
	}

	@Override
	public Object getItem(int position) {
		// The clear row has no item, so it returns null and puts no text into the input.
		if ((mFilteredList == null) || (position >= mFilteredList.size())) {
			return null;
		} else {
			return mFilteredList.get(position);
		}
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Expects publishResults to have set mFilteredList already; positions below its size are
		// keyword rows and reuse convertView.
		if (position < mFilteredList.size()) {
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
				convertView = inflater.inflate(R.layout.autocomplete_hint_item, null);
			}
			
			TextView tempTextView = (TextView)convertView.findViewById(R.id.autocomplete_text);
			if(tempTextView != null)
			{
				tempTextView.setText(mFilteredList.get(position));
			}
		} else {
			// The clear row is inflated once and kept, and its click handler is attached only if
			// its text view is found.
			if (mClearHistoryView == null) {
				LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
				mClearHistoryView = inflater.inflate(R.layout.autocomplete_clear_item, null);
				TextView tempTextView = (TextView)mClearHistoryView.findViewById(R.id.autocomplete_text);
				if(tempTextView != null)
				{
					tempTextView.setText("清除搜索历史");
					tempTextView.setTextColor(0xff8c8c8c);
				
					mClearHistoryView.setClickable(true);
					mClearHistoryView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Empties the in-memory set at once and leaves the stored history to
							// the background worker; mFilteredList is left as it is.
							mOriginalList.clear();
							//这里将清除功能放到异步任务中
							new ClearAutoCompleteKeyWordWorker().execute();
							mCompleteView.dismissDropDown();
						}
					});
				}
			}

			convertView = mClearHistoryView;
			// Uses GONE for network suggestions and VISIBLE for the saved-keyword list, because
			// the same view is used for both.
			if (mIsFromNet) {
				convertView.setVisibility(View.GONE);
			} else {
				convertView.setVisibility(View.VISIBLE);
			}
		}
		return convertView;
	}

	@Override
	public Filter getFilter() {
		if (mFilter == null) {
			mFilter = new ArrayFilter();
		}
		return mFilter;
	}

	private void appendSerializedKeyWordList(String data) {
		new WriteAutocompleteKeyWordWorker().execute(data);
	}

	private class ArrayFilter extends Filter {
		@Override
		protected FilterResults performFiltering(CharSequence prefix) {
			FilterResults results = new FilterResults();
			sCurrentSeq++;

			if (prefix == null || prefix.length() == 0) {

				List<String> retList;
				// With 25 saved keywords, the first 10 in set order are copied, giving 10 rows
				// plus the clear row.
				if (mOriginalList.size() < MAX_MATCH) {
					retList = new ArrayList<String>(mOriginalList);
				} else {
					retList = new ArrayList<String>(MAX_MATCH);
					Iterator<String> iterator = mOriginalList.iterator();
					int i = 0;
					while ((i < MAX_MATCH) && (iterator.hasNext())) {
						retList.add(iterator.next());
						i++;
					}
				}

				results.values = retList;
				results.count = retList.size();
				mIsFromNet = false;

			} else {
				// Filter runs performFiltering on a worker thread, so this call, which returns its
				// result directly, does not block the UI.
				QueryStoreSuggestTransaction.QueryStoreSuggestTransactionResult queryStoreSuggestResult = QueryStoreSuggestTransaction.queryStoreSuggestTransaction(prefix.toString(),
						sCurrentSeq);
				// A null result or a null suggestion list gives an empty result, and mIsFromNet
				// keeps its previous value.
				if (queryStoreSuggestResult == null) {
					results = generateEmptyResult();
				} else {
					List<String> retList = queryStoreSuggestResult.getSuggest(sCurrentSeq);
					if (retList == null) {
						results = generateEmptyResult();
					} else {
						results.values = retList;
						results.count = retList.size();
						mIsFromNet = true;
					}
				}
			}

			return results;
		}

		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			// Runs on the UI thread. The cast holds because each branch of performFiltering stores
			// a List<String>.
			mFilteredList = (List<String>) results.values;
			notifyDataSetChanged();
		}

		private FilterResults generateEmptyResult() {
			FilterResults results = new FilterResults();
			results.values = new ArrayList<String>();
			results.count = 0;
			return results;
		}
	}
}
