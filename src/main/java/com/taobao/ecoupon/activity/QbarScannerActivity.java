package com.taobao.ecoupon.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.taobao.ecoupon.R;
import com.taobao.ecoupon.activity.baseactivities.BaseActivity;
import com.taobao.locallife.joybaselib.qbarscanner.CamLayer;
import com.taobao.locallife.joybaselib.qbarscanner.OnQbarResultListener;
import com.taobao.statistic.TBS;

public class QbarScannerActivity extends BaseActivity {

    private CamLayer mCamLayer;

    private boolean mBackToNearby;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qbar_scanner);
        mCamLayer = (CamLayer) findViewById(R.id.qbar_cam);
        mCamLayer.setOnQbarResultLinstener(new OnQbarResultListener() {

            @Override
            public void onQbarResult(String result) {
                if (TextUtils.isEmpty(result)) {
                    return;
                }
                if (result.startsWith("http://") || result.startsWith("https://")) {
                    Intent intent = new Intent(QbarScannerActivity.this, BrowserActivity.class);
                    intent.putExtra(getString(R.string.browser_init_url), result);
                    startActivity(intent);
                } else if (result.startsWith("taobaolife://")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(result));
                    startActivity(intent);
                }
            }

        });
        // Defaults to false, so without the extra the back key behaves normally.
        mBackToNearby = getIntent().getBooleanExtra(getString(R.string.back_to_nearbyhome), false);
        setTitle("扫码");
    }
    
    @Override
    public void onBackPressed() {
        if (!mBackToNearby) {
            super.onBackPressed();
        } else {
            // Records the back navigation with the statistics page tracker before going to the
            // nearby home instead of the previous screen.
            TBS.Page.goBack();
            gotoNearbyHome();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mCamLayer == null) {
            mCamLayer = (CamLayer) findViewById(R.id.qbar_cam);
        }
    }
}
