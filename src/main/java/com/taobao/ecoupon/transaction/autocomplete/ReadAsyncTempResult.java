/*
 * Pairs the AutoCompleteTextView to update with the keywords read for it, carrying both into
 * onPostExecute. The list is null when reading failed.
 */
package com.taobao.ecoupon.transaction.autocomplete;

import android.widget.AutoCompleteTextView;

import java.util.List;

class ReadAsyncTempResult {
	AutoCompleteTextView autoCompleteTextView;
	List<String> autoCompleteKeywordList;

	protected ReadAsyncTempResult(AutoCompleteTextView autoCompleteTextView,
			List<String> autoCompleteKeywordList) {
		this.autoCompleteTextView = autoCompleteTextView;
		this.autoCompleteKeywordList = autoCompleteKeywordList;
	}
}
