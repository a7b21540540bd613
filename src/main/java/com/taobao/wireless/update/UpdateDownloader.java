/*
 * Downloads one URL into a local .apk file as an AsyncTask, resuming through an HTTP Range header
 * from the byte count DataStoreUtil saved. start executes the task, so an instance can run only
 * once. doInBackground asks the store whether to reset, then request streams the body into a
 * RandomAccessFile. It saves the downloaded size after each chunk and publishes progress at most
 * once a second. The AsyncTask hooks forward start, progress and result to the Listener. stop sets
 * a flag checked between chunks. Failures mark the store failed, and a severity flag decides
 * whether the next run discards the partial file.
 */
package com.taobao.wireless.update;

import android.content.Context;
import android.os.AsyncTask;

import com.taobao.locallife.joybaselib.utils.JoyPrint;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.zip.Adler32;

public class UpdateDownloader extends AsyncTask<Void, Integer, UpdateDownloader.DownloadResult> {

	public enum DownloadResult {
		DONE, NETWOR_ERR, FILE_MISS, FILE_ERR, ERROR, STOPED
	}

	public static final String TAG = "UpdateDownloader";
	public static final int RETRY_TIME = 3;
	/**
	 * Read buffer size of 3072 bytes.
	 */
	private static final int MAX_BUF = 3 * 1024;

	public interface Listener {
		void onStart();

		void onProgress(int bytes, int total);

		void onFinish(String localfile, DownloadResult result);
	}

	private String mUrl;
	private Context mContext;
	private String mFolder;
	private String mName;
	private Listener mListener;
	private DataStoreUtil dataStore;
	private boolean userStoped = false;

	/**
	 * 存储升级文件的目录
	 * 
	 * @param dir
	 */
	public void setDirectory(String dir) {
		File folder = new File(dir);
		if (!folder.exists()) {
			folder.mkdirs();
		}
		mFolder = dir;
	}

	public void setListener(Listener listener) {
		mListener = listener;
	}
	
	
	
	/**
	 * 任务是否下载完毕
	 * 
	 * @return
	 */
	public boolean isTaskFinsh() {
		return getDataStore().isTaskFinish(mUrl);
	}

	/**
	 * 任务是否正在下载
	 * 
	 * @return
	 */
	public boolean isTaskDowloading() {
		return getDataStore().isDownloading(mUrl);
	}
	
	/**
	 * 获取下载完毕的地址
	 * 
	 * @return
	 */
	public String getDowloadedFileUri() {
		// Prefixes the file scheme to the stored path, which getLocalPath gives only when the
		// stored URL matches.
		return "file://"+getDataStore().getLocalPath(mUrl);
	}

	private DataStoreUtil getDataStore() {
		return dataStore;
	}

	/**
	 * 异步开始下载
	 */
	public void start() {
		// Clears an earlier stop request before the task runs.
		userStoped=false;
		/**
		 * 异步开始
		 */
		execute(null, null);
	}

	/**
	 * 停止
	 */
	public void stop(){
		userStoped = true;
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		if (mListener != null) {
			mListener.onStart();
		}
	}

