/*
 * Thin static layer over Bugly's CrashReport and BuglyLog. initSDK starts crash reporting with the
 * application context and keeps the given context for setAppVersion, so it must run before that
 * call. Log entries all use XGLogger.Tag.
 */
package com.game.xg.lib.bugly;

import android.content.Context;

import com.game.xg.lib.XGLogger;
import com.tencent.bugly.crashreport.BuglyLog;
import com.tencent.bugly.crashreport.CrashReport;

import java.util.Map;

public class BuglyAgent{
    private static Context _context = null;

    /**
     * Same as the three-argument form with debug mode off.
     */
    public static void initSDK(Context context, String appID)
    {
        _context = context;
        CrashReport.initCrashReport(context.getApplicationContext(), appID, false);
    }

    public static void initSDK(Context context, String appID, boolean isDebug)
    {
        _context = context;
        CrashReport.initCrashReport(context.getApplicationContext(), appID, isDebug);
    }

    public static void log(String severity, String str) {
        // Severity must not be null since equals is called on it; any letter other than e, i, n or
        // w, such as d, is dropped.
        if(severity.equals("e")){
            BuglyLog.e(XGLogger.Tag,str);
        }else if(severity.equals("i") || severity.equals("n")){
            BuglyLog.i(XGLogger.Tag,str);
        }else if(severity.equals("w")){
            BuglyLog.w(XGLogger.Tag,str);
        }
    }

    public static void postException(int crashType, String error, String message, String backtrace) {
        // The name joins both parts: error "TypeError" and message "x is undefined" give
        // "TypeError:x is undefined"; no extra info map is sent.
        postException(crashType,error + ":" +message,message,backtrace,null);
    }

    public static void postException(int crashType,
                                     String errorName,
                                     String errorMessage,
                                     String stackTrace,
                                     Map<String, String> map) {
        CrashReport.postException(
                crashType,  // 异常类型
                errorName,   // 异常名称
                errorMessage,   // 异常信息
                stackTrace,   // 异常的堆栈信息
                map);       //// 设置上报的extraInfo信息，发送参数，非必须
    }

    public static void setAppVersion(String appVersion){
        CrashReport.setAppVersion(_context, appVersion);
    }
}
