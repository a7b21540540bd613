/*
 * Reads the update-check answer into one shared static instance, offers the update in a dialog,
 * then downloads, checks and installs the new package. initUpdateHelper replaces the shared
 * instance and runs the check off the main thread. updateFromJson fills that instance, and the
 * static getters read it. From the dialog, downloadApk either installs a package that was already
 * downloaded and passes the check, or starts the downloader. The inner listener then shows
 * progress in a dialog and a notification. When the download ends, the listener installs the
 * package, clears the download state, or reports the failure, and in every case drops the
 * notification, dialog and downloader references.
 */
package com.taobao.ecoupon.model;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.AsyncTask;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.taobao.ecoupon.R;
import com.taobao.ecoupon.activity.SplashActivity;
import com.taobao.ecoupon.storage.StorageHelper;
import com.taobao.ecoupon.transaction.CheckUpdateTransaction;
import com.taobao.wireless.update.DownloadNotification;
import com.taobao.wireless.update.UpdateDownloader;
import com.taobao.wireless.update.UpdateUtil;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

/**
 * A helper class that is used to check update and download update.
 */
public class UpdateHelper {
    /** The unneed update status. */
    public static final int UNNEED_UPDATE = 0;

    /** The need update status. */
    public static final int NEED_UPDATE = 1;

    /** The force update status. */
    public static final int FORCE_UPDATE = 2;
    
    /**
     * Shared holder read by every static getter; updateFromJson writes into whichever instance is
     * current, so calling initUpdateHelper first discards data from an earlier check.
     */
    private static UpdateHelper sUpdateHelper = new UpdateHelper();
    
    private String mMessage;
    private String mUrl;
    private String mVersion;
    private String mUpdateDate;
    private String mSize;
    /**
     * Holds UNNEED_UPDATE, NEED_UPDATE or FORCE_UPDATE when the server sends those values, but any
     * parsed integer is stored as is.
     */
    private int mNeedUpdate;
    
    /** The downloader. */
    private UpdateDownloader mDownloader;
    
    /** The notification. */
    private DownloadNotification mNotification;
    
    /** The dialog which user can cancel the download. */
    private AlertDialog mProcessDialog;
    
    /** The download listener. */
    private DownloadListener mDownloadListener;

    /**
     * The listener that is called when the update check finishes.
     */
    public static interface CheckeUpdateListener {
        /**
         * Called when the update check finishes.
         * 
         * @param updateHelper the update info
         */
        public void checkUpdateFinish(UpdateHelper updateHelper);
    }
    
    /**
     * Load update info form JSON.
     * 
     * @param json the JSON
     */
    public static UpdateHelper updateFromJson(JSONObject json) {
        // A missing key gives an empty string, which Integer.valueOf rejects, so the status falls
        // back to UNNEED_UPDATE; "2" gives FORCE_UPDATE.
        String needUpdate = json.optString("needupdate");
        try {
            sUpdateHelper.mNeedUpdate = Integer.valueOf(needUpdate);
        }catch(NumberFormatException nfe) {
            sUpdateHelper.mNeedUpdate = UNNEED_UPDATE;
        }
        
        // Any non-zero status, such as 5, counts as needing an update; with status 0 the other
        // fields keep their earlier values, which are null on a fresh instance.
        if(sUpdateHelper.mNeedUpdate != UNNEED_UPDATE) {
            sUpdateHelper.mMessage = json.optString("message");
            sUpdateHelper.mUrl = json.optString("url");
            sUpdateHelper.mVersion = json.optString("version");
            sUpdateHelper.mUpdateDate = json.optString("updateTime");
            sUpdateHelper.mSize = json.optString("softwareSize");
        }
        return sUpdateHelper;
    }

    /**
     * Calls the listener on the main thread once the background check returns, passing whatever
     * sUpdateHelper holds at that point.
     */
    public static void initUpdateHelper(final Context context, final CheckeUpdateListener listener) {
        // Replaced before the task starts, so getters read empty values until the new check fills
        // it in.
        sUpdateHelper = new UpdateHelper();
        new AsyncTask<Void, Void, UpdateHelper>() {

            @Override
            protected UpdateHelper doInBackground(Void ... params) {
                // Runs on a background thread because the check is a network transaction; its own
                // return value is ignored.
                CheckUpdateTransaction.checkUpdate("Android", getAppVersionName(context));
                return sUpdateHelper;
            }

            @Override
            protected void onPostExecute(UpdateHelper result) {
                if(null != listener) {
                    listener.checkUpdateFinish(result);
                }
            }
            
        }.execute(null, null);
    }

