package com.tencent.bugly.crashreport;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for Bugly's log (com.tencent.bugly.crashreport.BuglyLog). Lines are written to logcat
 * and kept here as "level/tag: text" instead of being uploaded.
 */
public class BuglyLog {
    public static final List<String> lines = Collections.synchronizedList(new ArrayList<String>());

    public static void e(String tag, String text) {
        lines.add("E/" + tag + ": " + text);
        Log.e(tag, text);
    }

    public static void i(String tag, String text) {
        lines.add("I/" + tag + ": " + text);
        Log.i(tag, text);
    }

    public static void w(String tag, String text) {
        lines.add("W/" + tag + ": " + text);
        Log.w(tag, text);
    }
}
