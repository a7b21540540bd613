/*
 * Shows images in ImageViews by checking a memory LRU cache, then a file on disk, then downloading
 * over HTTP, and stores downloaded bitmaps in both caches. While a download runs, the view shows a
 * placeholder DownloadedDrawable that holds a weak link to its BitmapDownloaderTask. That link
 * lets a later call on the same view cancel a task for another URL or skip a duplicate. It also
 * lets the finished task check that it still owns the view. Disk files are named by the URL's
 * hashCode, and the memory cache is keyed by that file path.
 */
package com.taobao.ecoupon.transaction;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.support.v4.util.LruCache;
import android.widget.ImageView;

import com.taobao.ecoupon.ECouponApplication;
import com.taobao.ecoupon.GlobalConfig;
import com.taobao.ecoupon.R;
import com.taobao.locallife.joybaselib.utils.JoyPrint;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

/**
 * 使用方法如下：
 * ImageDownloader downloader = new ImageDownloader(application);
 * downloader.download()...
 *
 */
@SuppressLint("NewApi")
public class ImageDownloader {

	/**
	 * Divisor of the app's memory class. Example: a 64 MB class gives 64*1024*1024/8 = 8,388,608
	 * bytes of cache.
	 */
	private static final int MEM_LIMIT_PORTION = 8;
	private static final int MAX_DOWNLOAD_THREAD = 2;

	private static Executor sImageExecutor;

	private ECouponApplication application;

