/*
 * Shows a modal terms dialog and reports the user's answer to an ICallBack.
 */
package com.melredor.sdk.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.melredor.sdk.callback.ICallBack;

/**
 * The terms dialog: the user agrees or disagrees, and the callback hears which.
 */
public class ServiceDialogUtil {

    public static void showServiceDialog(Activity activity, final ICallBack callBack) {
        // Each resource is looked up by a name of the form "R.type.name". For example,
        // "R.string.ml_sdk_service_title" gives type string and name ml_sdk_service_title; an
        // unknown name gives 0.
        new AlertDialog.Builder(activity)
                .setTitle(ResourceHelper.getIdentifier(activity, "R.string.ml_sdk_service_title"))
                .setMessage(ResourceHelper.getIdentifier(activity, "R.string.ml_sdk_service_content"))
                .setCancelable(false)
                .setPositiveButton(ResourceHelper.getIdentifier(activity, "R.string.ml_sdk_service_agree"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Agree reports ("ok", true).
                                callBack.onFinish("ok", true);
                            }
                        })
                .setNegativeButton(ResourceHelper.getIdentifier(activity, "R.string.ml_sdk_service_disagree"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Disagree reports ("cancel", false). Because the dialog is not
                                // cancelable, back and outside taps do not close it, and the user
                                // must press one of the two buttons.
                                callBack.onFinish("cancel", false);
                            }
                        })
                .show();
    }
}
