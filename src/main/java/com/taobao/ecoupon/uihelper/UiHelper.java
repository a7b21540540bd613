/*
 * Global UI helpers: toasts are shown from a dedicated background thread with its own Looper, and
 * hideIMM closes the soft keyboard. init must run first. It stores the application context,
 * inflates one shared toast layout and starts the thread that creates sHandler. showToast only
 * posts a message, carrying the text and duration, to that handler.
 */
package com.taobao.ecoupon.uihelper;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import com.taobao.ecoupon.R;

/**
 * 全局UI帮助类
 * 
 */
public class UiHelper {

    private static Context sApplicationContext;
    private static Handler sHandler;

    /**
     * Inflated once and reused by every toast; each toast rewrites its text before it is shown.
     */
    private static View sView;

    private static final int SHOWTOAST = 1;

    /**
     * 全局UiHandler配置
     * 
     * @param pContext App Context
     */
    public static void init(Context pContext) {
        sApplicationContext = pContext;
        LayoutInflater tempInflater = (LayoutInflater) pContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (tempInflater != null) {
            sView = tempInflater.inflate(R.layout.toast_view, null);
        }
        // The handler is created inside run after Looper.prepare, so it is bound to this thread's
        // looper; Looper.loop then keeps the thread processing messages.
        new Thread() {
            @Override
            public void run() {
                Looper.prepare();
                sHandler = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        switch (msg.what) {
                        case SHOWTOAST: {
                            Toast tempToast = new Toast(sApplicationContext);
                            // arg1 carries Toast.LENGTH_LONG or Toast.LENGTH_SHORT, as set by
                            // showToast.
                            tempToast.setDuration(msg.arg1);
                            if (sView != null) {
                                tempToast.setView(sView);
                                TextView tempTextView = (TextView) sView
                                        .findViewById(R.id.toast_text);
                                if (tempTextView != null) {
                                    tempTextView.setText((String) msg.obj);
                                }
                            }

                            tempToast.show();
                        }
                            break;
                        default:
                            break;
                        }
                        super.handleMessage(msg);
                    }
                };
                Looper.loop();
            }
        }.start();
    }

    @SuppressLint("HandlerLeak")
    public static void showToast(String pString, boolean pIsLongTime) {
        // The message is handled on the thread started by init; pIsLongTime picks the long
        // duration, otherwise the short one.
        Message tempMsg = new Message();
        tempMsg.what = SHOWTOAST;
        tempMsg.obj = pString;
        if (pIsLongTime) {
            tempMsg.arg1 = Toast.LENGTH_LONG;
        } else {
            tempMsg.arg1 = Toast.LENGTH_SHORT;
        }
        sHandler.sendMessage(tempMsg);
    }

    /**
     * 隐藏输入法
     * 
     * @param view 所在Activity中的任一View
     */
    public static void hideIMM(View view) {
        // The view's context is cast to Activity; nothing happens when no view in that activity
        // has focus.
        Activity activity=(Activity)view.getContext();
        if(activity.getCurrentFocus()!=null){        	
        	InputMethodManager inputMethodManager = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        	inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
      }
    }
}
