/*
 * A white, vertical share panel with a close button and three share targets (Sina Weibo, WeChat
 * chat, WeChat timeline) that slides in and out from below. Callers set the hosting activity and
 * either coupon data or a web page URL and title. Each click runs the matching share action, then
 * reports the clicked view id to an optional DialogInterface.OnClickListener. For Weibo the coupon
 * content view is saved as a JPEG and its path passed on; for WeChat the stored bitmap or URL goes
 * to WXShareMessage, with coupon data taking priority.
 */
package com.taobao.ecoupon.view;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taobao.ecoupon.R;
import com.taobao.ecoupon.activity.ShareForSinaWeiboActivity;
import com.taobao.ecoupon.model.ECouponDetail;
import com.taobao.ecoupon.uihelper.UiHelper;
import com.taobao.ecoupon.wxapi.WXShareMessage;
import com.taobao.locallife.joybaselib.utils.JoyPrint;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * 分享对话框
 */
public class ShareSnsChoicePanel extends LinearLayout implements View.OnClickListener, DialogInterface {
    private static final String TAG = "ShareSnsChoicePanel";
    /**
     * These ids are the switch cases in onClick and are also passed as the which argument to the
     * button callback, so listeners can compare against them.
     */
    public static final int CLOSE_BUTTON = R.id.close_button;
    public static final int SHARE_SINA_WEIBO = R.id.sns_share_sina_weibo;
    public static final int SHARE_WEIXIN = R.id.sns_share_weixin;
    public static final int SHARE_WEIXIN_TIMELINE = R.id.sns_share_weixin_timeline;
    private Button mCloseButton;
    private TextView mSinaWeibo;
    private TextView mWeixin;
    private TextView mWeixinTimeline;
    /**
     * Called after the panel's own handling of every click; may stay null.
     */
    private DialogInterface.OnClickListener mButtonCallback;
    //用于新浪微博的数据
    private ECouponDetail mECouponDetail;
    /**
     * Snapshotted for Weibo; the coupon branch there needs both this and mECouponDetail.
     */
    private View mECouponContentView;
    /**
     * Only the WeChat paths send this bitmap; Weibo takes a fresh snapshot of the content view
     * instead.
     */
    private Bitmap mBitmap;
    /**
     * Must be set before a Weibo share, because that share starts its activity through this
     * holder.
     */
    private Activity mActivityHolder;
    /**
     * Read by WeChat when no coupon detail is set, and by Weibo when the coupon detail or content
     * view is missing.
     */
    private String mWebpage;
    private String mWebTitle;
    
    //分享图片所用的宽度
    private static final float WIDTH_PREVIEW_IMAGE = 640f;
    
