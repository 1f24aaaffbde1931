/*
 * Supplies a do-nothing static default for each method of XGSDKInterface, taking the implementing
 * object as the first argument and ignoring it. An SDK implementation can forward any method it
 * does not need here, keeping its own class short. The two capability queries answer false,
 * matching what XGSDKHelper returns when no wrapper exists; all other methods return nothing and
 * have no effect.
 */
package com.game.xg.lib.core;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

/**
 * Final and stateless; it holds only static methods, so no instance is needed.
 */
public final class SdkInterfaceDefaults {
    public static void onStart(XGSDKInterface xgsdkInterface) {}

    public static void onRestart(XGSDKInterface xgsdkInterface) {}

    public static void onResume(XGSDKInterface xgsdkInterface) {}

    public static void onPause(XGSDKInterface xgsdkInterface) {}

    public static void onStop(XGSDKInterface xgsdkInterface) {}

    public static void onDestroy(XGSDKInterface xgsdkInterface) {}

    public static void onConfigurationChanged(XGSDKInterface xgsdkInterface, Configuration newConfig) {}

    public static void onSaveInstanceState(XGSDKInterface xgsdkInterface, Bundle outState) {}

    public static void onRestoreInstanceState(XGSDKInterface xgsdkInterface, Bundle savedInstanceState) {}

    /**
     * Drops the result; an implementation whose SDK waits on activity results needs its own
     * handling instead of delegating here.
     */
    public static void onActivityResult(XGSDKInterface xgsdkInterface, int requestCode, int resultCode, Intent data) {}

    public static void onNewIntent(XGSDKInterface xgsdkInterface, Intent intent) {}

    public static void onBackPressed(XGSDKInterface xgsdkInterface) {}

    /**
     * Also drops permission results, including those sent with
     * XGPermissionHelper.permissionRequestCode.
     */
    public static void onRequestPermissionsResult(XGSDKInterface xgsdkInterface, int requestCode, String[] permissions, int[] grantResults) {}

    /**
     * No setup happens here, so an implementation delegating init gets no SDK started.
     */
    public static void init(XGSDKInterface xgsdkInterface, Context context) {}

    /**
     * Returns false, the same answer XGSDKHelper gives without a wrapper.
     */
    public static boolean isSupportAccountCenter(XGSDKInterface xgsdkInterface) {
        return false;
    }

    public static boolean isSupportExitDialog(XGSDKInterface xgsdkInterface) {
        return false;
    }

    public static void sdkLogin(XGSDKInterface xgsdkInterface, String login) {}

    public static void sdkLogout(XGSDKInterface xgsdkInterface, String logout) {}

    public static void sdkPay(XGSDKInterface xgsdkInterface, String order) {}

    public static void sdkSubmitInfo(XGSDKInterface xgsdkInterface, String roleInfo) {}

    public static void showServiceDialog(XGSDKInterface xgsdkInterface) {}

    public static void showAccountCenter(XGSDKInterface xgsdkInterface) {}

    public static void showExitGameDialog(XGSDKInterface xgsdkInterface) {}

    public static void SdkSubmitFilterInfo(XGSDKInterface xgsdkInterface, String filter) {}

    /**
     * The callback defaults take the SDK's reply string and discard it.
     */
    public static void sdkLoginCallback(XGSDKInterface xgsdkInterface, String loginInfo) {}

    public static void sdkInit(XGSDKInterface xgsdkInterface, String info) {}

    public static void sdkInitCallback(XGSDKInterface xgsdkInterface, String initInfo) {}

    public static void sdkLogoutCallback(XGSDKInterface xgsdkInterface, String logoutInfo) {}

    public static void sdkPayCallback(XGSDKInterface xgsdkInterface, String payInfo) {}

    public static void sdkSubmitInfoCallback(XGSDKInterface xgsdkInterface, String roleInfo) {}

    public static void showServiceDialogCallback(XGSDKInterface xgsdkInterface, String callbackInfo) {}
}
