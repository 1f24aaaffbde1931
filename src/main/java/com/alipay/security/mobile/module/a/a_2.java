package com.alipay.security.mobile.module.a;

public class a_2 {

    /**
     * true for null, empty or whitespace-only text.
     */
    public static boolean a(String str) {
        return str == null || str.trim().length() == 0;
    }

    public static boolean b(String str) {
        return !a(str);
    }
}
