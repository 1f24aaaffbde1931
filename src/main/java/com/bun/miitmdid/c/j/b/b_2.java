/*
 * Gives Java a face for a natively implemented singleton: every method except the private
 * constructor is native. All state sits in static fields that no Java code here assigns, apart
 * from h, which starts as a new Object. @Keep on each member keeps these names fixed through code
 * shrinking, so native code can find them by name.
 */
package com.bun.miitmdid.c.j.b;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import androidx.annotation.Keep;

@Keep
public class b_2 {
    @Keep
    private static Context a;
    @Keep
    private static boolean b;
    @Keep
    private static b_2 c;
    @Keep
    private static a_2 d;
    @Keep
    private static c_2 e;
    @Keep
    private static c_2 f;
    @Keep
    private static c_2 g;
    @Keep
    private static HandlerThread i;
    @Keep
    private static Handler j;
    @Keep
    private static String k;
    @Keep
    private static String l;
    @Keep
    private static String m;
    @Keep
    private static String n;
    @Keep
    private static Object h = new Object();

    /**
     * Private, so no code outside this class or native code can create an instance. The static
     * native a(Context) is the only shown method that returns one.
     */
    @Keep
    private b_2() {
    }

    @Keep
    public native String a(String type);

    @Keep
    public native String a();

    @Keep
    private native void b(int initResult, String resultValue);

    @Keep
    public static native b_2 a(Context context);

    @Keep
    public native String b(String cachedValue);

    @Keep
    public native boolean b();

    @Keep
    public native void a(int id, String value);

    @Keep
    public static native String a(String cachedValue, String readValue);

    @Keep
    public static native void e();

    @Keep
    private static native void a(Context appContext, int count, String name);

    @Keep
    private static native void f();

    @Keep
    static native a_2 access$2900();

    @Keep
    static native String access$3000(String value);

    @Keep
    static native Object access$3100();
}
