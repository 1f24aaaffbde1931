/*
 * Writes debug messages to android.util.Log under the fixed MLSDK tag.
 */
package com.melredor.sdk.log;

public class LogUtil {
    private static final String TAG = "MLSDK";

    public static void d(String msg) {
        android.util.Log.d(TAG, msg);
    }
}
