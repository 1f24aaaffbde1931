/*
 * Contract a platform SDK wrapper fulfils for the game activity: Android lifecycle and result
 * hooks, SDK requests that carry a string payload, two capability queries, and callbacks that
 * carry the SDK's reply as a string. XGSDKHelper forwards its static calls to one implementation,
 * and SdkInterfaceDefaults gives a no-op for each method.
 */
package com.game.xg.lib.core;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

public interface XGSDKInterface {
    void onStart();

    void onRestart();

    void onResume();

    void onPause();

    void onStop();

    void onDestroy();

    void onConfigurationChanged(Configuration newConfig);

    void onSaveInstanceState(Bundle outState);

    void onRestoreInstanceState(Bundle savedInstanceState);

    void onActivityResult(int requestCode, int resultCode, Intent data);

    void onNewIntent(Intent intent);

    void onBackPressed();

    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);

    /**
     * Takes a Context, unlike sdkInit, which takes a string payload.
     */
    void init(Context context);

    boolean isSupportAccountCenter();

    boolean isSupportExitDialog();

    void sdkInit(String data);

    void sdkLogin(String data);

    void sdkLogout(String data);

    void sdkPay(String data);

    void sdkSubmitInfo(String data);

    void showServiceDialog();

    void showAccountCenter();

    void showExitGameDialog();

    void SdkSubmitFilterInfo(String data);

    void sdkInitCallback(String data);

    void sdkLoginCallback(String data);

    void sdkLogoutCallback(String data);

    void sdkPayCallback(String data);

    void sdkSubmitInfoCallback(String data);

    void showServiceDialogCallback(String data);
}
