/*
 * Base for screens that show one web page in a WebView under a loading dialog. initWebView opens
 * the dialog, starts a background timer, and wires the view. Each page start shows the dialog
 * again, and each page finish dismisses it and passes the title to setTitleShow. The first drawn
 * picture releases both the dialog and the timer. The first load and each followed link try
 * ecouponLoadUrl, which adds headers only for URLs accepted by UrlChecker; links are offered to
 * onLoadUrl before that.
 */
package com.taobao.ecoupon.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Picture;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.taobao.ecoupon.activity.baseactivities.BaseActivity;
import com.taobao.ecoupon.transaction.RpcHelper;
import com.taobao.ecoupon.utils.UrlChecker;
import com.taobao.locallife.joybaselib.utils.JoyPrint;

import java.util.Map;

public class WebViewActivity extends BaseActivity {

    /**
     * The timer runs this many one-second sleeps, so the dialog is force-dismissed after about 20
     * × 1000 ms = 20 s unless content is drawn first.
     */
    private static final int WAIT_SECONDS = 20;
    private static final int MS_PER_SECOND = 1000;

    private ProgressDialog mProgressDialog;
    // Dismisses the loading dialog if no page content has arrived after WAIT_SECONDS
    private AsyncTask<Void, Void, Void> mTimerKiller = new AsyncTask<Void, Void, Void>() {

        @Override
        protected Void doInBackground(Void... params) {
            // isCancelled is checked before each one-second sleep, so a cancel ends the loop
            // within about a second.
            for (int i = 0; i < WAIT_SECONDS; i++) {
                if (isCancelled())
                    break;
                SystemClock.sleep(MS_PER_SECOND);
                continue;
            }
            return null;
        }

        @Override
        protected void onCancelled() {
            return;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the UI thread after the full wait; nulling the field makes onPageStarted
            // build a new dialog next time.
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }
            super.onPostExecute(result);
        }
    };

    @SuppressLint("SetJavaScriptEnabled")
    protected WebView initWebView( int webViewId, String webUrl ) {
        // Shown before the view lookup, so it appears even when webViewId finds no WebView; null
        // is then returned and only the timer removes the dialog.
        mProgressDialog = ProgressDialog.show(this, null,"载入中，请稍侯...");
        // On the pool: the sleeping timer would hold the app's other (serial) tasks for up to 20 s.
        mTimerKiller.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        WebView wb = (WebView)findViewById(webViewId);

        if( wb!=null ) {
            // The back key on the web view goes to the activity's back handling, not to WebView
            // history; returning true keeps WebView from also handling it. Only the release acts,
            // so one press goes back once.
            wb.setOnKeyListener(new android.view.View.OnKeyListener() {

                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    boolean result = false;
                    if (keyCode == KeyEvent.KEYCODE_BACK){
                        if (event.getAction() == KeyEvent.ACTION_UP)
                            onBackPressed();
                        result = true;
                    }
                    return result;
                }
            });

            wb.setWebViewClient(new WebViewClient() {
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    JoyPrint.e("webview", "start page:"+url);
                    // Once the field has been cleared, a page start builds a fresh dialog that,
                    // unlike the first one, the user can cancel.
                    if( mProgressDialog != null )
                        mProgressDialog.show();
                    else {
                        mProgressDialog = ProgressDialog.show(WebViewActivity.this,null,"载入中，请稍侯...");
                        mProgressDialog.setCancelable(true);

                    }
                    super.onPageStarted(view, url, favicon);
                }

                public void onPageFinished(WebView view, String url)
                {
                    // Only dismissed, not nulled, so the next page start reshows this same dialog.
                    if( mProgressDialog != null )
                        mProgressDialog.dismiss();

                    if(view != null)
                        setTitleShow(view.getTitle());

                    super.onPageFinished(view, url);
                }


                // Always returns true, so WebView never navigates on its own: onLoadUrl may claim
                // the link, else ecouponLoadUrl loads it with headers, else it is loaded plainly
                // with null headers.
                public boolean shouldOverrideUrlLoading(WebView view, String url)
                {
                    JoyPrint.e("webview", "shouldOverrideUrlLoading:"+url);
                    if(onLoadUrl(url)) {
                        JoyPrint.e("webview", "on Load url returns true, url:"+url);
                    } else if(!ecouponLoadUrl(view, url)) {
                        view.loadUrl(url, null);
                    }

                    return true;
                }
            });

            wb.setPictureListener( new WebView.PictureListener(){

                @Override
                @Deprecated
                public void onNewPicture(WebView view, Picture picture) {
                    // Content is on screen, so the dialog and timer are released and both fields
                    // nulled; later pictures find nothing to do.
                    if( mProgressDialog != null ) {
                        mProgressDialog.dismiss();
                        mProgressDialog = null;
                    }

                    if (mTimerKiller != null) {
                        mTimerKiller.cancel(true);
                        mTimerKiller = null;
                    }
                }
            });

            wb.getSettings().setJavaScriptEnabled(true);
            if(!ecouponLoadUrl(wb, webUrl) )
                wb.loadUrl(webUrl);

            wb.getSettings().setBuiltInZoomControls(true);
        }

        return wb;
    }

    /**
     * Returns true only after loading the URL itself with a non-empty header map; a null or empty
     * map returns false and leaves loading to the caller.
     */
    protected Boolean ecouponLoadUrl(WebView webView, String url) {
        Boolean result = false;
        Map<String, String> additinalHttpHeaders = getAdditionalHttpHeaders(url);
        if (additinalHttpHeaders == null) {
            JoyPrint.e("webview", "url is:"+url+" and check authority failed");
        }

        if( additinalHttpHeaders != null && !additinalHttpHeaders.isEmpty() ) {
            JoyPrint.e("webview", "head count:"+additinalHttpHeaders.size());
            for(Map.Entry<String,String> item : additinalHttpHeaders.entrySet())
                JoyPrint.v("webview",  item.getKey()+"="+item.getValue());
            webView.loadUrl(url, additinalHttpHeaders);
            result = true;
        }

        return result;
    }

    /**
     * Hook for subclasses: returning true means the link was handled and nothing is loaded.
     */
    protected boolean onLoadUrl(String url) {
        return false;
    }

    /**
     * Null unless the URL is non-empty, passes checkUrlAuthority and the statistic header builder
     * is non-null; the builder gets NaN, NaN and null.
     */
    protected Map<String, String> getAdditionalHttpHeaders( String url ) {
        Map<String, String> retVal = null;

        if(!TextUtils.isEmpty(url)  && UrlChecker.checkUrlAuthority(url)) {
            RpcHelper.CommonInfoBuilder commonInfoBuilder = RpcHelper.getStatisticHeaderBuilder(Double.NaN, Double.NaN,  null);
            if (commonInfoBuilder != null)
                retVal = commonInfoBuilder.generateCommonInfoMap();
        }
        return retVal;
    }

    /**
     * Empty hook, called with each finished page's title.
     */
    protected void setTitleShow(String title ) {
    }


    @Override
    protected String getPageName() {
        return "WapShow";
    }
}
