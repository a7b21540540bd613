/*
 * Shows a system notification for each incoming push message. The platform delivers intents to
 * onHandleIntent on a worker thread, which takes only the newest JSON string from the extra list,
 * parses it into a PushMessage and hands it to the handler for its type. Each handler builds the
 * Intent to open when the notification is tapped and calls setNotification. setNotification wraps
 * that Intent in a back stack and posts it under one fixed id.
 */
package com.taobao.ecoupon.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.text.TextUtils;

import com.taobao.ecoupon.R;
import com.taobao.ecoupon.activity.BrowserActivity;
import com.taobao.ecoupon.activity.NearbyHomeActivity;
import com.taobao.ecoupon.activity.OrderListActivity;
import com.taobao.ecoupon.activity.SplashActivity;
import com.taobao.ecoupon.model.PushMessage;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class PushMessageReceiver extends IntentService {
    /**
     * Every notification is posted with this same id, so a new push replaces the one already
     * showing instead of adding another.
     */
    private static final int NOTIFICATION_ID = 1;

    public PushMessageReceiver(String name) {
        super(name);
    }

    /**
     * The platform creates the service through this no-argument constructor; the name passed up
     * labels the worker thread.
     */
    public PushMessageReceiver() {
        this("PushMessageReceiver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            // A missing extra or an empty list stops here without posting anything.
            ArrayList<String> messages = intent.getStringArrayListExtra("EXTRA_PUSH_INFO_KEY");
            if (messages == null || messages.size() == 0) {
                return;
            }

            // Only the last entry is handled, so if several messages arrive in one intent, all but
            // the newest are dropped.
            String message = messages.get(messages.size() - 1);
            processMessage(message);
        }
    }

    private void processMessage(String message) {
        try {
            // A malformed payload throws JSONException, which is only printed, so nothing is shown
            // for it.
            JSONObject json = new JSONObject(message);
            PushMessage pushMessage = PushMessage.createFromJson(json);
            if (pushMessage != null) {
                // Types not listed here, and a null result from createFromJson, produce no
                // notification.
                switch (pushMessage.getType()) {
                    case INDEX:
                        processIndexMessage(pushMessage);
                        break;
                    case DETAIL:
                        processDetailMessage(pushMessage);
                        break;
                    case URL:
                        processUrlMessage(pushMessage);
                        break;
                    case ORDER:
                        processOrderMessage(pushMessage);
                        break;
                    default:
                        break;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void processOrderMessage(PushMessage pushMessage) {
        Intent intent = new Intent(this, OrderListActivity.class);
        setNotification(intent, pushMessage.getTitle(), pushMessage.getText(), true);
    }

    private void processUrlMessage(PushMessage pushMessage) {
        Intent intent = new Intent(this, BrowserActivity.class);
        intent.putExtra(getString(R.string.browser_init_url), pushMessage.getUrl());
        setNotification(intent, pushMessage.getTitle(), pushMessage.getText(), true);
    }

    private void processDetailMessage(PushMessage pushMessage) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("taobaolife://item?id=" + pushMessage.getProductId()));
        setNotification(intent, pushMessage.getTitle(), pushMessage.getText(), true);
    }

    private void processIndexMessage(PushMessage pushMessage) {
        // The splash screen opens with no parent stack, so pressing Back from it leaves the app.
        setNotification(new Intent(this, SplashActivity.class), pushMessage.getTitle(), pushMessage.getText(), false);
    }

    /**
     * 自定通知展现
     */
    private void setNotification(Intent startIntent, String title, String text, boolean isBackToParent) {
        // An empty or null title falls back to the package name, so the notification is never left
        // without a title.
        String contentTitle = TextUtils.isEmpty(title) ? getPackageName() : title;
        // The large icon cast needs the launcher drawable to be a bitmap. The light blinks green
        // for 500 ms on and 1500 ms off, the default notification sound plays, and auto-cancel
        // removes the notification once it is tapped.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(
                this)
                .setContentText(text)
                .setContentTitle(contentTitle)
                .setLargeIcon(((BitmapDrawable) getResources().
                        getDrawable(R.drawable.ic_launcher)).getBitmap())
                .setSmallIcon(R.drawable.ic_launcher).setAutoCancel(true)
                .setTicker(text)
                .setLights(Color.GREEN, 500, 1500)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        if (startIntent != null) {
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
            // Adds the parent chain declared for NearbyHomeActivity, so pressing Back from the
            // target screen returns to that home screen instead of leaving the app.
            if (isBackToParent) {
                stackBuilder.addParentStack(NearbyHomeActivity.class);
            }
            stackBuilder.addNextIntent(startIntent);
            // Request code 0 is reused and FLAG_UPDATE_CURRENT is set, so a later notification
            // replaces the extras of the earlier pending intent.
            PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
            notificationBuilder.setContentIntent(resultPendingIntent);
        }

        Notification notification = notificationBuilder.build();
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(NOTIFICATION_ID, notification
        );
    }

}
