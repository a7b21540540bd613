/*
 * Hosts child activities as a group and runs the app-update flow around them. Back presses go to a
 * NearbyActivity child when one is current; otherwise two presses within 3.5 seconds are needed to
 * exit. checkUpdate picks an optional or forced update dialog, whose confirm button calls
 * downloadApk. downloadApk either installs a finished download or starts an UpdateDownloader that
 * reports to a DownloadListener. mDownloader, processDialog and mNotification are set while a
 * download runs and are nulled again in onFinish. Activity results are fanned out to callbacks
 * that other code registers.
 */
package com.taobao.ecoupon.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.DialogInterface.OnKeyListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;

import com.taobao.ecoupon.R;
import com.taobao.ecoupon.activity.baseactivities.BaseActivityGroup;
import com.taobao.ecoupon.model.UpdateHelper;
import com.taobao.ecoupon.storage.StorageHelper;
import com.taobao.ecoupon.uihelper.UiHelper;
import com.taobao.statistic.TBS;
import com.taobao.wireless.update.DownloadNotification;
import com.taobao.wireless.update.UpdateDownloader;
import com.taobao.wireless.update.UpdateDownloader.DownloadResult;
import com.taobao.wireless.update.UpdateDownloader.Listener;
import com.taobao.wireless.update.UpdateUtil;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

public class MainActivity extends BaseActivityGroup implements OnCheckedChangeListener, OnClickListener {

  /**
   * Progress dialog of the running download; onResume shows it again while mDownloader is also
   * non-null.
   */
  private AlertDialog processDialog;

  private DownloadNotification mNotification;

  private UpdateDownloader mDownloader;
  
  private DownloadListener downloadListener;
  
  /**
   * Callbacks told of every activity result. Being a HashSet, the same instance added twice is
   * called once, and the call order is not fixed.
   */
  private Set<OnActivityResult> mActivityResultList = new HashSet<OnActivityResult>();
  
  interface OnActivityResult{
    void onActivityResult( int requestCode, int resultCode);
  }
  
  /**
   * Armed by the first back press and cleared 3500 ms later, so only a second press inside that
   * window exits.
   */
  private boolean mCouldExit = false;
  
  private Handler mHandler = new Handler();

