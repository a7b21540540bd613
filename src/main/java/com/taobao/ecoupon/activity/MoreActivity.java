package com.taobao.ecoupon.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.View;

import com.taobao.ecoupon.ECouponApplication;
import com.taobao.ecoupon.R;
import com.taobao.ecoupon.activity.baseactivities.BaseChildActivity;
import com.taobao.ecoupon.model.UpdateHelper;

public class MoreActivity extends BaseChildActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_more);
		
        setTitle(getText(R.string.more_title).toString());

        // Fallback label shown when the package manager cannot find this package.
        String versionName = "未知";
        try {
        	versionName = getPackageManager().getPackageInfo(
        			getPackageName(), PackageManager.GET_UNINSTALLED_PACKAGES).versionName;
		} catch (PackageManager.NameNotFoundException e) {

		}
        setViewText(R.id.more_version, getString(R.string.about_title_version)
    			+ versionName);

		// The switch is drawn from the application's stored flag.
		setSwitchStatus(((ECouponApplication)getApplication()).isDownloadHDPicViaGprs());
	}
	
	protected String getPageName(){
		return "更多功能";
	}

    public void onSwitchGprsBtnClicked(View view) {
    	ECouponApplication app = (ECouponApplication)getApplication();
        boolean status = app.isDownloadHDPicViaGprs();
        
        // Inverts the flag, stores it in the application and redraws the switch to match.
        status = status ? false : true;

        app.setDownloadPicViaGprs(status);
        setSwitchStatus(status);
    }
    
    public void onMoreCheckClicked(View view) {
        // Indeterminate and not cancelable, so the dialog stays until the update callback
        // dismisses it.
        final ProgressDialog progressDialog = ProgressDialog.show(this,
                getResources().getString(R.string.checking_title),
                getResources().getString(R.string.checking_wait), true, false);
        progressDialog.show();

        UpdateHelper.initUpdateHelper(this, new UpdateHelper.CheckeUpdateListener() {
            @Override
            public void checkUpdateFinish(UpdateHelper object) {
                progressDialog.dismiss();

                // A null result or UNNEED_UPDATE shows the check_fail message with a button that
                // only closes the dialog.
                if (object == null || UpdateHelper.getNeedUpdate() == UpdateHelper.UNNEED_UPDATE) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(MoreActivity.this, android.R.style.Theme_Holo_Dialog));
                    builder.setMessage(R.string.check_fail_content)
                           .setNegativeButton("确定", new DialogInterface.OnClickListener() {
                               public void onClick(DialogInterface dialog, int which) {
                               }
                           });
                    builder.create().show();
                    return;
                }

                UpdateHelper updateHelper = new UpdateHelper();
                // NEED_UPDATE and FORCE_UPDATE both open the update dialog, with the second
                // argument true only for FORCE_UPDATE; any other value shows nothing.
                switch(UpdateHelper.getNeedUpdate()) {
                    case UpdateHelper.NEED_UPDATE:
                        updateHelper.showUpdateDialog(MoreActivity.this, false);
                        break;
                    case UpdateHelper.FORCE_UPDATE:
                        updateHelper.showUpdateDialog(MoreActivity.this, true);
                        break;
                    default:
                        break;
                }
            }
        });
    }

    public void onMoreFeedbackClicked(View view) {
        Intent intent = new Intent(this, FeedbackActivity.class);
        this.startActivity(intent);
    }

    public void onMoreApplicationClicked(View view) {
        Intent intent = new Intent(this, SimpleWebActivity.class);
        // URL and title go in as extras whose keys come from string resources.
        intent.putExtra(getString(R.string.recommend_extra_url), getString(R.string.recommend_url));
        intent.putExtra(getString(R.string.recommend_extra_title), getString(R.string.recommend_title));
        this.startActivity(intent);
    }
    
    /**
     * On shows the checked image and the on-indicator and removes the off-indicator; off does the
     * reverse.
     */
    private void setSwitchStatus(boolean isOn) {
    	if(isOn) {
    		setSwitchStatusOn();
    	} else {
    		setSwitchStatusOff();
    	}
    }
    private void setSwitchStatusOn() {
    	setViewImage(R.id.more_btn, R.drawable.more_switch_btn_checked);
    	showView(R.id.more_indicator_on);
    	removeView(R.id.more_indicator_off);
    }
    
    private void setSwitchStatusOff() {
    	setViewImage(R.id.more_btn, R.drawable.more_switch_btn_unchecked);
    	showView(R.id.more_indicator_off);
    	removeView(R.id.more_indicator_on);
    }
    
    public void onIntroduceClicked(View view) {
    	Intent intent = new Intent(this, AppIntroduceActivity.class);
        this.startActivity(intent);
    }
    
    public void onCopyrightClicked(View view) {
    	Intent intent = new Intent(this, CopyrightActivity.class);
        this.startActivity(intent);
    }
    
    public void onLicenseClicked(final View view) {
        Intent intent = new Intent(this, LegalShowActivity.class);
        startActivity(intent);
    }

}
