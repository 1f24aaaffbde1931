/*
 * Holds the activity, a Handler and a thread id captured by init, and exposes them through static
 * accessors for resources, version data and posting work to the main thread. init must run before
 * any other resource or version call, since each of those goes through getContext, which
 * dereferences the stored activity. runOnUIThread compares the current thread id with the one
 * saved at init to choose between running the task inline and posting it to the handler.
 */
package com.game.xg.lib.update.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.View;

import com.game.xg.lib.core.XGAppActivityBase;

/**
 * Application 工具类
 */
public class AppUtils {

    /**
     * Created in init with the no-argument constructor, so it is bound to the looper of the thread
     * that calls init; runOnUIThread posts through it.
     */
    private static Handler handler;
    private static int mainThreadId;
    private static XGAppActivityBase s_activity;

    public static XGAppActivityBase getAppActivity() {
        return s_activity;
    }

    public static int getAppVersionCode() {
        // Falls back to 0 when the package lookup throws NameNotFoundException.
        int versionCode = 0;
        try {
            versionCode = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    public static String getAppVersionName() {
        // Stays null if the package lookup fails.
        String versionName = null;
        try {
            versionName = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    public static Bitmap getBitmap(int id) {
        return BitmapFactory.decodeResource(getContext().getResources(), id);
    }

    public static int getColor(int colorId) {
        return getContext().getResources().getColor(colorId);
    }

    public static ColorStateList getColorStateList(int id) {
        return getContext().getResources().getColorStateList(id);
    }

    public static Context getContext() {
        return s_activity.getApplicationContext();
    }

    public static int getDimen(int id) {
        return getContext().getResources().getDimensionPixelSize(id);
    }

    public static Drawable getDrawable(int id) {
        return getContext().getResources().getDrawable(id);
    }

    public static Handler getHandler() {
        return handler;
    }

    public static int getMainThreadId() {
        return mainThreadId;
    }

    public static String getString(int id) {
        return getContext().getResources().getString(id);
    }

    public static String[] getStringArray(int id) {
        return getContext().getResources().getStringArray(id);
    }

    public static View inflate(int id) {
        return View.inflate(getContext(), id, null);
    }

    public static void init(XGAppActivityBase activity) {
        s_activity = activity;

        AppUtils.handler = new Handler();
        // isRunOnUIThread treats the thread that calls init as the UI thread, so init is expected
        // to be called on it.
        AppUtils.mainThreadId = android.os.Process.myTid();
    }

    public static boolean isRunOnUIThread() {
        return android.os.Process.myTid() == getMainThreadId();
    }

    public static void runOnUIThread(Runnable r) {
        if (isRunOnUIThread()) { // 已经是主线程, 直接运行
            r.run();
        } else { // 如果是子线程, 借助handler让其运行在主线程
            getHandler().post(r);
        }
    }
}
