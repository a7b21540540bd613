/*
 * Shows download progress in a single custom-layout notification posted under the fixed
 * NOTIFICATION_ID. The constructor builds one Notification and one RemoteViews from the given
 * layout. Each update method mutates those same objects and posts them again, replacing the
 * previous notification. The text and progress view IDs must be set through setTextView and
 * setProgress before any update, since every update writes into those views. updateNotification
 * shows an ongoing, non-clearable notification. finishByStop and onFinish switch it to
 * auto-cancel, and clearNotification removes it.
 */
package com.taobao.wireless.update;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.widget.RemoteViews;

import com.taobao.locallife.joybaselib.utils.JoyPrint;

/**
 * 升级下载通知
 * 
 */
public class DownloadNotification {
	/**
	 * Every post uses this ID, so each call replaces the notification shown before.
	 */
	public static final int NOTIFICATION_ID = 0;

	private Context mContext;
	private int mLayout;
	private int mIconId;
	private int mTextId;
	private int mProgressId;
	private Notification mNotification;
	private NotificationManager mNotiManager;
	private PendingIntent mContentIntent;
	private RemoteViews mRemoteView;

	public DownloadNotification(Context context, int layoutId, int smallIconId) {
		mContext = context;
		mNotiManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		mLayout = layoutId;
		mIconId = smallIconId;
		mNotification = new Notification();
		mNotification.icon = mIconId;
		// Built once from the layout. Later calls change only its progress bar and text view.
		mRemoteView = new RemoteViews(mContext.getPackageName(), mLayout);
	}

	public void setTextView(int id) {
		mTextId = id;
	}

	public void setProgress(int id) {
		mProgressId = id;
	}

	/**
	 * Applies only on the next update call, since each update copies mIconId into the
	 * notification.
	 */
	public void setIcon(int id) {
		mIconId = id;
	}

	public void setContentIntent(PendingIntent pend) {
		mContentIntent = pend;
	}

	/**
	 * 更新
	 * 
	 * @param progress
	 * @param max
	 */
	public void updateNotification(String title, int progress, int max) {
		JoyPrint.v("updateNotification", title + "," + progress + "," + max);
		// Assigning the flags replaces any earlier ones. This is how the finish methods drop the
		// ongoing state.
		mNotification.flags = Notification.FLAG_ONGOING_EVENT
				| Notification.FLAG_NO_CLEAR;
		mNotification.tickerText = title;
		mNotification.icon = mIconId;
		mNotification.number = 1;
		// A null intent leaves whatever intent an earlier call set.
		if(mContentIntent!=null){
			mNotification.contentIntent = mContentIntent;
		}
		mNotification.when = System.currentTimeMillis();
		mRemoteView.setProgressBar(mProgressId, max, progress, false);
		mRemoteView.setTextViewText(mTextId, title);
		mNotification.contentView = mRemoteView;
		mNotiManager.notify(NOTIFICATION_ID, mNotification);
	}

	public void finishByStop(String title, int progress, int max) {
		mNotification.flags = Notification.FLAG_AUTO_CANCEL;
		mNotification.tickerText = title;
		mNotification.icon = mIconId;
		mNotification.number = 1;
		if(mContentIntent!=null){
			mNotification.contentIntent = mContentIntent;
		}
		mNotification.when = System.currentTimeMillis();
		mRemoteView.setProgressBar(mProgressId, max, progress, false);
		mRemoteView.setTextViewText(mTextId, title);
		mNotification.contentView = mRemoteView;
		mNotiManager.notify(NOTIFICATION_ID, mNotification);
	}

	public void onFinish(String text) {
		mNotification.flags = Notification.FLAG_AUTO_CANCEL;
		mNotification.tickerText = text;
		mNotification.icon = mIconId;
		mNotification.number = 1;
		if(mContentIntent!=null){
			mNotification.contentIntent = mContentIntent;
		}
		mNotification.when = System.currentTimeMillis();
		// Fills the bar with 100 of 100 whatever the real byte counts were.
		mRemoteView.setProgressBar(mProgressId, 100, 100, false);
		mRemoteView.setTextViewText(mTextId, text);
		mNotification.contentView = mRemoteView;
		mNotiManager.notify(NOTIFICATION_ID, mNotification);
	}

	/**
	 * 取消Notification
	 */
	public void clearNotification() {
		mNotiManager.cancel(NOTIFICATION_ID);
	}

}
