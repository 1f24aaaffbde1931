/*
 * Collects device facts for a game and returns them as one JSON string. init must run first,
 * because isEmulator, getAndroidID and getDeviceMemory read the stored activity. getDeviceInfo
 * calls each getter in turn. Its "IMEI" field holds getDeviceUUID, which hashes the manufacturer,
 * the model, the tablet and emulator flags and the Android ID through
 * EncryptUtils.encryptMD5ToString, so the hash changes when any of these inputs changes.
 */
package com.game.xg.lib;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.format.Formatter;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceInfoHelper {
    private static Cocos2dxActivity s_activity = null;

    public static void init(Cocos2dxActivity activity) {
        Log.d(XGLogger.Tag, "DeviceInfoHelper init");
        s_activity = activity;
    }

    public static String getDeviceInfo() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("SDKVersionName", getSDKVersionName());
        json.put("SDKVersionCode", getSDKVersionCode());
        json.put("Manufacturer", getManufacturer());
        json.put("Model", getModel());
        json.put("IsTablet", isTablet());
        json.put("IsEmulator", isEmulator());
        json.put("RAM", getDeviceMemory());
        json.put("IMEI", getDeviceUUID());
        return json.toString();
    }

    public static String getManufacturer() {
        return Build.MANUFACTURER;
    }

    public static String getModel() {
        String model = Build.MODEL;
        if (model != null) {
            // \\s* removes every whitespace run; for example, " Pixel 7 " becomes "Pixel7".
            return model.trim().replaceAll("\\s*", "");
        }
        return "";
    }

    public static int getSDKVersionCode() {
        return Build.VERSION.SDK_INT;
    }

    public static String getSDKVersionName() {
        return Build.VERSION.RELEASE;
    }

    public static boolean isTablet() {
        // Masks out the screen-size bits and counts large and xlarge layouts as tablets, because
        // the size constants rise from small through normal and large to xlarge.
        return (Resources.getSystem().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static boolean isEmulator() {
        // The Build-property checks short-circuit. The telephony and dial-intent checks below run
        // only when none of them matches.
        boolean checkProperty = Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.toLowerCase().contains("vbox") || Build.FINGERPRINT.toLowerCase().contains("test-keys") || Build.MODEL.contains("google_sdk") || Build.MODEL.contains("Emulator") || Build.MODEL.contains("Android SDK built for x86") || Build.MANUFACTURER.contains("Genymotion") || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic")) || "google_sdk".equals(Build.PRODUCT);
        if (checkProperty) {
            return true;
        }
        TelephonyManager telephonyManager = (TelephonyManager) s_activity.getSystemService(Context.TELEPHONY_SERVICE);
        // An operator name of "android" in any letter case counts as an emulator. A missing
        // manager or name becomes empty text, which never matches.
        if (((telephonyManager == null || telephonyManager.getNetworkOperatorName() == null) ? "" : telephonyManager.getNetworkOperatorName()).toLowerCase().equals("android")) {
            return true;
        }
        Intent it = new Intent();
        it.setData(Uri.parse("tel:123456"));
        it.setAction(Intent.ACTION_DIAL);
        // If no installed activity can handle a dial intent, the device is taken to be an
        // emulator.
        if (it.resolveActivity(s_activity.getPackageManager()) == null) {
            return true;
        }
        return false;
    }

    public static String getDeviceUUID() {
        return EncryptUtils.encryptMD5ToString(getManufacturer() + getModel() + isTablet() + isEmulator() + getAndroidID());
    }

    @SuppressLint("HardwareIds")
    public static String getAndroidID() {

        String android_id = Settings.Secure.getString(s_activity.getContentResolver(), Settings.Secure.ANDROID_ID);
        // One fixed ID value is handled like a missing one. Both give empty text, so the UUID then
        // depends only on the other inputs.
        if ("9774d56d682e549c".equals(android_id)) {
            return "";
        }
        if (android_id == null) {
            return "";
        }
        return android_id;
    }

    public static String getDeviceMemory() {
        long mTotal = 0;
        String path = "/proc/meminfo";
        try {
            FileReader fileReader = new FileReader(path);
            BufferedReader bufferedReader = new BufferedReader(fileReader, 8192);
            String content = bufferedReader.readLine();
            // The first line of /proc/meminfo reads like "MemTotal: 3891234 kB". Splitting on
            // whitespace puts the kB count at fields[1], and multiplying by 1024 gives bytes, here
            // 3984623616.
            String[] fields = content.split("\\s+");
            for (String num : fields) {
                Log.i(content, num + "\t");
            }
            int num = Integer.parseInt(fields[1]);//获取后面的内存大小
            mTotal = (long) num * 1024;
            bufferedReader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // On IOException, mTotal stays 0, so the result is the formatted zero size.
        return Formatter.formatFileSize(s_activity.getApplication(), mTotal);
    }
}