    public ShareSnsChoicePanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }
    
    public ShareSnsChoicePanel(Context context) {
        super(context);
        init();
    }
    
    /**
     * Inflates the layout into this panel itself; any view the layout lacks is skipped rather than
     * wired to the click listener.
     */
    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.panel_sns_share_select, this, true);
        this.setOrientation(VERTICAL);
        this.setBackgroundColor(Color.WHITE);
        mCloseButton = (Button) this.findViewById(R.id.close_button);
        mSinaWeibo = (TextView) this.findViewById(R.id.sns_share_sina_weibo);
        mWeixin = (TextView) this.findViewById(R.id.sns_share_weixin);
        mWeixinTimeline = (TextView) this.findViewById(R.id.sns_share_weixin_timeline);
        
        if(mCloseButton != null) {
            mCloseButton.setOnClickListener(this);
        }
        
        if(mSinaWeibo != null) {
            mSinaWeibo.setOnClickListener(this);
        }
        if(mWeixin != null) {
            mWeixin.setOnClickListener(this);
        }
        
        if(mWeixinTimeline != null) {
            mWeixinTimeline.setOnClickListener(this);
        }
    }
    
    public void setActivity(Activity activity) {
        mActivityHolder = activity;
    }
    
    public void setAppData(ECouponDetail bean) {
        mECouponDetail = bean;
    }
    
    /**
     * For coupon sharing: the bitmap is for WeChat, the content view is snapshotted for Weibo.
     */
    public void setAppData(ECouponDetail bean, Bitmap bm, View content) {
        setAppData(bean);
        mBitmap = bm;
        mECouponContentView = content;
    }
    
    /**
     * The description is sent as the page title to both Weibo and WeChat.
     */
    public void setAppData(String webpage, String description) {
        //用于web页面分享
        mWebpage = webpage;
        mWebTitle = description;
    }
    
    public void setButtonCallbackListener(DialogInterface.OnClickListener listener) {
        mButtonCallback = listener;
    }
    
    //弹出动画
    public void animationShow() {
        // Moves from one full own height below its position up to it over 300 ms; VISIBLE is only
        // set once the slide ends.
        TranslateAnimation transAni = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 1f,
                Animation.RELATIVE_TO_SELF, 0f);
        transAni.setDuration(300);
        transAni.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }
            
            @Override
            public void onAnimationRepeat(Animation animation) {
            }
            
            @Override
            public void onAnimationEnd(Animation animation) {
                setVisibility(View.VISIBLE);
            }
        });
        this.startAnimation(transAni);
    }
    
    //消失动画
    public void animationHide() {
        // The reverse slide, down by one own height; INVISIBLE rather than GONE keeps the panel's
        // layout space afterwards.
        TranslateAnimation transAni = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, 1f);
        transAni.setDuration(300);
        transAni.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                setVisibility(INVISIBLE);
            }
        });
        this.startAnimation(transAni);
    }
 
    @Override
    public void onClick(View v) {
        // Only the close button hides the panel here; the share buttons leave it as it is.
        switch (v.getId()) {
        case CLOSE_BUTTON:
            //消失
            animationHide();
            break;
        case SHARE_SINA_WEIBO:
            shareToSinaWeibo();
            break;
        case SHARE_WEIXIN: {
            shareToWXSession();
        }
            break;
        case SHARE_WEIXIN_TIMELINE: {
            shareToWXTimeline();
        }
            break;
        }
        // Runs for every click, close included, after the built-in action above.
        if (mButtonCallback != null) {
            mButtonCallback.onClick(this, v.getId());
        }
    }

    @Override
    public void cancel() {
        
    }

    /**
     * Unlike the close button, this hides at once and with GONE, giving up layout space, with no
     * animation.
     */
    @Override
    public void dismiss() {
        setVisibility(GONE);
    }
    
    private void shareToSinaWeibo() {
        Intent intent = new Intent(getContext(), ShareForSinaWeiboActivity.class);
        // Both coupon fields are needed for the snapshot branch; otherwise the web title and URL
        // are sent even if they are null.
        if(mECouponDetail != null && mECouponContentView != null) {
            //说明是Coupon分享
            mECouponContentView.setDrawingCacheEnabled(true);
            String snapfile = null;
            try {
                // The millisecond timestamp in the name gives each share its own file under the
                // app's external pictures directory.
                File preUpload = new File(getContext().getExternalFilesDir(
                        Environment.DIRECTORY_PICTURES), "share-" + System.currentTimeMillis() + ".jpg");
                preUpload.createNewFile();
                if(preUpload.exists() ) {
                    OutputStream os = new FileOutputStream(preUpload);
                    Bitmap bm = mECouponContentView.getDrawingCache();
                    // Scaled down to at most 640 px wide before JPEG compression at quality 70.
                    Bitmap scaledBm = bm != null ? createScaledBitmap(bm) : null;
                    if(bm != null) {
                        //进行压缩
                        boolean comp = scaledBm.compress(Bitmap.CompressFormat.JPEG, 70, os);
                        JoyPrint.d(TAG, "content bitmap file:" + preUpload.getPath() +" prepared:" + comp);
                        if(comp) {
                            // snapfile stays null if the drawing cache is empty, compression fails
                            // or an IO error is caught; the extra is put either way.
                            snapfile = preUpload.getPath();
                        }                        
                    } else {
                        JoyPrint.d(TAG, "content bitmap file error");
                    }
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            
            intent.putExtra(getContext().getString(R.string.detail_snapshot_file), snapfile);            
            intent.putExtra(getContext().getString(R.string.product_detail_extra_ecoupon_detail), mECouponDetail);
            
        } else {
            //分享的是一个Web页面
            intent.putExtra(getContext().getString(R.string.recommend_extra_title), mWebTitle);
            intent.putExtra(getContext().getString(R.string.recommend_extra_url), mWebpage);
        }
        mActivityHolder.startActivity(intent);
    }
    
    /**
     * Keeps the aspect ratio: a 1080x1920 source gives rate 640/1080 ≈ 0.593 and 640x1137 after
     * int truncation; widths up to 640 come back as the same bitmap.
     */
    private Bitmap createScaledBitmap(Bitmap src) {
        //首先计算Compress的width
        int width = src.getWidth();
        int height = src.getHeight();
        if(width > WIDTH_PREVIEW_IMAGE) {
            float rate = WIDTH_PREVIEW_IMAGE / width;
            int dstHeight = (int) (height * rate);
            src = Bitmap.createScaledBitmap(src, (int)WIDTH_PREVIEW_IMAGE, dstHeight, false);
        }
        return src;
    }
    
    private void shareToWXSession() {
        WXShareMessage wx = new WXShareMessage(getContext());
        // Without WeChat installed, a toast is shown and nothing is sent.
        if (!wx.checkWXInstall(getContext())) {
            UiHelper.showToast(getContext().getString(R.string.share_weixin_not_support), true);
            return;
        }
        // Coupon data wins over a web page; with neither set, nothing is sent.
        if(mECouponDetail != null) {
            //说明是Coupon分享
            if(mBitmap == null) {
                wx.sendECoupon(mECouponDetail, null);
            } else {
                wx.sendECoupon(mECouponDetail, mBitmap);
            }
        } else if(!TextUtils.isEmpty(mWebpage)) {
            //分享的是一个Web页面
            wx.sendUrl(mWebpage, mWebTitle);
        }
    }

    /**
     * Same flow as shareToWXSession, using the timeline send calls.
     */
    private void shareToWXTimeline() {
        WXShareMessage wx = new WXShareMessage(getContext());
        if (!wx.checkWXInstall(getContext())) {
            UiHelper.showToast(getContext().getString(R.string.share_weixin_not_support), true);
            return;
        }
        if(mECouponDetail != null) {
            //说明是Coupon分享
            if(mBitmap == null) {
                wx.sendECouponToTimeLine(mECouponDetail, null);
            } else {
                wx.sendECouponToTimeLine(mECouponDetail, mBitmap);
            }
        } else if(!TextUtils.isEmpty(mWebpage)) {
            //分享的是一个Web页面
            (new WXShareMessage(getContext())).sendUrlToTimeLine(mWebpage, mWebTitle);
        }
    }
    
}
