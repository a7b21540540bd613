/*
 * Builds and sends WeChat share requests for coupons and links. Each public send method creates a
 * message with a title and description. It attaches either an app-extend object carrying a
 * "taobaolife" link, which WXEntryActivity opens, or a webpage object. The message is wrapped in a
 * request for a chat session or the timeline and sent through one IWXAPI, which is created and
 * registered on first use and then kept. When a thumbnail is given, it is scaled and PNG-encoded
 * into the message.
 */
package com.taobao.ecoupon.wxapi;

import android.content.Context;
import android.graphics.Bitmap;

import com.taobao.ecoupon.GlobalConfig;
import com.taobao.ecoupon.R;
import com.taobao.ecoupon.model.ECouponDetail;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXAppExtendObject;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXWebpageObject;

import java.io.ByteArrayOutputStream;

/**
 * 
 * 目前只是支持分享
 * 
 */
public class WXShareMessage {
    public static final String WX_APP_ID = "YOUR_WX_APP_ID";
    private static final int THUMB_SIZE = 100;

    private Context mContext;
    private IWXAPI mApi;
    /**
     * Minimum value of getWXAppSupportAPI for timeline sharing; checkTimelineSupport accepts any
     * value greater than or equal to it.
     */
    private static final int TIMELINE_SUPPORTED_VERSION = 0x21020001;

    public WXShareMessage(Context context) {
        this.mContext = context;
    }

    private WXMediaMessage createCommonMessage(String title, String description){
        WXMediaMessage msg = new WXMediaMessage();
        msg.title = title;
        msg.description = description;
        return msg;
    }

    private WXAppExtendObject createAppObject(ECouponDetail coupon){
        WXAppExtendObject appData = new WXAppExtendObject();
        appData.extInfo = "taobaolife://item?id=" + coupon.getAuctionId() ;
        return appData;
    }

    private WXWebpageObject createWebpageObject(String url){
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = url;
        return webpage;
    }

    private SendMessageToWX.Req createSendReqForTimeline(WXMediaMessage msg, Bitmap thumbnail){
        SendMessageToWX.Req req = createSendReq(msg, thumbnail);
        // Overrides the session scene that createSendReq set.
        req.scene = SendMessageToWX.Req.WXSceneTimeline;//分享到朋友圈
        return req;
    }

    private SendMessageToWX.Req createSendReq(WXMediaMessage msg, Bitmap thumbnail){
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The current millisecond time is appended to "appdata"; at time 12345 this gives
        // "appdata12345".
        req.transaction = buildTransaction("appdata");
        req.message = msg;
        req.scene = SendMessageToWX.Req.WXSceneSession;
        // A thumbnail is attached only when both arguments are non-null; the URL senders pass
        // null, so link shares carry no thumbnail.
        if(thumbnail != null && msg != null){
            msg.thumbData = preparedThumbnailData(thumbnail);
        }
        return req;
    }
   //检查是否安装微信
    public boolean checkWXInstall(Context context){
        return obtainApi(context).isWXAppInstalled();
    }

    /**
     * 分享电子优惠卷
     */
    public boolean sendECoupon(ECouponDetail coupon, Bitmap thumbnail){
        // The title falls back to the app name when the coupon has no store detail; the
        // description is the coupon title.
        WXMediaMessage msg = createCommonMessage(coupon.getStoreDetail() == null ? mContext.getString(R.string.app_name)
                : coupon.getStoreDetail().getStoreName(), coupon.getTitle());
        msg.mediaObject = createAppObject(coupon);
        return obtainApi(mContext).sendReq(createSendReq(msg, thumbnail));
    }
    //分享到朋友圈
    public boolean sendECouponToTimeLine(ECouponDetail coupon, Bitmap thumbnail){
        WXMediaMessage msg = createCommonMessage(coupon.getStoreDetail() == null ? mContext.getString(R.string.app_name)
                : coupon.getStoreDetail().getStoreName(), coupon.getTitle());
        // The timeline variant shares a web page instead of the app-extend object used for
        // sessions.
        msg.mediaObject = createWebpageObject(getH5ItemUrl(coupon));
        return obtainApi(mContext).sendReq(createSendReqForTimeline(msg, thumbnail));
    }

    /**
     * 分享到消息
     */
    public boolean sendUrl(String url, String description){
        // Here the filled template becomes the title and the app name the description, the reverse
        // of the coupon messages.
        WXMediaMessage msg = createCommonMessage(obtainContent(description), mContext.getString(R.string.app_name));
        msg.mediaObject = createWebpageObject(url);
        return obtainApi(mContext).sendReq(createSendReq(msg, null));
    }
    /**
     * 分享到朋友圈
     */
    public boolean sendUrlToTimeLine(String url, String description){
        WXMediaMessage msg = createCommonMessage(obtainContent(description), mContext.getString(R.string.app_name));
        msg.mediaObject = createWebpageObject(url);
        return obtainApi(mContext).sendReq(createSendReqForTimeline(msg, null));
    }
    //是否支持分享到朋友圈
    public boolean checkTimelineSupport(){
        return obtainApi(mContext).getWXAppSupportAPI()>=TIMELINE_SUPPORTED_VERSION;
    }
    //h5页面的url
    private String getH5ItemUrl(ECouponDetail coupon){
        String originUrl = GlobalConfig.getShareItemUrl();
        StringBuilder sb = new StringBuilder();
        sb.append(originUrl);
        // If the configured base is U and the auction id is 123, the result is
        // "U?v=0&client=android&id=123".
        sb.append("?v=0&client=android&id=").append(coupon.getAuctionId());
        return sb.toString();
    }

    //分享内容描述
    private String obtainContent(String name){
        // Every "$name" in the template is replaced by name, taken literally.
        return mContext.getString(R.string.share_content_for_sina_weibo).replace("$name", name);
    }

    private byte[] preparedThumbnailData(Bitmap thumb){
        // Scaled to 100x100 whatever the source aspect ratio, without filtering.
        Bitmap thumbBmp = Bitmap.createScaledBitmap(thumb, THUMB_SIZE, THUMB_SIZE, false);
        byte[] thumbData = null;
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value of 80 has no effect on the output.
        thumbBmp.compress(Bitmap.CompressFormat.PNG, 80, output);
        thumbData = output.toByteArray();
        try {
            output.close();
        } catch (Exception e) {
            e.printStackTrace();
        }finally {
            thumbBmp.recycle();
        }
        return thumbData;
    }

    private String buildTransaction(final String type) {
        // A null type yields only the millisecond time.
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    /**
     * The context parameter is not used; the API is always built from the constructor's context.
     */
    private IWXAPI obtainApi(Context context) {
        // The first call creates and registers the API, and every later call returns the same
        // instance.
        if (mApi == null) {
            mApi = WXAPIFactory.createWXAPI(mContext, WX_APP_ID);
            mApi.registerApp(WX_APP_ID);
        }
        return mApi;
    }
}
