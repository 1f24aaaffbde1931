/*
 * Checks and requests Android runtime permissions through a lazily created singleton bound to one
 * Cocos2dxActivity. init must run before the other methods because both use the stored activity.
 * Below API 23 permissions are granted at install, so checks pass and requests do nothing.
 */
package com.game.xg.lib;

import android.annotation.TargetApi;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.core.content.ContextCompat;

import org.cocos2dx.lib.Cocos2dxActivity;

public class XGPermissionHelper {
    /**
     * Sent with every request so the activity's result callback can match it.
     */
    public static int permissionRequestCode = 10000;
    private static XGPermissionHelper s_instance;

    // 上下文
    private Cocos2dxActivity m_context = null;

    public static XGPermissionHelper getInstance() {
        if (s_instance == null) {
            s_instance = new XGPermissionHelper();
        }

        return s_instance;
    }

    public void init(Cocos2dxActivity activity) {
        Log.d(XGLogger.Tag, "XGPermissionHelper init");
        m_context = activity;
    }

    public boolean isAllGranted(String[] permissions) {
        if (Build.VERSION.SDK_INT < 23) return true;
        boolean bIsAllGranted = true;
        // Checks every permission without stopping early, so each one is logged; an empty array
        // returns true.
        for (int i = 0; i < permissions.length; i++) {
            String perm = permissions[i];
            Log.d(XGLogger.Tag, m_context.toString());
            Log.d(XGLogger.Tag, perm);
            if (ContextCompat.checkSelfPermission(m_context, perm) != PackageManager.PERMISSION_GRANTED) {
                bIsAllGranted = false;
            }
        }
        return bIsAllGranted;
    }

    @TargetApi(Build.VERSION_CODES.M)
    public void requestPermissions(String[] permissions) {
        if (Build.VERSION.SDK_INT < 23) return;
        m_context.requestPermissions(permissions, XGPermissionHelper.permissionRequestCode);
    }
}