  @Override
  public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
  }

  @Override
  public void onClick(View v) {
    // Acts only when a checked radio button is clicked while the current child is NearbyActivity
    // showing MapViewActivity; it then asks the nearby activity to handle a back press.
    if (v instanceof RadioButton) {
      if (((RadioButton) v).isChecked()) {
        Activity activity = getActivityManager().getCurrentActivity();
        if(activity instanceof NearbyActivity){
          NearbyActivity nearbyActivity = (NearbyActivity)activity;
        
          Activity mapActivity = nearbyActivity.getActivityManager().getCurrentActivity();
          if ( mapActivity instanceof MapViewActivity){
            nearbyActivity.onBackPressed();
          } 
        }
      }
    }
  }
  
  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Stops an unfinished download so it does not outlive the activity.
    if(mDownloader != null){
      mDownloader.stop();
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Both fields are non-null only between the start of a download and its onFinish, so the
    // progress dialog reappears only for a live download.
    if ( mDownloader != null && processDialog != null){
      processDialog.show();
    }
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.activity_main, menu);
    return true;
  }

  @Override
  protected String getPageName() {
    // Page name this activity reports to its base class.
    return "主程序";
  }

  @Override
  public void onBackPressed() {
    // Records the back navigation with the statistics library before deciding what the press does.
    TBS.Page.goBack();
    Activity activity = getActivityManager().getCurrentActivity();
    if ( activity instanceof NearbyActivity){
      activity.onBackPressed();
    } else {
      checkExit();
    }
  }

  @Override
  protected void onStop() {
    super.onStop();
  }
 
  private void checkExit() {
    // Example: presses at 0 s and 2 s finish the activity, while presses at 0 s and 4 s show the
    // toast twice, because the Runnable has already cleared the flag.
    if ( !mCouldExit){
      UiHelper.showToast("请再按一次返回键退出券券", true);
      mCouldExit = true;
      mHandler.postDelayed(new Runnable(){

        @Override
        public void run() {
          mCouldExit = false;
        }
      }, 3500);
    } else {
      finish();
    }
  }

  
  private void hideBackButton() {
    ImageView backButton = (ImageView) findViewById(R.id.back_button);
    if (backButton != null) {
      backButton.setVisibility(View.INVISIBLE);
    }
  }
  
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Callbacks receive only the request and result codes, not the data Intent, and all run before
    // the base class handles the result.
    for ( OnActivityResult onResult : mActivityResultList){
      onResult.onActivityResult(requestCode, resultCode);
    }
    super.onActivityResult(requestCode, resultCode, data);
  }
  
  public void addOnActivityResult( OnActivityResult onResult){
    mActivityResultList.add(onResult);
  }
  
  /**
   * Lets child activities start an activity through the group, so the result comes back to this
   * activity's onActivityResult and reaches the registered callbacks.
   */
  public void startActivitForResultFromChild( Intent intent, int requestCode){
    startActivityForResult(intent, requestCode);
  }
  
  class DownloadListener implements Listener {
    /**
     * The last sizes from onProgress, kept so the failure notification can show how far the
     * download got.
     */
    private int mTotalSize;
    private int mDownloadedSize;
    private ProgressBar mProgressBar;
    private TextView mPrecent;
    private TextView mDownSize;
    private boolean mForce;
    
    @Override
    public void onStart() {
      // Read once when the download starts; the dialog buttons and every finish path branch on it.
      mForce = (UpdateHelper.getNeedUpdate() == UpdateHelper.FORCE_UPDATE);
      mNotification = new DownloadNotification(MainActivity.this, R.layout.download_notification,
          android.R.drawable.stat_sys_download);
      mNotification.setProgress(R.id.notifi_progressbar);
      mNotification.setTextView(R.id.download_precent);
      // Tapping the progress notification opens SplashActivity as a launcher entry;
      // FLAG_UPDATE_CURRENT refreshes a matching pending intent instead of keeping stale extras.
      Intent intent = new Intent(MainActivity.this,SplashActivity.class);
      intent.setAction("android.intent.action.MAIN");
      intent.addCategory("android.intent.category.LAUNCHER");
      PendingIntent contentIntent = PendingIntent.
              getActivity(MainActivity.this, R.string.app_name, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
      mNotification.setContentIntent(contentIntent);

      View dialogView = getLayoutInflater().inflate(R.layout.download_dialog, null);
    
      mProgressBar = (ProgressBar) dialogView.findViewById(R.id.dialog_progressbar);
      mPrecent = (TextView) dialogView.findViewById(R.id.dialog_precent);
      mDownSize = (TextView) dialogView.findViewById(R.id.dialog_downsize);
      
      AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper( MainActivity.this, 
          android.R.style.Theme_Holo_Dialog));
      builder.setTitle(R.string.updating_hint).setView(dialogView)
          .setPositiveButton(R.string.update_background_hint , new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
              if ( mForce ){
                UpdateUtil.gotoLauncher(MainActivity.this);
              }
            }
          })
          .setNegativeButton(mForce ? R.string.exit_hint : R.string.update_cancel_hint, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
              cancelDownload();
            }
          });
      processDialog = builder.create();
      processDialog.setOnKeyListener(new OnKeyListener(){

        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
          // Back cancels the download and consumes the key, so the dialog is never simply
          // dismissed while the download runs.
          if ( keyCode == KeyEvent.KEYCODE_BACK){
            cancelDownload();
            return true;
          }
          return false;
        }});
      processDialog.setCanceledOnTouchOutside(false);
      processDialog.show();
    }

    @Override
    public void onFinish(String path, DownloadResult result) {
      // DONE installs the file and ends the activity; STOPED quietly clears the notification; any
      // other result leaves an error notification. Every branch nulls the shared fields, which
      // lets onResume and a later download start cleanly.
      if (result.equals(DownloadResult.DONE)) {
        // The downloader reports a plain path, which is turned into a file URI before it is passed
        // to the installer.
        path = "file://" + path;
        UpdateUtil.install(MainActivity.this, path);
        // Tapping the finished notification now launches the installer instead of the splash
        // screen.
        PendingIntent contentIntent = PendingIntent.getActivity(MainActivity.this, R.string.app_name,
            UpdateUtil.getInstallIntent(path), PendingIntent.FLAG_UPDATE_CURRENT);
        mNotification.setContentIntent(contentIntent);
        mNotification.setIcon(android.R.drawable.stat_sys_download_done);
        mNotification.onFinish(getString(R.string.download_finish_hint));
        
        processDialog.dismiss();
        mNotification = null;
        processDialog = null;
        mDownloader = null;
        finish();
      } else if (result.equals(DownloadResult.STOPED)) {
        processDialog.dismiss();
        mNotification.clearNotification();
        mNotification = null;
        processDialog = null;
        mDownloader = null;
      } else {
        processDialog.dismiss();
        mNotification.finishByStop(getString(R.string.finish_error_text), mDownloadedSize, mTotalSize);
        mNotification = null;
        processDialog = null;
        mDownloader = null;
        // A forced update cannot be skipped, so a failed download ends the activity.
        if ( mForce ){
          finish();
        }
      }
    }

    @Override
    public void onProgress(int process, int total) {
      mTotalSize = total;
      mDownloadedSize = process;
      // Uses 100L so the product is computed as a long: 30,000,000 bytes × 100 would overflow an
      // int. For example, 2,500,000 of 10,000,000 gives 25%.
      mNotification.updateNotification(getString(R.string.downloading_hint) + ":" + process * 100L / total + "%",
          process, total);
      
      mProgressBar.setMax(total);
      mProgressBar.setProgress(process);
      mPrecent.setText(process * 100L / total + "%");
      mDownSize.setText(UpdateUtil.size2String(process) + "/" + UpdateUtil.size2String(total));
    }
    
    /**
     * Relies on mDownloader still being set, which holds until onFinish nulls it; a forced update
     * exits at once.
     */
    private void cancelDownload(){
      mDownloader.stop();
      if ( mForce){
        finish();
      }
    }
  }
  
  private void checkUpdate() {

    int needUpdate = UpdateHelper.getNeedUpdate();
    switch (needUpdate) {
    // An optional update is offered unless the user already chose "later" for this exact version;
    // a newer version string shows the dialog again. Other values show nothing.
    case UpdateHelper.NEED_UPDATE:
      String ignore = StorageHelper.getUpdateSharedPreferences().getString("ignore", null);
      if ( ignore == null || !ignore.equals(UpdateHelper.getVersion())){
        showUpdateDialog(false);
      }
      break;
    case UpdateHelper.FORCE_UPDATE:
      showUpdateDialog(true);
      break;
    }
  }

  public void showUpdateDialog(final boolean force) {
    
    AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper( this,
        android.R.style.Theme_Holo_Dialog));
    
    builder.setPositiveButton(R.string.update_now_hint, new DialogInterface.OnClickListener() {

      @Override
      public void onClick(DialogInterface di, int id) {
        // The URL is read at click time from UpdateHelper, not when the dialog was built.
        downloadApk(force, UpdateHelper.getUrl());
      }
    });
    builder.setNegativeButton(force ? R.string.exit_hint : R.string.update_later_hint, new DialogInterface.OnClickListener() {

      @Override
      public void onClick(DialogInterface di, int id) {
        if (force) {
          finish();
        } else {
          // Stores the declined version under "ignore", which checkUpdate compares against the
          // offered version.
          SharedPreferences updaterStorage = StorageHelper.getUpdateSharedPreferences();
          Editor editor =updaterStorage.edit();
          editor.putString("ignore", UpdateHelper.getVersion());
          editor.commit();
        }
      }
    });
    builder.setTitle(R.string.update_dialog_title);
    View dialogView = getLayoutInflater().inflate(R.layout.dialog_update, null);
    
    String message = UpdateHelper.getMessage();
    // Each detail view is filled only when the value is present; otherwise the layout's own text
    // stays.
    if ( message != null){
      TextView updateMessage = (TextView)dialogView.findViewById(R.id.update_message);
      updateMessage.setText(message);
    }
    
    String version = UpdateHelper.getVersion();
    if ( version != null){
      TextView updateVersion = (TextView)dialogView.findViewById(R.id.update_version);
      updateVersion.setText(version);
    }
    
    String size = UpdateHelper.getSoftSize();
    if ( size != null){
      TextView updateSize = (TextView)dialogView.findViewById(R.id.update_size);
      updateSize.setText(size);
    }

    String date = UpdateHelper.getUpdateDate();
    if ( date != null){
      TextView updateDate = (TextView)dialogView.findViewById(R.id.update_date);
      updateDate.setText(date);
    }
    
    if ( force ){
      // Only the forced dialog reveals this extra block.
      View declareView = dialogView.findViewById(R.id.update_declare_bolck);
      declareView.setVisibility(View.VISIBLE);
    }
    
    builder.setView(dialogView);
    AlertDialog updateDialog = builder.create();
    updateDialog.setOnKeyListener(new OnKeyListener(){

      @Override
      public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // Returning false leaves normal back handling in place, so an optional dialog simply
        // closes, while a forced one also finishes the activity.
        if ( keyCode == KeyEvent.KEYCODE_BACK && force){
          finish();
        }
        return false;
      }});
    updateDialog.setCanceledOnTouchOutside(false);
    updateDialog.show();
  }
  
  private void downloadApk( boolean force, String url) {
    mDownloader = new UpdateDownloader(this, url);
    // A download already completed for this URL is installed straight away with no listener or
    // dialog; the downloader is then dropped so onResume does not expect progress.
    if (mDownloader.isTaskFinsh()) {
      UpdateUtil.install( MainActivity.this, mDownloader.getDowloadedFileUri());
      if ( force ) {
        finish();
      }
      mDownloader = null;
    } else {
      // 自动下载，更新包存在应用的缓存目录：别的应用无法改写，下载完成后安装程序可读
      File cacheFolder = getCacheDir();
      mDownloader.setDirectory(cacheFolder.getAbsolutePath());
      // One listener is created lazily and reused for later downloads; onStart rebuilds its dialog
      // and notification each time.
      if ( downloadListener == null){
        downloadListener = new DownloadListener();
      }
      mDownloader.setListener(downloadListener);
      mDownloader.start();
    }
  }
}
