/*
 * Appends one keyword to the private autocomplete dictionary file on a background thread, using
 * the length-prefixed modified-UTF format that ReadAutocompleteKeyWordWorker reads back.
 */
package com.taobao.ecoupon.transaction.autocomplete;

import android.content.Context;
import android.os.AsyncTask;

import com.taobao.ecoupon.GlobalConfig;

import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class WriteAutocompleteKeyWordWorker extends
		AsyncTask<String, Void, Void> {
	@Override
	protected Void doInBackground(String... keywords) {
		FileOutputStream tempFileOutputStream = null;
		try {
			// MODE_APPEND keeps earlier entries, so each call adds one record and a repeated
			// keyword is stored again.
			tempFileOutputStream = GlobalConfig.getContext().openFileOutput(
					GlobalConfig.getAutoCompleteDictFileName(),
					Context.MODE_PRIVATE | Context.MODE_APPEND);
			DataOutputStream dstr = new DataOutputStream(tempFileOutputStream);
			// Only keywords[0] is written. Strings longer than 65535 encoded bytes make writeUTF
			// throw UTFDataFormatException, which is caught as an IOException.
			dstr.writeUTF(keywords[0]);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (tempFileOutputStream != null) {
				try {
					// Closing the file stream is enough, because DataOutputStream does not buffer
					// and writeUTF has already passed every byte through.
					tempFileOutputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

		}
		return null;
	}

}