	public ImageDownloader(ECouponApplication application) {

		ActivityManager am = (ActivityManager) application.getSystemService(Context.ACTIVITY_SERVICE);

		final int memLimitMB = am.getMemoryClass();
		// 以 1/8 内存为上限
		final int cacheSize = 1024 * 1024 * memLimitMB / MEM_LIMIT_PORTION;

		this.application = application;

		// sizeOf measures entries in bytes, matching the byte limit. Example: a bitmap with
		// rowBytes 400 and height 100 counts as 40,000.
		imageCache = new LruCache<String, Bitmap>(cacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				return (bitmap.getRowBytes() * bitmap.getHeight());
			}
		};
	}

	/**
	 * Synchronized so that callers racing on first use still create a single pool, which all
	 * instances then share.
	 */
	private synchronized static Executor getImageExecutor() {
		if(sImageExecutor == null) {
			sImageExecutor = Executors.newFixedThreadPool(MAX_DOWNLOAD_THREAD);
		}
		return sImageExecutor;
	}

	/**
	 * Package-private so the inner task can fill it; keys are disk file paths, not URLs.
	 */
	LruCache<String, Bitmap> imageCache;

	public void download(String url, ImageView imageView, ImageProcessor imageProcessor) {
		download(url, imageView, imageProcessor, true);
	}

	public void download(String url, ImageView imageView, ImageProcessor imageProcessor, boolean memoryChache) {
		String filename;
		File file;
		Bitmap bitmap;

		// False means a task for the same URL already owns this view, so nothing more is done.
		if (cancelPotentialDownload(url, imageView)) {

			// Two URLs with the same hashCode map to the same file and the same cache key.
			filename = String.valueOf(url.hashCode());
			File dir = getCacheDirectory(imageView.getContext());
			file = null;
			if (dir != null) {
				file = new File(dir, filename);
			}

			bitmap = null;

			// With memoryChache false, both the memory and the disk lookup are skipped and the
			// image is always downloaded. The finished bitmap is still put into the memory cache.
			if (memoryChache && file != null) {
				bitmap = imageCache.get(file.getPath());

				if (bitmap == null) {
					// 从文件中取
					bitmap = BitmapFactory.decodeFile(file.getPath());
					if (bitmap != null) {
						imageCache.put(file.getPath(), bitmap);
					}
				}
			}

			if (bitmap == null) {
				final BitmapDownloaderTask task = new BitmapDownloaderTask(imageView, imageProcessor);
				final DownloadedDrawable downloadedDrawable = new DownloadedDrawable(task);
				// The placeholder must be attached before the task starts, so that onPostExecute
				// and later calls can find the task through the view.
				imageView.setImageDrawable(downloadedDrawable);
				task.startDownload(url);
			} else {
				// 设置已缓存的bitmap
				imageView.setImageBitmap(bitmap);
			}
		}
	}

	public void download(String url, ImageView imageView) {
		download(url, imageView, true);
	}

	public void download(String url, ImageView imageView, boolean memoryChache) {
		download(url, imageView, null, memoryChache);
	}

	/**
	 * 判断图片是否仍在下载，如果是，则终止该线程
	 * 
	 * @param url
	 *            如果URL和已有的下载线程一致，则继续已下载的线程，否则，就终止已存在的线程
	 * @param imageView
	 *            如果图片已在下载，但是图片组件已经被重用了，而不被使用（可能该组件已经被数据管理器回收了，被用于显示另一组数据）
	 * 
	 * @return 判断能否执行一次图片下载
	 */
	private static boolean cancelPotentialDownload(String url, ImageView imageView) {
		BitmapDownloaderTask bitmapDownloaderTask = getBitmapDownloaderTask(imageView);

		if (bitmapDownloaderTask != null) {
			String bitmapUrl = bitmapDownloaderTask.url;
			// Returning true after cancelling lets the caller start a fresh download for the new
			// URL.
			if ((bitmapUrl == null) || (!bitmapUrl.equals(url))) {
				bitmapDownloaderTask.cancel(true);
			} else {
				// 相同URL的下载线程已存在，则继续，而不重新启动
				return false;
			}
		}
		return true;
	}

	private static BitmapDownloaderTask getBitmapDownloaderTask(ImageView imageView) {
		if (imageView != null) {
			Drawable drawable = imageView.getDrawable();
			if (drawable instanceof DownloadedDrawable) {
				DownloadedDrawable downloadedDrawable = (DownloadedDrawable) drawable;
				return downloadedDrawable.getBitmapDownloaderTask();
			}
		}
		return null;
	}

	static class DownloadedDrawable extends BitmapDrawable {
		/**
		 * Held weakly so that the drawable does not keep the task alive. Once the task is
		 * collected, the view counts as having no task.
		 */
		private final WeakReference<BitmapDownloaderTask> bitmapDownloaderTaskReference;

		public DownloadedDrawable(BitmapDownloaderTask bitmapDownloaderTask) {
			super(GlobalConfig.getResources(), getDefaultBitmap());
			bitmapDownloaderTaskReference = new WeakReference<BitmapDownloaderTask>(bitmapDownloaderTask);
		}

		public BitmapDownloaderTask getBitmapDownloaderTask() {
			return bitmapDownloaderTaskReference.get();
		}

		// 下载图片时显示的占位图片
		private static Bitmap sDefaultBitmap;

		private static Bitmap getDefaultBitmap() {
			if (sDefaultBitmap == null) {
				sDefaultBitmap = ((BitmapDrawable) GlobalConfig.getResources()
						.getDrawable(R.drawable.nearby_shop_list_pic_default)).getBitmap();
			}
			return sDefaultBitmap;
		}
	}

	/**
	 * @see android.os.AsyncTask
	 *      1,Background thread without coordinating with the UI
	 *      2,onPostExecute
	 *      
	 */
	public class BitmapDownloaderTask extends AsyncTask<String, Void, Bitmap> {
		private String url;
		private final WeakReference<ImageView> imageViewReference;
		private final ImageProcessor imageProcessor;
		public final AsyncTask<String, Void, Bitmap> startDownload(String... params) {
			// Before Honeycomb, execute uses the platform's own pool. From Honeycomb on, the
			// shared two-thread executor limits parallel downloads.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				return super.execute(params);
			}
			else {
				return super.executeOnExecutor(getImageExecutor(), params);
			}
		}

		public BitmapDownloaderTask(ImageView imageView, ImageProcessor imageProcessor) {
			imageViewReference = new WeakReference<ImageView>(imageView);
			this.imageProcessor = imageProcessor;
		}

		@Override
		protected Bitmap doInBackground(String... params) {
			// url is set only when the task starts on the background thread. Until then
			// cancelPotentialDownload reads null and cancels even a same-URL task, then starts a
			// new one.
			url = params[0];
			Bitmap bitmap = downloadBitmap(params[0]);
			if (bitmap != null && imageProcessor != null) {
				bitmap = imageProcessor.processImage(bitmap);
			}
			return bitmap;
		}

		/**
		 * 完成下载、处理后，如果用户逃逸了，就什么也不做，如果用户依然在，就显示已下载的图片
		 */
		@Override
		protected void onPostExecute(Bitmap bitmap) {
			if (isCancelled()) {
				bitmap = null;
			}
			if (imageViewReference != null) {
				ImageView imageView = imageViewReference.get();
				BitmapDownloaderTask bitmapDownloaderTask = getBitmapDownloaderTask(imageView);
				// Only the task still attached to the view shows its bitmap. A reused view holds
				// another task or a plain drawable, and a collected view yields null, so neither
				// matches.
				if (this == bitmapDownloaderTask) {
					if (bitmap != null) {
						imageView.setImageBitmap(bitmap);
						// 获得地址
						String filename = String.valueOf(url.hashCode());
						File dir = getCacheDirectory(imageView.getContext());

						if (dir != null) {
							File f = new File(dir, filename);
							imageCache.put(f.getPath(), bitmap);
							// Runs in onPostExecute, so the PNG is encoded on the main thread.
							writeFile(bitmap, f);
						}
					}
				}
			}
		}

	}

	/**
	 * 对下载的图片进行处理
	 */
	
	public interface ImageProcessor {
		public Bitmap processImage(Bitmap bitmap);
	}

	/**
	 * 根据当前手机是否插入SD卡获取图片所在的路径
	 */
	private static File getCacheDirectory(Context context) {
		File cacheDir;
		// getExternalFilesDir can return null; a null directory means no disk file is read or
		// written.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			cacheDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
		} else {
			cacheDir = context.getCacheDir();
		}
		if (cacheDir != null && !cacheDir.exists()) {
			cacheDir.mkdirs();
		}
		return cacheDir;
	}

	/**
	 * 图片会缓存在本地文件中
	 */
	private void writeFile(Bitmap bmp, File f) {
		FileOutputStream out = null;

		try {
			out = new FileOutputStream(f);
			// PNG is lossless, so the quality value 80 is ignored by compress.
			bmp.compress(Bitmap.CompressFormat.PNG, 80, out);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (out != null) {
					out.close();
				}
			} catch (Exception e) {

			}
		}
	}

	static Bitmap downloadBitmap(String url) {
		final HttpParams params = new BasicHttpParams();
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);

		// A new client is made for each image. Any non-200 status or any exception makes the
		// method return null.
		final HttpClient client = new DefaultHttpClient(params);
		final HttpGet getRequest = new HttpGet(url);
		try {
			HttpResponse response = client.execute(getRequest);
			final int statusCode = response.getStatusLine().getStatusCode();
			if (statusCode != HttpStatus.SC_OK) {
				JoyPrint.w("ImageDownloader", "Error " + statusCode + " while retrieving bitmap from " + url);
				return null;
			}
			HttpEntity entity = response.getEntity();
			if (entity != null) {
				InputStream inputStream = null;
				try {
					inputStream = entity.getContent();

					// 最后保证了关闭所有资源
					return BitmapFactory.decodeStream(inputStream);
				} finally {
					if (inputStream != null) {
						inputStream.close();
					}
					// Consuming the entity releases the connection after the stream is closed.
					entity.consumeContent();
				}
			}
		} catch (Exception e) {
			// Aborting the request releases the connection when execute or decoding throws.
			getRequest.abort();
			JoyPrint.w("ImageDownloader", "Error while retrieving bitmap from " + url + e.toString());
		}
		return null;
	}

}
