/*
 * Stores the state of one resumable download in a private SharedPreferences file: its URL, status
 * code, local file path, total and downloaded byte counts, a failure-severity flag, and a stored
 * phone string. Each setter writes through the one shared editor and commits at once, so the value
 * is saved before the call returns. needRestart, isTaskFinish and isDownloadedFileUseable read
 * this record back and compare it with the file on disk. They delete the file when its length
 * disagrees with the recorded counts. resetData overwrites the URL and zeroes the counts, so only
 * one download is tracked at a time.
 */
package com.taobao.wireless.update;

import android.content.Context;
import android.content.SharedPreferences;

import com.taobao.locallife.joybaselib.utils.JoyPrint;

import java.io.File;

public class DataStoreUtil
{
    public static final String TAG = "Download_DataStoreUtil";
    /**
     * Status codes saved under KEY_STATE. needRestart treats a stored value outside these four as
     * resumable.
     */
    public static final int STATUS_PENDING = 0;
    public static final int STATUS_RUNNING = 1;
    public static final int STATUS_SUCCESSFUL = 2;
    public static final int STATUS_FAILED = 3;
    public static final String PREFERENCES_NAME = "download_param";
    public static final String KEY_LAST_MODIFIED = "last_modified";
    public static final String KEY_FAILED_ISTERRIBLE = "failed_terrible";
    public static final String KEY_STATE = "status";
    public static final String KEY_URL = "url";
    public static final String KEY_TOTAL_SIZE_BYTES = "total_size";
    public static final String KEY_LOCAL_PATH = "local_path";
    public static final String KEY_BYTES_DOWNLOADED_SO_FAR = "downloaded_size";
    public static final String KEY_LAST_USE_PHONE = "last_use_phone";
	private SharedPreferences sharePreference;
	/**
	 * Editor shared by every setter. Because each setter ends with commit, the puts made by one
	 * method are saved together.
	 */
	SharedPreferences.Editor editor;
    
	public DataStoreUtil(Context context) {
		sharePreference = context.getSharedPreferences(PREFERENCES_NAME,
				Context.MODE_PRIVATE);
		editor = sharePreference.edit();
	}
	
	public void status2Failed(boolean isterrible){
		editor.putInt(KEY_STATE, STATUS_FAILED);
		editor.putBoolean(KEY_FAILED_ISTERRIBLE, isterrible);
		editor.commit();
	}
	
	/**
	 * 当网络重新启动,或者程序重启时,检查是否需要重新启动任务。不必继续做<br>
	 * 当没有任务,或者任务文件不存在时,任务状态重置<br>
	 * 当下载失败，出严重的情况，任务状态重置<br>
	 * 
	 * @return true, 任务状态重置</br>
	 */
	public boolean needRestart() {
		boolean needrestart = true;//true, 不必继续做
		int status = sharePreference.getInt(KEY_STATE, STATUS_PENDING);
		// Returns true (reset) for PENDING, for RUNNING or SUCCESSFUL whose file fails the length
		// check, and for a terrible failure. It returns false (resume) for a usable file, a
		// non-terrible failure or an unknown status.
		switch (status) {
		case STATUS_PENDING:
			break;
		case STATUS_RUNNING:
			if (!isDownloadedFileUseable(false)) {
				break;
			}
			needrestart = false;
			break;
		case STATUS_SUCCESSFUL:
			if (!isDownloadedFileUseable(true)) {
				break;
			}
			needrestart = false;
			break;
		case STATUS_FAILED:
			// Defaults to true, so a failure stored without the flag is treated as terrible and
			// its partial file is deleted.
			boolean isTerrible = sharePreference.getBoolean(KEY_FAILED_ISTERRIBLE, true);
			if(isTerrible){
				String path = sharePreference.getString(KEY_LOCAL_PATH, null);
				if (path != null) {
					File oldfile = new File(path);
					if (oldfile.exists()) {
						oldfile.delete();
					}
				}
			}else{
				needrestart = false;
			}
			break;
		default:
			needrestart = false;
			break;
		}
		return needrestart;
	}

	/**
	 * True only when the stored URL equals url, the status is SUCCESSFUL and the file length
	 * equals the stored total. As a side effect, the length check may delete the file.
	 */
	boolean isTaskFinish(String url) {
		boolean isfinish = false;
		String orgurl = sharePreference.getString(KEY_URL, null);
		if (orgurl != null && orgurl.equals(url)) {
			int status = sharePreference.getInt(KEY_STATE, STATUS_PENDING);
			JoyPrint.v(TAG, "check finish state:" + status);
			if (status == STATUS_SUCCESSFUL) {
				isfinish = this.isDownloadedFileUseable(true);
			}
		}
		return isfinish;
	}
	
