/*
 * Receives an outcome; ServiceDialogUtil sends ("ok", true) or ("cancel", false).
 */
package com.melredor.sdk.callback;

public interface ICallBack {
    void onFinish(String message, boolean isAgree);
}
