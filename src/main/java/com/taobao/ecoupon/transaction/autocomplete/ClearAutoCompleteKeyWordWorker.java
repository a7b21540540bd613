package com.taobao.ecoupon.transaction.autocomplete;

import android.content.Context;
import android.os.AsyncTask;

import com.taobao.ecoupon.GlobalConfig;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Empties the keyword dictionary file: opening it without MODE_APPEND truncates it, so the next
 * read finds no records.
 */
public class ClearAutoCompleteKeyWordWorker extends AsyncTask<Void, Void, Void> {
	@Override
	protected Void doInBackground(Void... params) {
		FileOutputStream tempFileOutputStream = null;
		try {
			tempFileOutputStream = GlobalConfig.getContext().openFileOutput(
					GlobalConfig.getAutoCompleteDictFileName(), Context.MODE_PRIVATE);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} finally {
			if (tempFileOutputStream != null) {
				try {
					tempFileOutputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return null;
	}
}
