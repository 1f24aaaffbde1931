package com.alipay.security.mobile.module.c;

import android.os.Environment;

public class c_2 {

    /**
     * true when external storage is mounted for reading and writing.
     */
    public static boolean a() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
