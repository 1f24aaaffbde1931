/*
 * Game activity that forwards lifecycle and system callbacks to the singleton SDK wrapper and
 * gates the in-game update check on storage permissions. The flow starts in checkAllPermission:
 * below API 23, or with both permissions already granted, it calls into the script engine at once;
 * otherwise it requests them, and onRequestPermissionsResult either starts the check or shows a
 * dialog. That dialog opens the system settings page, whose return through onActivityResult
 * re-runs checkAllPermission, or it asks for the missing permissions again. The script callbacks
 * are sent through runOnGLThread.
 */
package com.game.xg.sanguo;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;

import cn.uc.gamesdk.R;

import com.game.xg.lib.DeviceInfoHelper;
import com.game.xg.lib.XGAndroidHelper;
import com.game.xg.lib.XGBrightnessManager;
import com.game.xg.lib.XGLogger;
import com.game.xg.lib.XGPermissionHelper;
import com.game.xg.lib.XGResourceUtils;
import com.game.xg.lib.XGSDKHelper;
import com.game.xg.lib.bugly.BuglyAgent;
import com.game.xg.lib.core.XGSDKInterface;
import com.game.xg.lib.update.XGUpdateManager;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;

public class XGAppActivity extends AppActivity {

    /**
     * On API 23 and above, both of these must be granted before the update check starts.
     */
    private String[] permissions = {android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE,};

    private void openAppSettings() {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        intent.setData(uri);
        // Uses the same request code as the permission request, so onActivityResult can tell the
        // return from the settings page apart and re-run checkAllPermission.
        startActivityForResult(intent, XGPermissionHelper.permissionRequestCode);
    }

    /**
     * Requests again only when something is still missing; if everything is already granted,
     * nothing happens and no update check starts from here.
     */
    private void requestMissingPermissions() {
        boolean allGranted = XGPermissionHelper.getInstance().isAllGranted(permissions);
        if (!allGranted) {
            XGPermissionHelper.getInstance().requestPermissions(permissions);
        }
    }