    public static void initUpdateHelper(final Context context) {
        initUpdateHelper(context, null);
    }
    
    /**
     * Returns "" when the name is missing or empty, or when the package lookup fails, so the check
     * always receives a non-null string.
     */
    private static String getAppVersionName(Context context) {
        String versionName = "";
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);

            versionName = pi.versionName;
            if (versionName == null || versionName.length() <= 0) {
                return "";
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    /**
     * Checks that the package file is this application, signed with the same certificates.
     *
     * @param context the context
     * @param filePath the package file path
     * @return true if the package matches the installed application
     */
    private static boolean isUpdatePackage(Context context, String filePath) {
        if (filePath == null) {
            return false;
        }
        try {
            PackageManager pm = context.getPackageManager();
            // Reads the archive with its signatures; a null result means the file is not a
            // parsable package.
            PackageInfo archive = pm.getPackageArchiveInfo(filePath, PackageManager.GET_SIGNATURES);
            if (archive == null || archive.signatures == null || archive.signatures.length == 0
                            || !context.getPackageName().equals(archive.packageName)) {
                return false;
            }
            PackageInfo installed = pm.getPackageInfo(context.getPackageName(),
                            PackageManager.GET_SIGNATURES);
            if (installed.signatures == null || installed.signatures.length == 0) {
                return false;
            }
            // Comparing sets ignores certificate order, so both packages must carry exactly the
            // same certificates and no extra ones.
            Set<Signature> expected = new HashSet<Signature>(Arrays.asList(installed.signatures));
            Set<Signature> actual = new HashSet<Signature>(Arrays.asList(archive.signatures));
            return expected.equals(actual);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        } catch (RuntimeException e) {
            return false;
        }
    }

    private static String uriToPath(String uri) {
        if (uri != null && uri.startsWith("file://")) {
            return uri.substring("file://".length());
        }
        return uri;
    }
    
    /**
     * Null-safe getters on the shared instance; they give null, or UNNEED_UPDATE for the status,
     * when no instance exists.
     */
    public static String getUrl() {
        return sUpdateHelper != null ? sUpdateHelper.mUrl : null;
    }
    
    public static String getVersion() {
        return sUpdateHelper != null ? sUpdateHelper.mVersion : null;
    }
    
    public static String getMessage() {
        return sUpdateHelper != null ? sUpdateHelper.mMessage : null;
    }
    
    public static String getSoftSize() {
        return sUpdateHelper != null ? sUpdateHelper.mSize : null;
    }
    
    public static String getUpdateDate() {
        return sUpdateHelper != null ? sUpdateHelper.mUpdateDate : null;
    }
    
    public static int getNeedUpdate() {
        return sUpdateHelper != null ? sUpdateHelper.mNeedUpdate : UNNEED_UPDATE;
    }
    
    /**
     * Builds the offer dialog from the shared fields. force selects the exit wording and the
     * declaration block, and makes declining or pressing back finish the activity.
     */
    public void showUpdateDialog(final Activity activity, final boolean force) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(activity,
                        android.R.style.Theme_Holo_Dialog));

