/*
 * A lazy singleton the game sets up with its activity: init loads ml_sdk_config.json from assets
 * into SDKParams, registers an activity watcher once per Application, caches the main URL under a
 * channel-scoped key and tells the listener. Most other methods read that state and need init
 * first: the config getters use sdkParams, while the cache, the float ball and showCenter use the
 * stored activity. The game forwards its lifecycle here; onResume, onPause and onDestroy show,
 * hide and remove the float ball, and the rest only log.
 */
package com.melredor.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.View;

import com.melredor.sdk.ball.FloatingMagnetView;
import com.melredor.sdk.ball.FloatingView;
import com.melredor.sdk.ball.MLFloatClickListener;
import com.melredor.sdk.ball.XFCenterActivity;

import java.io.InputStream;
import java.io.ByteArrayOutputStream;

import org.json.JSONObject;

/**
 * The channel SDK's core: keeps the game activity, the SDK config from assets, a lasting cache
 * (SharedPreferences "AccountInfo") and the game's listener, and shows the float ball while a
 * user is logged in.
 */
public class MLSDK {
    private static final String TAG = "MLSDK";
    private static final String CONFIG_FILE = "ml_sdk_config.json";
    private static MLSDK instance;

    /**
     * The activity from the latest init; preferences, the float ball and showCenter all use it.
     */
    private Activity context;
    private SDKParams sdkParams;
    private MelreDorListener listener;
    /**
     * Bound to the main looper, so posts run on the UI thread whatever thread posts them.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private long lastClickTime;
    /**
     * Class name of the resumed activity, or null between a pause and the next resume.
     */
    private String topActivity;
    private Application watchedApp;
    /**
     * Set through setLogined; onResume shows the ball only while this is true.
     */
    private boolean logined = false;
    /**
     * Whether a ball has been added and not yet removed.
     */
    private boolean floatAdded = false;

    /**
     * The SDK config: the keys of ml_sdk_config.json.
     */
    public static class SDKParams {
        private final JSONObject config;

        SDKParams(JSONObject config) {
            this.config = config;
        }

        public String getString(String key) {
            // A missing key gives "", never null.
            return config.optString(key, "");
        }
    }

    private MLSDK() {
    }

    public static MLSDK getInstance() {
        if (instance == null) {
            instance = new MLSDK();
        }
        return instance;
    }

    public void init(Activity activity) {
        context = activity;
        sdkParams = new SDKParams(loadConfig(activity));
        // Registers the watcher only once per Application even when init runs again; topActivity
        // is seeded with the init activity's class so isTopActivity works before the first resume
        // callback.
        if (watchedApp != activity.getApplication()) {
            watchedApp = activity.getApplication();
            activity.getApplication().registerActivityLifecycleCallbacks(new ActivityWatcher());
            topActivity = activity.getClass().getName();
        }
        // The key joins "mainHost@" and the channel id, so channel 3 gives "mainHost@3"; a missing
        // or non-numeric channelId throws here from getCurrChannel.
        setCache("mainHost@" + getCurrChannel(), getMainURL());
        // A listener set after init never gets these two calls.
        if (listener != null) {
            listener.onResult(1, "初始化成功");
            listener.onInitResult(new MLInitResult());
        }
    }

    private JSONObject loadConfig(Context ctx) {
        try {
            InputStream in = ctx.getAssets().open(CONFIG_FILE);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            in.close();
            return new JSONObject(out.toString("UTF-8"));
        } catch (Exception e) {
            Log.e(TAG, "load " + CONFIG_FILE + " failed: " + e.getMessage());
            return new JSONObject();
        }
    }

    public Activity getContext() {
        return context;
    }

    public SDKParams getSDKParams() {
        return sdkParams;
    }

    public String getAppKey() {
        return sdkParams.getString("appKey");
    }

    public String getPublicKey() {
        return sdkParams.getString("publicKey");
    }

    public int getCurrChannel() {
        // Throws NumberFormatException when channelId is missing (then "") or not a number.
        return Integer.parseInt(sdkParams.getString("channelId"));
    }

    public String getMainURL() {
        return sdkParams.getString("mainUrl");
    }

