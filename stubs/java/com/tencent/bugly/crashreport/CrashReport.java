package com.tencent.bugly.crashreport;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Bugly crash reporting (com.tencent.bugly.crashreport.CrashReport). Nothing leaves
 * this machine: the app id, debug flag, app version and every posted exception are kept here.
 */
public class CrashReport {
    private static final String TAG = "CrashReport";

    public static String appId;
    public static boolean debug;
    public static String appVersion;
    /** Each posted exception as {type, name, message, stack trace, extra info}. */
    public static final List<Object[]> exceptions = Collections.synchronizedList(new ArrayList<Object[]>());

    public static void initCrashReport(Context context, String appID, boolean isDebug) {
        appId = appID;
        debug = isDebug;
        Log.i(TAG, "init appId=" + appID + " debug=" + isDebug);
    }

    public static void postException(int category, String errorType, String errorMsg, String stack,
                                     Map<String, String> extraInfo) {
        exceptions.add(new Object[]{category, errorType, errorMsg, stack, extraInfo});
        Log.e(TAG, category + " " + errorType + ": " + errorMsg + "\n" + stack);
    }

    public static void setAppVersion(Context context, String version) {
        appVersion = version;
    }
}