        builder.setPositiveButton(R.string.update_now_hint, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                downloadApk(activity, force, UpdateHelper.getUrl());
            }
        });

        // In normal mode, declining records the offered version under "ignore" in the update
        // preferences.
        builder.setNegativeButton(force ? R.string.exit_hint : R.string.update_later_hint,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                if (force) {
                                    activity.finish();
                                } else {
                                    String ver = UpdateHelper.getVersion();
                                    if (ver != null) {
                                        SharedPreferences settings = StorageHelper
                                                        .getUpdateSharedPreferences();
                                        final SharedPreferences.Editor editor = settings.edit();
                                        editor.putString("ignore", ver);
                                        editor.commit();
                                    }
                                }
                            }
                        });
        builder.setTitle(R.string.update_dialog_title);

        View dialogContent = activity.getLayoutInflater().inflate(R.layout.dialog_update, null);
        String message = getMessage();
        if (message != null) {
            ((TextView) dialogContent.findViewById(R.id.update_message)).setText(message);
        }

        String version = getVersion();
        if (version != null) {
            ((TextView) dialogContent.findViewById(R.id.update_version)).setText(version);
        }

        String size = getSoftSize();
        if (size != null) {
            ((TextView) dialogContent.findViewById(R.id.update_size)).setText(size);
        }

        String date = getUpdateDate();
        if (date != null) {
            ((TextView) dialogContent.findViewById(R.id.update_date)).setText(date);
        }

        // The block is shown only in force mode; otherwise it keeps its layout visibility.
        if (force) {
            dialogContent.findViewById(R.id.update_declare_bolck).setVisibility(View.VISIBLE);
        }

        builder.setView(dialogContent);

        AlertDialog dialog = builder.create();
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Returning false lets the default back handling continue after the activity is
                // asked to finish.
                if (keyCode == KeyEvent.KEYCODE_BACK && force) {
                    activity.finish();
                }
                return false;
            }
        });
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

    }
    
    /**
     * Start download apk.
     *
     * @param activity the activity
     * @param force the is force update
     * @param url the apk url
     */
    private void downloadApk(final Activity activity, final boolean force, String url) {
        // Builds a downloader for the URL, which may report a file it already finished. If that
        // file fails isUpdatePackage, the file is deleted and a fresh downloader is built, so the
        // second test only installs a checked file.
        mDownloader = new UpdateDownloader(activity, url);
        if (mDownloader.isTaskFinsh()
                        && !isUpdatePackage(activity, uriToPath(mDownloader.getDowloadedFileUri()))) {
            String stalePath = uriToPath(mDownloader.getDowloadedFileUri());
            if (stalePath != null) {
                new File(stalePath).delete();
            }
            mDownloader = new UpdateDownloader(activity, url);
        }
        // A finished file that passes the check is installed at once without downloading again,
        // and force mode closes the activity afterwards.
        if (mDownloader.isTaskFinsh()
                        && isUpdatePackage(activity, uriToPath(mDownloader.getDowloadedFileUri()))) {
            UpdateUtil.install(activity, mDownloader.getDowloadedFileUri());
            if (force) {
                activity.finish();
            }
            mDownloader = null;
        } else {
            // Downloads go to the app cache directory: no other app can write there, and the
            // installer reads the file once the downloader has made it readable.
            File directory = activity.getCacheDir();
            mDownloader.setDirectory(directory.getAbsolutePath());
            // The listener is created on the first download of this instance and reused later,
            // keeping the activity passed at that time.
            if (mDownloadListener == null) {
                mDownloadListener = new DownloadListener(activity);
            }
            mDownloader.setListener(mDownloadListener);
            mDownloader.start();
        }
    }
    
    /**
     * Receives the downloader callbacks in order onStart, onProgress and onFinish, and drives the
     * progress dialog and the notification held in the outer fields.
     */
    private class DownloadListener implements UpdateDownloader.Listener {
        private Activity mActivity;
        private ProgressBar mProgressBar;
        private TextView mPrecent;
        private TextView mDownSize;
        private boolean mForce;
        /**
         * The last sizes from onProgress, kept so the failure notification can show how far the
         * download got.
         */
        private int mTotalSize;
        private int mDownloadedSize;
    
        public DownloadListener(Activity activity) {
            mActivity = activity;
        }
    
        @Override
        public void onStart() {
            // Force mode is read again from the shared status when a download starts, not from the
            // dialog argument.
            mForce = getNeedUpdate() == FORCE_UPDATE;
    
            mNotification = new DownloadNotification(mActivity, R.layout.download_notification,
                            android.R.drawable.stat_sys_download);
            mNotification.setProgress(R.id.notifi_progressbar);
            mNotification.setTextView(R.id.download_precent);
            Intent clickIntent = new Intent(mActivity, SplashActivity.class);
            clickIntent.setAction(Intent.ACTION_MAIN);
            clickIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            // Tapping the notification while the download runs opens the launcher activity;
            // FLAG_UPDATE_CURRENT reuses the same request code when the intent is later replaced.
            PendingIntent contentIntent = PendingIntent.getActivity(mActivity, R.string.app_name,
                            clickIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            mNotification.setContentIntent(contentIntent);
    
            View dialogContent = mActivity.getLayoutInflater().inflate(R.layout.download_dialog, null);
            mProgressBar = (ProgressBar) dialogContent.findViewById(R.id.dialog_progressbar);
            mPrecent = (TextView) dialogContent.findViewById(R.id.dialog_precent);
            mDownSize = (TextView) dialogContent.findViewById(R.id.dialog_downsize);
    
            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(new ContextThemeWrapper(
                            mActivity, android.R.style.Theme_Holo_Dialog));
            alertBuilder
                            .setTitle(R.string.updating_hint)
                            .setView(dialogContent)
                            .setPositiveButton(R.string.update_background_hint,
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    // The dialog closes on this press; in force mode the
                                                    // app also goes to the home screen so the user
                                                    // cannot keep using it.
                                                    if (mForce) {
                                                        UpdateUtil.gotoLauncher(mActivity);
                                                    }
                                                }
                                            })
                            .setNegativeButton(mForce ? R.string.exit_hint
                                            : R.string.update_cancel_hint,
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    cancelDownload();
                                                }
    
                                            });
            mProcessDialog = alertBuilder.create();
            mProcessDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    // Back is consumed and treated as cancel, so the dialog never closes without
                    // stopping the download.
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        cancelDownload();
                        return true;
                    }
                    return false;
                }
            });
            mProcessDialog.setCanceledOnTouchOutside(false);
            mProcessDialog.show();
        }
    
        @Override
        public void onFinish(String filePath, UpdateDownloader.DownloadResult result) {
            // A DONE result whose package fails the signature and name check falls to the last
            // branch rather than being installed.
            boolean done = result.equals(UpdateDownloader.DownloadResult.DONE);
            if (done && isUpdatePackage(mActivity, filePath)) {
                // The listener receives a plain path, while the installer takes a file URI.
                String fileUri = "file://" + filePath;
                UpdateUtil.install(mActivity, fileUri);
                PendingIntent contentIntent = PendingIntent.getActivity(mActivity, R.string.app_name,
                                UpdateUtil.getInstallIntent(fileUri), PendingIntent.FLAG_UPDATE_CURRENT);
                // After completion the notification opens the installer for the same file, so the
                // user can install later from it.
                mNotification.setContentIntent(contentIntent);
                mNotification.setIcon(android.R.drawable.stat_sys_download_done);
                mNotification.onFinish(mActivity.getString(R.string.download_finish_hint));
                mProcessDialog.dismiss();
                mNotification = null;
                mProcessDialog = null;
                mDownloader = null;
                mActivity.finish();
            } else if (result.equals(UpdateDownloader.DownloadResult.STOPED)) {
                mProcessDialog.dismiss();
                mNotification.clearNotification();
    
                mNotification = null;
                mProcessDialog = null;
                mDownloader = null;
            } else {
                // A file that completed but failed the package check is deleted. The dialog closes
                // and the notification shows the failure with the last sizes reported by onProgress;
                // in force mode the activity closes too, as when the download is cancelled.
                if (done && filePath != null) {
                    new File(filePath).delete();
                }
                mProcessDialog.dismiss();
                mNotification.finishByStop(mActivity.getString(R.string.finish_error_text),
                                mDownloadedSize, mTotalSize);
                mNotification = null;
                mProcessDialog = null;
                mDownloader = null;
                if (mForce) {
                    mActivity.finish();
                }
            }
        }
    
        @Override
        public void onProgress(int process, int total) {
            // Stored before drawing so a later failure can report these numbers.
            mTotalSize = total;
            mDownloadedSize = process;
    
            // The 100L makes the product a long; for example 30,000,000 bytes times 100 would
            // overflow an int, while 2,500,000 of 10,000,000 gives 25%.
            mNotification.updateNotification(mActivity.getString(R.string.downloading_hint) + ":"
                            + process * 100L / total + "%", process, total);
            mProgressBar.setMax(total);
            mProgressBar.setProgress(process);
            mPrecent.setText((process * 100L / total) + "%");
            mDownSize.setText(UpdateUtil.size2String(process) + "/" + UpdateUtil.size2String(total));
        }
    
        /**
         * Stops the downloader; in force mode the activity also closes, because the update cannot
         * be skipped.
         */
        private void cancelDownload() {
            mDownloader.stop();
            if (mForce) {
                mActivity.finish();
            }
        }
    }
}
