/*
 * Small helpers around the SDK: a terms dialog whose answer becomes the string ok or cancel, two
 * guards against rapid taps, a short toast, and a Handler bound to the main thread.
 */
package com.solnomex.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.melredor.sdk.callback.ICallBack;
import com.melredor.sdk.utils.ServiceDialogUtil;
import com.solnomex.callback.IServiceCallBack;

public class MLSdkUtils {
    /**
     * Shared by every isFastClick caller, so a tap on one button counts against the next tap on
     * any other.
     */
    private static long lastClickTime;

    /**
     * The terms dialog; the callback hears "ok" when the user agrees.
     */
    public static void serviceDialog(Activity activity, final IServiceCallBack callBack) {
        ServiceDialogUtil.showServiceDialog(activity, new ICallBack() {
            @Override
            public void onFinish(String data, boolean isAgree) {
                callBack.onFinish(isAgree ? "ok" : "cancel");
            }
        });
    }

    /**
     * True when called within 1000 ms of the previous call.
     */
    public static boolean isFastClick() {
        long now = System.currentTimeMillis();
        boolean fast = now - lastClickTime < 1000;
        // Updated even when the call reports a fast click, so calls 600 ms apart keep returning
        // true after the first one.
        lastClickTime = now;
        return fast;
    }

    public static void Toast(Context context, String msg) {
        android.widget.Toast.makeText(context, msg, android.widget.Toast.LENGTH_SHORT).show();
    }

    public static class MainHandler extends Handler {
        public MainHandler() {
            // Bound to the main looper, so posted work runs on the UI thread whichever thread
            // creates the handler.
            super(Looper.getMainLooper());
        }
    }

    /**
     * Passes a tap to onSingleClick unless it comes within 1000 ms of the previous one.
     */
    public static abstract class NoFastClickListener implements View.OnClickListener {
        private long lastClick;

        @Override
        public void onClick(View view) {
            long now = System.currentTimeMillis();
            // Unlike isFastClick, only an accepted tap moves lastClick, so steady taps 600 ms
            // apart get every other one through (taps at 0, 1200, 2400 and so on).
            if (now - lastClick >= 1000) {
                lastClick = now;
                onSingleClick(view);
            }
        }

        public abstract void onSingleClick(View view);
    }
}