    private SharedPreferences getPreferences() {
        return context.getSharedPreferences("AccountInfo", Context.MODE_PRIVATE);
    }

    public String getCache(String key) {
        return getPreferences().getString(key, "");
    }

    public void setCache(String key, String value) {
        // commit blocks the calling thread until the value is saved.
        getPreferences().edit().putString(key, value).commit();
    }

    public void runOnMainThread(Runnable runnable) {
        // On the main thread the runnable runs at once, inline; from any other thread it is queued
        // and runs later.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }

    /**
     * True when the resumed activity on top is of the named class.
     */
    public boolean isTopActivity(String className) {
        return className != null && className.equals(topActivity);
    }

    /**
     * True when called within 1000 ms of the previous call.
     */
    public boolean isFastClick() {
        long now = System.currentTimeMillis();
        // Calls at 0 ms and 800 ms make the second fast; the time is stored even on fast calls, so
        // clicks 900 ms apart all count as fast after the first.
        boolean fast = now - lastClickTime < 1000;
        lastClickTime = now;
        return fast;
    }

    public String getImei(Context ctx) {
        // Returns the ANDROID_ID setting of ctx's content resolver.
        return Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public String getDeviceID() {
        return getImei(context);
    }

    public void setSDKListener(MelreDorListener melreDorListener) {
        listener = melreDorListener;
    }

    /**
     * The game's listener; UMLUser and MelreDorPay report through it.
     */
    public MelreDorListener getSDKListener() {
        return listener;
    }

    public void setLogined(boolean logined) {
        this.logined = logined;
    }

    public void showFloatView() {
        FloatingView floatingView = FloatingView.get(context);
        // Adds a new ball with its click listener when there is no view or none is marked added;
        // otherwise it only makes the existing view visible again.
        if (floatingView.getView() == null || !floatAdded) {
            floatingView.add().listener(new MLFloatClickListener() {
                @Override
                public void onClick(FloatingMagnetView magnetView) {
                    showCenter();
                }
            });
            floatAdded = true;
        } else {
            floatingView.getView().setVisibility(View.VISIBLE);
        }
    }

    private void hideFloatView() {
        // Hiding keeps the view attached so showFloatView can reveal it without adding another.
        if (floatAdded && FloatingView.get(context).getView() != null) {
            FloatingView.get(context).getView().setVisibility(View.GONE);
        }
    }

    public void removeFloatView() {
        if (floatAdded) {
            FloatingView.get(context).remove();
            // Cleared so the next showFloatView adds a new ball.
            floatAdded = false;
        }
    }

    /**
     * Hides the ball and opens the account center.
     */
    public void showCenter() {
        hideFloatView();
        context.startActivity(new Intent(context, XFCenterActivity.class));
    }

    public void onCreate() {
        Log.d(TAG, "onCreate");
    }

    public void onStart() {
        Log.d(TAG, "onStart");
    }

    public void onStop() {
        Log.d(TAG, "onStop");
    }

    public void onResume() {
        if (logined) {
            showFloatView();
        }
    }

    public void onPause() {
        hideFloatView();
    }

    public void onDestroy() {
        removeFloatView();
    }

    public void onRestart() {
        Log.d(TAG, "onRestart");
    }

    public void onBackPressed() {
        Log.d(TAG, "onBackPressed");
    }

    public void onNewIntent(Intent intent) {
        Log.d(TAG, "onNewIntent");
    }

    public void onSaveInstanceState(Bundle outState) {
        Log.d(TAG, "onSaveInstanceState");
    }

    public void onConfigurationChanged(Configuration newConfig) {
        Log.d(TAG, "onConfigurationChanged");
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.d(TAG, "onRequestPermissionsResult");
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult");
    }

    /**
     * Keeps the class name of the resumed activity for isTopActivity.
     */
    private class ActivityWatcher implements Application.ActivityLifecycleCallbacks {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
            topActivity = activity.getClass().getName();
        }

        @Override
        public void onActivityPaused(Activity activity) {
            // Clears only when the pausing activity is the one recorded, so a pause from a
            // different activity does not wipe a newer top.
            if (activity.getClass().getName().equals(topActivity)) {
                topActivity = null;
            }
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }
}