	/**
	 * True only when the stored URL equals url and the status is RUNNING. The initial true is
	 * always overwritten.
	 */
	boolean isDownloading(String url) {
		boolean isDownloading = true;
		String orgurl = sharePreference.getString(KEY_URL, null);
		if (orgurl != null && orgurl.equals(url)) {
			int status = sharePreference.getInt(KEY_STATE, STATUS_PENDING);
			JoyPrint.v(TAG, "check finish state:" + status);
			if (status == STATUS_RUNNING) {
				isDownloading = true;
			}else{
				isDownloading = false;
			}
		}else{
			isDownloading = false;
		}
		return isDownloading;
	}
	
	/**
	 * A missing downloaded-size key reads as -1, so any existing file passes the first check. For
	 * example, a file of 4096 bytes against a recorded 5000 is deleted and gives false. With
	 * isfinish, the length must also equal the stored total. For example, 9000 bytes against a
	 * total of 10000 is deleted.
	 */
	boolean isDownloadedFileUseable(boolean isfinish) {
		boolean isUseable = false;
		String path = sharePreference.getString(KEY_LOCAL_PATH, null);
		if (path != null) {
			File localfile = new File(path);
			if (localfile.exists()) {
				long downloadSize = sharePreference.getLong(
						KEY_BYTES_DOWNLOADED_SO_FAR, -1);
				JoyPrint.v(TAG, "isDownloadedFileUseable,downloaded_size:"
						+ downloadSize + ",filesize:" + localfile.length());
				if (localfile.length() < downloadSize) {
					localfile.delete();
				} else {
					if (isfinish) {
						long totalsize = sharePreference.getLong(
								KEY_TOTAL_SIZE_BYTES, -1);
						// A missing total reads as -1, which no length equals, so the file is
						// deleted in that case.
						if (localfile.length() != totalsize) {
							localfile.delete();
							return isUseable;
						}
						JoyPrint.v(TAG, "isDownloadedFileUseable,totalsize:"
								+ totalsize + ",filesize:" + localfile.length());
					}
					isUseable = true;
				}
			}
		}
		return isUseable;
	}

    public void setStatus(int status){
    	editor.putInt(KEY_STATE, status);
    	editor.commit();
    }

    public String getLocalPath(String url) {
    	String path = null;
    	String orgurl = sharePreference.getString(KEY_URL, null);
		if (orgurl != null && orgurl.equals(url)) {
			path = sharePreference.getString(KEY_LOCAL_PATH, null);
		}
		return path;
    }
    
    public void setLocalPath(String local_path) {
    	editor.putString(KEY_LOCAL_PATH, local_path);
    	editor.commit();
    }
    
    public void setTotalSize(long total_size) {
    	editor.putLong(KEY_TOTAL_SIZE_BYTES, total_size);
    	editor.commit();
    }

    /**
     * The default here is 0, while isDownloadedFileUseable reads a missing total as -1.
     */
    public long getTotalSize() {
        return sharePreference.getLong(KEY_TOTAL_SIZE_BYTES, 0);
    }

    public void setLastUsePhone(String phone) {
    	editor.putString(KEY_LAST_USE_PHONE, phone);
    	editor.commit();
    }

    public String getLastUsePhone() {
        return sharePreference.getString(KEY_LAST_USE_PHONE, "");
    }

    /**
     * Saving progress also marks the status RUNNING, so every saved chunk leaves the record
     * resumable.
     */
    public void setDowloadedSize(long size) {
    	editor.putLong(KEY_BYTES_DOWNLOADED_SO_FAR, size);
    	editor.putInt(KEY_STATE, STATUS_RUNNING);
    	editor.commit();
    }

    public long getDownloadedSize() {
        return sharePreference.getLong(KEY_BYTES_DOWNLOADED_SO_FAR, 0);
    }

	/**
	 * Starts a fresh record for url. The cleared local path makes UpdateDownloader.request choose
	 * a new file name.
	 */
	public void resetData(String url) {
		editor.putInt(KEY_STATE, STATUS_PENDING);
		editor.putString(KEY_URL, url);
		editor.putLong(KEY_TOTAL_SIZE_BYTES, 0);
		editor.putLong(KEY_BYTES_DOWNLOADED_SO_FAR, 0);
		editor.putString(KEY_LOCAL_PATH, null);
		editor.commit();
	}
}
