/*
 * Entry point for login, holding the static state that the whole flow shares. Login stores the
 * listener and the AccountInfo preferences. With a refresh token in the SDK cache, it posts
 * AutoLoginStarter to the main thread, which shows a loading dialog and starts AutoLoginThread.
 * Without a token, it opens the Login screen directly. The thread later posts LoadingDialogCloser,
 * and these classes read and write the same static fields.
 */
package com.solnomex.account;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.melredor.sdk.MLSDK;
import com.solnomex.utils.LoadingDialog;
import com.solnomex.utils.ResourceHelper;

public class MelreDor {
    private static OnLoginListener loginCallBack;
    private static boolean hasLoggedIn = false;
    static SharedPreferences preferences;
    static boolean isAutoLogining = false;
    static boolean autoLogin = false;
    /**
     * Epoch milliseconds of the last isFastClick call. It starts at 0, so the first call is never
     * fast.
     */
    private static long lastClickTime;
    /**
     * Shared with SmsLogin and the auto-login classes, and set to null once LoadingDialogCloser
     * has dismissed it.
     */
    static Dialog loadingDialog;

    public MelreDor() {
    }

    public static void Login(Activity activity, OnLoginListener listener) {
        if (activity == null) {
            Log.e("MLSDK", "MGame login activity is null");

            return;
        }

        // Because of short-circuiting, isFastClick runs only when Login is not on top, so only
        // those calls move the click timestamp.
        if (!MLSDK.getInstance().isTopActivity("com.solnomex.account.Login") && !isFastClick()) {
            loginCallBack = listener;
            preferences = activity.getSharedPreferences("AccountInfo", Context.MODE_PRIVATE);
            autoLogin = preferences.getBoolean("bAutoLogin", false);
            hasLoggedIn = preferences.getBoolean("flag2", false);
            preferences.getString("loginType", "");
            // The cached token alone chooses the auto-login path, and bAutoLogin is checked later
            // in the thread. With a token but the flag false, the dialog shows for two seconds and
            // then the login screen opens.
            if (!TextUtils.isEmpty(MLSDK.getInstance().getCache("MLRefreshToken"))) {
                doAutoLogin(activity);
            } else {
                startActivity(activity);
            }
        } else {
            Log.d("MLSDK", "Fast Click ..");
        }
    }

    public static void startActivity(Activity activity) {
        Intent intent = new Intent(activity, Login.class);
        activity.startActivity(intent);
        // Passing 0 for both animations switches the transition off.
        activity.overridePendingTransition(0, 0);
    }

    private static void doAutoLogin(Activity activity) {
        isAutoLogining = false;
        MLSDK.getInstance().runOnMainThread(new AutoLoginStarter(activity));
    }

    /**
     * Calls 800 ms apart return true, while calls 1200 ms apart return false. The timestamp moves
     * even on a fast call, so taps that keep coming less than a second apart are all rejected.
     */
    public static boolean isFastClick() {
        long currentTime = System.currentTimeMillis();
        boolean fast;
        if (currentTime - lastClickTime < 1000) {
            fast = true;
        } else {
            fast = false;
        }
        lastClickTime = currentTime;
        return fast;
    }

    public static OnLoginListener getLoginCallback() {
        // A missing listener is only logged, so callers must check for null themselves.
        if (loginCallBack == null) {
            Log.e("MLSDK", "msg:loginCallBack is null");
        }
        return loginCallBack;
    }

    /**
     * Shows the loading dialog and starts the auto login thread.
     */
    static class AutoLoginStarter implements Runnable {
        final Activity activity;

        AutoLoginStarter(Activity activity) {
            this.activity = activity;
        }

        public void run() {
            MelreDor.loadingDialog = LoadingDialog.createLoadingDialog(activity,
                    activity.getString(ResourceHelper.getIdentifier(activity, "R.string.ml_tt_login_1")), null, null);
            MelreDor.loadingDialog.show();
            new AutoLoginThread(this).start();
        }
    }

    /**
     * Posted by AutoLoginThread after 2 s: dismisses the loading dialog and, when auto login is off,
     * opens the login screen.
     */
    static class LoadingDialogCloser implements Runnable {
        final AutoLoginThread thread;

        LoadingDialogCloser(AutoLoginThread thread) {
            this.thread = thread;
        }

        public void run() {
            if (MelreDor.loadingDialog != null) {
                MelreDor.loadingDialog.dismiss();
                MelreDor.loadingDialog = null;
            }
            if (!MelreDor.autoLogin) {
                MelreDor.startActivity(thread.owner.activity);
            }
        }
    }
}