	@Override
	protected void onPostExecute(DownloadResult result) {
		super.onPostExecute(result);
		if (mListener != null) {
			// The path comes from the store and is null when the stored URL differs or no file
			// name was chosen yet.
			mListener.onFinish(dataStore.getLocalPath(mUrl), result);
		}
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);
		if (mListener != null) {
			mListener.onProgress(values[0], values[1]);
		}
	}

	/**
	 * Time of the last progress publish. It starts at 0, so the first chunk always publishes.
	 */
	private long mNotifyTime;

	@Override
	protected DownloadResult doInBackground(Void... params) {
		// A true result means the stored record is unusable. resetData stores this URL with zero
		// counts and no path, so request downloads from byte 0.
		boolean isRestart = dataStore.needRestart();
		if (isRestart) {
			dataStore.resetData(mUrl);
		}
		return request(isRestart);
	}

	public UpdateDownloader(Context context, String url) {
		mUrl = url;
		// The base file name is the decimal Adler32 checksum of the URL bytes, so the same URL
		// always maps to the same name.
		Adler32 sum = new Adler32();
		sum.update(mUrl.getBytes());
		mName = String.valueOf(sum.getValue());
		mContext = context;
		dataStore = new DataStoreUtil(mContext);
	}

	public DownloadResult request(boolean isRestart)  {
		long byteRead = 0;
		// When resuming, this stored total stays in use, because a Range response reports only the
		// remaining length.
		long total = dataStore.getTotalSize();
		String localpath = dataStore.getLocalPath(mUrl);
		HttpURLConnection connection;
		try {
			connection = (HttpURLConnection) new URL(mUrl).openConnection();
			JoyPrint.i(TAG, "request ,is restart :" + isRestart);
			// For example, 40000 saved bytes sends "Range: bytes=40000-".
			if (!isRestart) {
				byteRead = dataStore.getDownloadedSize();
				connection.setRequestProperty("Range", "bytes=" + byteRead
						+ "-");
				JoyPrint.i(TAG, "set  Range:" + byteRead);
			}
			connection.connect();
			int code = connection.getResponseCode();
			// A 200 is always accepted, and a 206 only when resuming. Any other code is recorded
			// as a terrible failure, so the next run starts over.
			if(code !=HttpURLConnection.HTTP_OK && !(!isRestart && code == HttpURLConnection.HTTP_PARTIAL)){
				JoyPrint.i(TAG, "unknow response:" + code);
				handleError(true);
				return DownloadResult.ERROR;
			}
			dataStore.setStatus(DataStoreUtil.STATUS_RUNNING);
			// A 200 means the full body, even if a Range was sent, so the download restarts. The
			// old file is deleted, or a new name is picked, such as name.apk, then name(0).apk,
			// then name(1).apk.
			if (code == HttpURLConnection.HTTP_OK) {
				isRestart = true;
				byteRead = 0;
				if (localpath != null) {
					File oldfile = new File(localpath);
					if (oldfile.exists()) {
						oldfile.delete();
					}
				} else {
					// 给 apk文件命名,先取url的Adler32值当文件名,如果存在就后面加数字. 如(startcount)
					File store = new File(mFolder, mName + ".apk");
					int startcount = 0;
					while (store.exists()) {
						store = new File(mFolder, mName + "(" + startcount
								+ ").apk");
						startcount++;
					}
					localpath = store.getAbsolutePath();
					getDataStore().setLocalPath(localpath);
				}
			}
			JoyPrint.v(TAG, connection.getHeaderFields().toString());
			int contentlen = connection.getContentLength();
			byte[] buffer = new byte[MAX_BUF];
			// A body shorter than MAX_BUF gets a buffer of its exact size. For example, 1000 bytes
			// gives a 1000-byte buffer.
			if(contentlen>0 && contentlen<MAX_BUF){
				buffer = new byte[contentlen];
			}
			
			JoyPrint.i(TAG, "contentlen:" + contentlen);
			// Only a fresh download records its total, and only when the server reported a
			// positive length.
			if (isRestart) {
				if (contentlen > 0) {
					dataStore.setTotalSize(contentlen);
					JoyPrint.i(TAG,
							"set  KEY_TOTAL_SIZE_BYTES:" + contentlen);
					total = contentlen;
				}
			}
			InputStream in = null;
			try {
				in = connection.getInputStream();
			} catch (IOException e) {
				handleError(false);
				e.printStackTrace();
				return DownloadResult.NETWOR_ERR;
			}
			// The first read happens before the file is opened. The loop writes that chunk and
			// then reads the next.
			int len = in.read(buffer);
			RandomAccessFile writer = null;
			DownloadResult result = DownloadResult.DONE;
			try {
				// Mode "rwd" writes content synchronously to storage. A resume seeks to the saved
				// offset, and a restart writes from 0.
				writer = new RandomAccessFile(localpath, "rwd");
				if (!isRestart) {
					writer.seek(byteRead);
				}
			} catch (FileNotFoundException e) {
				handleError(true);
				e.printStackTrace();
				return DownloadResult.FILE_MISS;
			} catch (IOException e) {
				handleError(true);
				e.printStackTrace();
				return DownloadResult.FILE_ERR;
			}
			try {
				// Stops at end of stream (-1) or when stop was called. Saving byteRead after every
				// chunk lets an interrupted run resume from there.
				for (; !userStoped && len >= 0; len = in.read(buffer)) {
					try {
						JoyPrint.d(TAG, "write to file:"+len);
						writer.write(buffer, 0, len);
						JoyPrint.d(TAG, "write to file fininsh");
						byteRead += len;
						dataStore.setDowloadedSize(byteRead);
						JoyPrint.d(TAG, "update download bytes:"+byteRead);
					} catch (IOException e) {
						handleError(true);
						e.printStackTrace();
						return DownloadResult.FILE_ERR;
					}
					if (System.currentTimeMillis() - mNotifyTime > 1000) {
						mNotifyTime = System.currentTimeMillis();
						// Byte counts are cast to int for the Listener.
						publishProgress(new Integer[] { (int) byteRead,
								(int) total });
					}
				}
			} finally{
				try {
					if (writer != null) {
						writer.close();
					}
					if (in != null) {
						in.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			// Reaching here without a stop means the stream ended, so progress is reported as
			// complete and the status becomes SUCCESSFUL.
			if (!userStoped) {
				publishProgress(new Integer[] { (int) total, (int) total });
				dataStore.setStatus(DataStoreUtil.STATUS_SUCCESSFUL);
			}
			if(!userStoped){
				// 提高权限
				UpdateUtil.exec(new String[] { "chmod", "604", localpath });
			}else{
				result = DownloadResult.STOPED;
			}
			return result;
		} catch (MalformedURLException e) {
			handleError(false);
			e.printStackTrace();
			return DownloadResult.ERROR;
		} catch (IOException e) {
			handleError(false);
			e.printStackTrace();
			return DownloadResult.NETWOR_ERR;
		}
	}

	/**
	 * With isTerrible true, the next needRestart deletes the file and starts over. With false, the
	 * partial file is kept for resuming.
	 */
	private void handleError(boolean isTerrible) {
		 JoyPrint.v(TAG, "request error:"+isTerrible);
		dataStore.status2Failed(isTerrible);
	}
}
