/*
 * Loads saved autocomplete keywords off the UI thread and attaches them to a text view.
 * doInBackground reads modified-UTF strings from the private dictionary file until end of file.
 * onPostExecute then gives the list to the adapter and sets that adapter on the first view passed
 * to execute.
 */
package com.taobao.ecoupon.transaction.autocomplete;

import android.os.AsyncTask;
import android.widget.AutoCompleteTextView;

import com.taobao.ecoupon.GlobalConfig;
import com.taobao.ecoupon.adapter.AutocompleteKeyWordAdapter;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.List;

public class ReadAutocompleteKeyWordWorker extends
		AsyncTask<AutoCompleteTextView, Void, ReadAsyncTempResult> {

	private AutocompleteKeyWordAdapter mAdapter;

	public ReadAutocompleteKeyWordWorker(AutocompleteKeyWordAdapter adapter) {
		mAdapter = adapter;
	}

	@Override
	protected ReadAsyncTempResult doInBackground(AutoCompleteTextView... params) {
		DataInputStream dataInputStream = null;
		ReadAsyncTempResult result = null;
		try {
			dataInputStream = new DataInputStream(GlobalConfig.getContext()
					.openFileInput(GlobalConfig.getAutoCompleteDictFileName()));
			List<String> tempList = new ArrayList<String>();
			String tempString = null;
			try {
				// readUTF never returns null, so the loop only ends through the EOFException
				// below, which marks the normal end of the file. Keywords come back in the order
				// they were written, and duplicates are kept.
				while ((tempString = dataInputStream.readUTF()) != null) {
					tempList.add(tempString);

				}
			} catch (EOFException e) {
				// EOFException will be thrown when reading strings to the end
				// of file
			}
			result = new ReadAsyncTempResult(params[0], tempList);
		} catch (StreamCorruptedException e) {
			e.printStackTrace();
			result = new ReadAsyncTempResult(params[0], null);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			result = new ReadAsyncTempResult(params[0], null);
		} catch (IOException e) {
			e.printStackTrace();
			result = new ReadAsyncTempResult(params[0], null);
		} finally {
			// Closes the stream on every path, including after the normal end-of-file.
			if (dataInputStream != null) {
				try {
					dataInputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return result;

	}

	@Override
	protected void onPostExecute(ReadAsyncTempResult result) {
		if (result != null) {
			AutoCompleteTextView autoView = result.autoCompleteTextView;
			mAdapter.replaceList(result.autoCompleteKeywordList);
			autoView.setAdapter(mAdapter);
			super.onPostExecute(result);
		}

	}

}
