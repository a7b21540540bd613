package com.taobao.ecoupon.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.DownloadListener;
import android.webkit.WebView;

import com.taobao.ecoupon.R;
import com.taobao.ecoupon.view.ShareSnsChoicePanel;
import com.taobao.locallife.joybaselib.utils.JoyPrint;
import com.taobao.statistic.TBS;

public class BrowserActivity extends WebViewActivity {
    /**
     * Matched in onActivityResult to pick out the login screen's reply.
     */
    private static final int REQUEST_CODE_LOGIN = 256;
    private static final String URL_HOME = "http://m.taobao.com";

    private ShareSnsChoicePanel mSnsChoicePanel;
    private WebView mWebView;

    /**
     * The close button only fades the dimming layer; any other button also runs the panel's own
     * hide animation.
     */
    private DialogInterface.OnClickListener snsCallbackListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (which == R.id.close_button) {
                animationHideShare();
            } else {
                animationHideShare();
                mSnsChoicePanel.animationHide();
            }
        }
    };

    /**
     * Read from the back_to_nearbyhome extra; chooses what onBackPressed does.
     */
    private boolean mBackToNearby = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_browser);

        String initUrl = null;
        Intent intent = getIntent();
        if (intent != null) {
            initUrl = intent.getStringExtra(getString(R.string.browser_init_url));
            mBackToNearby = intent.getBooleanExtra(getString(R.string.back_to_nearbyhome), false);
        }
        // Both a missing extra and an empty string fall back to the home URL.
        if (TextUtils.isEmpty(initUrl)) {
            initUrl = URL_HOME;
        }

        mWebView = initWebView(R.id.webview, initUrl);

        // try load external url.
        setWebViewDownloadListener(mWebView);

        mSnsChoicePanel = (ShareSnsChoicePanel) findViewById(R.id.share_sns_choice);
        mSnsChoicePanel.setButtonCallbackListener(snsCallbackListener);
        mSnsChoicePanel.setActivity(this);
    }

    @Override
    protected boolean onLoadUrl(String url) {
        boolean result = true;
        JoyPrint.e("webview", "browser onload : " + url);
        if (!TextUtils.isEmpty(url) && url.equalsIgnoreCase("taobaolife://login")) {
            callLoginLogic();
        } else if (!TextUtils.isEmpty(url) && url.startsWith("taobaolife://")) {
            startIntentActionView(url);
        } else {
            result = super.onLoadUrl(url);
        }
        return result;
    }

    private void startIntentActionView(String uri) {
        // 固定写法，用action＝view方式来启动。
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    private void callLoginLogic() {
        Intent loginIntent = new Intent(this, LoginActivity.class);
        // The reply comes back to onActivityResult under REQUEST_CODE_LOGIN.
        startActivityForResult(loginIntent, REQUEST_CODE_LOGIN);
    }

    private void setWebViewDownloadListener(WebView webView) {
        if (webView != null) {
            webView.setDownloadListener(new DownloadListener() {

                @Override
                public void onDownloadStart(String url, String userAgent, String contentDisposition,
                        String mimetype, long contentLength) {
                    // The WebView does not fetch downloads itself; the URL goes to whatever app
                    // handles ACTION_VIEW for it.
                    Uri uri = android.net.Uri.parse(url);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                }

            });
        }
    }

    protected void setTitleShow(String title) {
        setViewText(R.id.title, title);
    }

    private void animationShowShare() {
        Animation alphaAni = new AlphaAnimation(0f, 1f);
        alphaAni.setDuration(300);

        // The layer is made visible before the fade-in starts, so the animation runs on a shown
        // view.
        showView(R.id.dismiss_layer);
        findViewById(R.id.dismiss_layer).startAnimation(alphaAni);
        mSnsChoicePanel.animationShow();
    }

    private void animationHideShare() {
        Animation alphaAni = new AlphaAnimation(1f, 0f);
        alphaAni.setDuration(300);
        findViewById(R.id.dismiss_layer).startAnimation(alphaAni);
        // Hiding waits for onAnimationEnd, so the layer stays visible through the whole 300 ms
        // fade-out.
        alphaAni.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation arg0) {
            }

            @Override
            public void onAnimationRepeat(Animation arg0) {
            }

            @Override
            public void onAnimationEnd(Animation arg0) {
                hideView(R.id.dismiss_layer);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only result code 1 from the login request counts; any other code leaves the page as it
        // is.
        if (requestCode == REQUEST_CODE_LOGIN && resultCode == 1) {
            // Steps back one history entry, then reloads whatever URL is current after that.
            mWebView.goBack();
            refresh();
        }
    }

    /********************** Click方法 **********************/
    public void onShareClick(View v) {
        animationShowShare();
        // The panel gets the page URL and title as they are at click time.
        mSnsChoicePanel.setAppData(mWebView.getUrl(), mWebView.getTitle());
    }

    public void onGoBackClick(View v) {
        mWebView.goBack();
    }

    public void onGoForwardClick(View v) {
        mWebView.goForward();
    }

    public void onRefreshClick(View v) {
        refresh();
    }

    private void refresh() {
        // ecouponLoadUrl gets the first try; a plain loadUrl of the same URL runs only when it
        // returns false.
        if (!ecouponLoadUrl(mWebView, mWebView.getUrl())) {
            mWebView.loadUrl(mWebView.getUrl(), null);
        }
    }

    @Override
    protected String getPageName() {
        return "内嵌浏览器";
    }

    @Override
    public void onBackPressed() {
        // A normal back when the browser was not opened with back_to_nearbyhome; otherwise
        // TBS.Page.goBack runs and then gotoNearbyHome.
        if (!mBackToNearby) {
            super.onBackPressed();
        } else {
            TBS.Page.goBack();
            gotoNearbyHome();
        }
    }
}