    private void showPermissionSettingsDialog() {
        // Ids are looked up by resource name through XGResourceUtils rather than through
        // compile-time R fields.
        int permission_check_missing_title = XGResourceUtils.getStringId(this, "permission_check_missing_title");
        int permission_check_guide_path = XGResourceUtils.getStringId(this, "permission_check_guide_path");
        int text_button_setting = XGResourceUtils.getStringId(this, "text_button_setting");
        int text_button_cancel = XGResourceUtils.getStringId(this, "text_button_cancel");

        // The dialog is not cancelable, so back or an outside touch cannot close it; the user must
        // pick settings or cancel, and both keep the permission flow going.
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(permission_check_missing_title)
                .setMessage(permission_check_guide_path)
                .setPositiveButton(text_button_setting, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        openAppSettings();
                    }
                })
                .setNegativeButton(text_button_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Cancel does not end the flow: it asks for the missing permissions again.
                        requestMissingPermissions();
                    }
                })
                .setCancelable(false);
        builder.show();
    }

    /**
     * Every path that ends with the permissions granted, or with an API level below 23, arrives
     * here; evalString is sent through runOnGLThread instead of running on the UI-thread callback
     * that called this method.
     */
    private void startUpdateCheck() {
        runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Log.d(XGLogger.Tag, "startUpdate");
                Cocos2dxJavascriptJavaBridge.evalString("XG.UpdateAPKCallback.instance.checkPermissionCallback()");
            }
        });
    }

    @Override
    public void checkAllPermission() {
        if (Build.VERSION.SDK_INT < 23) {
            // permission is automatically granted on sdk<23 upon installation,
            startUpdateCheck();
            return;
        }

        // The grant state is read fresh on every call, so a return from the settings page with the
        // permissions now granted goes straight to the update check.
        boolean allGranted = XGPermissionHelper.getInstance().isAllGranted(permissions);
        if (allGranted) {
            startUpdateCheck();
            return;
        } else {
            // The outcome is handled in onRequestPermissionsResult, which chooses between starting
            // the update check and showing the settings dialog.
            XGPermissionHelper.getInstance().requestPermissions(permissions);
        }
    }

    @Override
    public String getDownloadFileProviderPath() {
        return "";
    }

    @Override
    public XGSDKInterface getXGSDKWrapper() {
        return XGSDKWrapper.getInstance();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The wrapper sees every result before the base class and before the permission check
        // below. Most hooks here call the wrapper first and the base class second; onCreate and
        // onDestroy call super first.
        XGSDKWrapper.getInstance().onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);

        // Matches the code used by openAppSettings, so coming back from the settings page runs the
        // permission check again.
        if (requestCode == XGPermissionHelper.permissionRequestCode) {
            checkAllPermission();
        }
    }

    /**
     * @brief 按物理返回键时调用
     */
    @Override
    public void onBackPressed() {
        XGSDKWrapper.getInstance().onBackPressed();
        super.onBackPressed();
        Log.d(XGLogger.Tag, "onBackPressed()");
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        XGSDKWrapper.getInstance().onConfigurationChanged(newConfig);
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(XGLogger.Tag, "XGAppActivity onCreate");

        // Bugly SDK init
        String buglyAppId = getString(R.string.bugly_app_id);
        Log.d(XGLogger.Tag, "Bugly appid:" + buglyAppId);
        BuglyAgent.initSDK(this, buglyAppId);

        // Each helper receives this activity; the SDK wrapper is initialised last, after Bugly and
        // all the helpers and after super.onCreate has run.
        XGPermissionHelper.getInstance().init(this);
        DeviceInfoHelper.init(this);
        XGAndroidHelper.init(this);
        XGUpdateManager.getInstance().init(this);
        XGSDKHelper.init(this);
        XGBrightnessManager.getInstance().init(this);
        XGSDKWrapper.getInstance().initWithActivity(this);
    }

    /**
     * @brief 程序最终退出时调用
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // 如果是多Activity, 只需要处理最后一个Activity退出
        if (!isTaskRoot()) {
            return;
        }
        XGSDKWrapper.getInstance().onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is intercepted only when the app targets SDK 28 or higher: the wrapper's exit
        // dialog is shown, and returning true consumes the key so the base class never sees it.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            PackageManager packageManager = getPackageManager();
            try {
                PackageInfo info = packageManager.getPackageInfo(getPackageName(), 0);
                int targetSdkVersion = info.applicationInfo.targetSdkVersion;
                Log.d(XGLogger.Tag, "Target SDK Version: " + targetSdkVersion);
                if (targetSdkVersion >= 28) {
                    Log.d(XGLogger.Tag, "onKeyDown() keyCode: KeyEvent.KEYCODE_BACK");
                    XGSDKWrapper.getInstance().showExitDialog();
                    return true;
                }
            } catch (PackageManager.NameNotFoundException e) {
                // If the package lookup fails, the key falls through to the base class's handling.
                e.printStackTrace();
                return super.onKeyDown(keyCode, event);
            }
        }

        // Other keys, and back when the app targets below 28, get the base class's handling.
        return super.onKeyDown(keyCode, event);
    }

    /**
     * @brief 当前分配的内存少于请求内存分配时调用
     */
    @Override
    public void onLowMemory() {
        XGSDKWrapper.getInstance().onLowMemory();
        super.onLowMemory();
        // The script side is notified on the GL thread after the wrapper and the base class have
        // handled low memory.
        runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Log.d(XGLogger.Tag, "DeviceCallback.instance.deviceLowMemoryCallback()");
                Cocos2dxJavascriptJavaBridge.evalString(
                        "XG.DeviceCallback.instance.deviceLowMemoryCallback()");
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        XGSDKWrapper.getInstance().onNewIntent(intent);
        super.onNewIntent(intent);
    }

    /**
     * @brief 进入后台运行暂停时调用
     */
    @Override
    protected void onPause() {
        // An Error from the wrapper is caught and logged; super.onPause runs either way.
        try {
            XGSDKWrapper.getInstance().onPause();
        } catch (Error e) {
            Log.d(XGLogger.Tag, String.valueOf(e));
        }
        super.onPause();
    }



    @TargetApi(23)
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The wrapper gets every permission result, whatever its request code, before the base
        // class and the update-flow handling below.
        getXGSDKWrapper().onRequestPermissionsResult(requestCode, permissions, grantResults);

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.d(XGLogger.Tag, "===>>> onRequestPermissionsResult()-length:" + permissions.length);
        // Only results for permissionRequestCode drive the update flow. A single denial fails the
        // whole set and stops the scan. An empty result array (an interrupted request) counts as
        // not granted.
        if (requestCode == XGPermissionHelper.permissionRequestCode && Build.VERSION.SDK_INT >= 23) {
            // Starts true only if results exist; for example, results of GRANTED and DENIED set it
            // false at index 1, and the loop stops there.
            boolean allGranted = grantResults.length > 0;
            // The loop bound is permissions.length while grantResults is read at the same index,
            // so the two arrays are expected to have equal length.
            for (int i = 0; i < permissions.length; i++) {
                int grantResult = grantResults[i];
                Log.d(XGLogger.Tag, "===>>> onRequestPermissionsResult():" + permissions[i] + "：" + grantResult);
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    allGranted = false;
                    break;
                }
            }
            Log.d(XGLogger.Tag, "===>>> onRequestPermissionsResult()-allGranted:" + allGranted);
            if (!allGranted) {
                Log.d(XGLogger.Tag, "===>>> onRequestPermissionsResult()-_showDialogTipUserGoToAppSetting");
                showPermissionSettingsDialog();
            } else {
                Log.d(XGLogger.Tag, "===>>> onRequestPermissionsResult()-sdkInit");
                startUpdateCheck();
            }
        }
    }

    @Override
    protected void onRestart() {
        XGSDKWrapper.getInstance().onRestart();
        super.onRestart();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        XGSDKWrapper.getInstance().onRestoreInstanceState(savedInstanceState);
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * @brief 程序运行时调用
     */
    @Override
    protected void onResume() {
        // As in onPause, an Error from the wrapper is only logged and super.onResume still runs.
        try {
            XGSDKWrapper.getInstance().onResume();
        }catch (Error e){
            Log.d(XGLogger.Tag, String.valueOf(e));
        }
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        XGSDKWrapper.getInstance().onSaveInstanceState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        // As in onPause, an Error from the wrapper is only logged and super.onStart still runs.
        try {
            XGSDKWrapper.getInstance().onStart();
        } catch (Error e) {
            Log.e(XGLogger.Tag, String.valueOf(e));
        }
        super.onStart();
        // focusResume runs after both the wrapper and super.onStart; its counterpart forcePause
        // runs at the end of onStop.
        focusResume();
    }

    @Override
    protected void onStop() {
        XGSDKWrapper.getInstance().onStop();
        super.onStop();
        // Runs after the wrapper and super.onStop, mirroring focusResume at the end of onStart.
        forcePause();
    }
}
