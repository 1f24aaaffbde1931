/*
 * Gives game script a static bridge to Android features. init stores the activity, and the dialog,
 * settings, update, permission and screen methods post their work to the UI thread through it.
 * Dialog button clicks go back to the GL thread and report to script through
 * Cocos2dxJavascriptJavaBridge.evalString. The notification methods rebuild the script's JSON into
 * the field layout that XGAlarmManager receives.
 */
package com.game.xg.lib;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.view.WindowManager;

import androidx.core.app.NotificationManagerCompat;

import com.game.xg.lib.core.XGAppActivityBase;
import com.game.xg.lib.notify.XGAlarmManager;
import com.game.xg.lib.update.XGUpdateManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.json.JSONException;
import org.json.JSONObject;

public class XGAndroidHelper {
    /**
     * Set by init and read by the dialog, settings, notification, storage and screen methods, so
     * init must run before any of them.
     */
    private static XGAppActivityBase s_activity = null;

    public static void init(XGAppActivityBase activity) {
        Log.d(XGLogger.Tag, "XGAndroidHelper init");
        s_activity = activity;
    }

    /**
     * Builds a non-cancelable one-button dialog on the UI thread. A click moves to the GL thread,
     * where the script's dialogConfirmCallback runs and the dialog is dismissed. A missing app
     * icon is only logged, and the dialog still shows.
     */
    public static void showSingleBtnDialog(final String title, final String message, final String confirmBtnText) {
        s_activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog dialog = new AlertDialog.Builder(s_activity, AlertDialog.THEME_HOLO_DARK).create();

                dialog.setTitle(title);
                dialog.setCancelable(false);
                dialog.setMessage(message);
                try {
                    String packageName = s_activity.getPackageName();
                    dialog.setIcon(s_activity.getPackageManager().getApplicationIcon(packageName));

                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                dialog.setButton(AlertDialog.BUTTON_POSITIVE, confirmBtnText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        s_activity.runOnGLThread(new Runnable() {
                            @Override
                            public void run() {
                                Cocos2dxJavascriptJavaBridge.evalString("XG.DialogCallback.instance.dialogConfirmCallback()");
                                dialog.dismiss();
                            }
                        });
                    }
                });


                dialog.show();
            }
        });
    }

    /**
     * Follows the one-button dialog, and adds a negative button that calls dialogCancelCallback
     * instead. Because setCancelable(false) is set, back presses do not close it, which leaves the
     * buttons as the way out.
     */
    public static void showDoubleBtnDialog(final String title, final String message, final String confirmBtnText, final String cancelBtnText) {
        Log.i(XGLogger.Tag, "showDoubleBtnDialog:" + title + message + confirmBtnText + cancelBtnText);
        s_activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog dialog = new AlertDialog.Builder(s_activity, AlertDialog.THEME_HOLO_DARK).create();

                dialog.setTitle(title);
                dialog.setMessage(message);
                dialog.setCancelable(false);
                try {
                    String packageName = s_activity.getPackageName();
                    dialog.setIcon(s_activity.getPackageManager().getApplicationIcon(packageName));

                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                dialog.setButton(AlertDialog.BUTTON_POSITIVE, confirmBtnText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        s_activity.runOnGLThread(new Runnable() {
                            @Override
                            public void run() {
                                Cocos2dxJavascriptJavaBridge.evalString("XG.DialogCallback.instance.dialogConfirmCallback()");
                                Log.i(XGLogger.Tag, "onClick:BUTTON_POSITIVE");
                                dialog.dismiss();
                            }
                        });
                    }
                });
                dialog.setButton(AlertDialog.BUTTON_NEGATIVE, cancelBtnText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        s_activity.runOnGLThread(new Runnable() {
                            @Override
                            public void run() {
                                Cocos2dxJavascriptJavaBridge.evalString("XG.DialogCallback.instance.dialogCancelCallback()");
                                Log.i(XGLogger.Tag, "onClick:BUTTON_NEGATIVE");
                                dialog.dismiss();
                            }
                        });

                    }
                });

                dialog.show();
            }
        });
    }

    /**
     * Returns empty text when JSON building throws JSONException, so callers get either a JSON
     * object string or "".
     */
    public static String getDeviceInfo() {
        try {
            return DeviceInfoHelper.getDeviceInfo();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Hands the path and expected checksum to XGUpdateManager on the UI thread. This method
     * returns before that work runs.
     */
    public static void updateApk(final String filePath, final String md5sum) {
        s_activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                XGUpdateManager.getInstance().startToUpdate(filePath, md5sum);
            }
        });
    }

    public static void checkAllPermission() {
        s_activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                s_activity.checkAllPermission();
            }
        });
    }

    /**
     * Runs on the calling thread, unlike the UI-posting methods, and reads the current setting on
     * each call.
     */
    public static boolean checkNotifyPermission() {
        return NotificationManagerCompat.from(s_activity).areNotificationsEnabled();
    }

    public static void goSettingNotifyPermission() {
        // Below API 26, this method does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            s_activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    _goSettingNotifyPermission();
                }
            });
        }
    }

    @TargetApi(Build.VERSION_CODES.O)
    private static void _goSettingNotifyPermission() {
        try {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, s_activity.getPackageName());
            intent.putExtra(Settings.EXTRA_CHANNEL_ID, s_activity.getApplicationInfo().uid);
            s_activity.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.fromParts("package", s_activity.getPackageName(), null));
            s_activity.startActivity(intent);
        }
    }

    /**
     * The script JSON must hold content, title, repeatInterval, date and id. A missing or mistyped
     * field throws JSONException, which is logged, and no alarm is added. content fills both
     * ticker and text. A repeatInterval of 0 or less gives the tag "once" instead of
     * intervalAtMillis; for example, 0 gives tag once, while 60000 gives intervalAtMillis 60000.
     */
    public static void addCalendarNotify(String notifyInfo) {
        try {
            JSONObject paramsJson = new JSONObject(notifyInfo);
            String text = paramsJson.getString("content");
            String title = paramsJson.getString("title");
            int repeatIntervalAtMillis = paramsJson.getInt("repeatInterval");
            String date = paramsJson.getString("date");
            int key = paramsJson.getInt("id");
            JSONObject json = new JSONObject();
            json.put("ticker", text);
            json.put("title", title);
            json.put("text", text);
            if (repeatIntervalAtMillis <= 0) {
                json.put("tag", "once");
            } else {
                json.put("intervalAtMillis", repeatIntervalAtMillis);
            }
            json.put("date", date);
            json.put("id", key);
            // The packageName field holds the activity's class name, not the package name.
            json.put("packageName", s_activity.getClass().getName());
            Log.d(XGLogger.Tag, "XGAlarmManager:addCalendarNotify packageName=" + json.getString("packageName"));
            Log.d(XGLogger.Tag, "XGAlarmManager:addCalendarNotify key=" + key);
            Log.d(XGLogger.Tag, "XGAlarmManager:date=" + date);
            Log.d(XGLogger.Tag, "XGAlarmManager:addCalendarNotify text=" + text);
            XGAlarmManager.addCalendarNotify(s_activity, json.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the same mapping as addCalendarNotify, except that delta replaces date and is passed on
     * as triggerOffset.
     */
    public static void addIntervalNotify(String jsonStr) {
        try {
            JSONObject paramsJson = new JSONObject(jsonStr);
            String text = paramsJson.getString("content");
            String title = paramsJson.getString("title");
            int repeatIntervalAtMillis = paramsJson.getInt("repeatInterval");
            int offset = paramsJson.getInt("delta");
            int key = paramsJson.getInt("id");

            JSONObject json = new JSONObject();
            json.put("ticker", text);
            json.put("title", title);
            json.put("text", text);
            if (repeatIntervalAtMillis <= 0) {
                json.put("tag", "once");
            } else {
                json.put("intervalAtMillis", repeatIntervalAtMillis);
            }
            json.put("triggerOffset", offset);
            json.put("id", key);
            json.put("packageName", s_activity.getClass().getName());
            Log.d(XGLogger.Tag, "XGAlarmManager:addNotify packageName=" + json.getString("packageName"));
            Log.d(XGLogger.Tag, "XGAlarmManager:addNotify key=" + key);
            Log.d(XGLogger.Tag, "XGAlarmManager:v triggerOffset=" + offset);
            Log.d(XGLogger.Tag, "XGAlarmManager:addNotify text=" + text);
            XGAlarmManager.addIntervalNotify(s_activity, json.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /* Checks if external storage is available for read and write */
    private static boolean isExternalStorageWritable() {
        boolean state = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        Log.d(XGLogger.Tag, "isExternalStorageWritable:" + (state ? "true" : "false"));
        return state;
    }

    /* Checks if external storage is available to at least read */
    private static boolean isExternalStorageReadable() {
        boolean state = (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) ||
                Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED_READ_ONLY));
        Log.d(XGLogger.Tag, "isExternalStorageReadable:" + (state ? "true" : "false"));
        return state;
    }

    public static String getExternalStorateDir() {
        int targetSDKVersion = s_activity.getApplicationInfo().targetSdkVersion;
        Log.d(XGLogger.Tag, "getExternalStorateDir()-targetSDKVersion:" + targetSDKVersion);
        int runningSDKVersion = Build.VERSION.SDK_INT;
        Log.d(XGLogger.Tag, "getExternalStorateDir()-runningSDKVersion:" + runningSDKVersion);
        // Running on and targeting API 30+: use the app-specific external cache directory
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && s_activity.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.R) {
            // Both checks come down to MEDIA_MOUNTED, because readable is also true when writable
            // is. A read-only mount therefore returns "".
            if (!isExternalStorageWritable() || !isExternalStorageReadable()) {
                return "";
            }
            File file = s_activity.getExternalCacheDir();
            return file.getAbsolutePath();

        } else {
            // In every other case, the shared external storage root is returned without a mount
            // check.
            File file = Environment.getExternalStorageDirectory();
            return file.getAbsolutePath();
        }
    }

    /**
     * Decodes the file, rewrites it in place as PNG, inserts it into MediaStore under title, and
     * broadcasts a scan of the file. It returns false if decoding gives null, if writing fails, or
     * if insertion throws FileNotFoundException, and true otherwise. A file that does not decode
     * as an image is left untouched.
     */
    public static boolean saveImageToGallery(String filePath, String title) {
        Bitmap bitmap = BitmapFactory.decodeFile(filePath);
        if (bitmap == null) {
            return false;
        }
        File file = new File(filePath);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        try {
            MediaStore.Images.Media.insertImage(s_activity.getApplicationContext().getContentResolver(), file.getAbsolutePath(), title, null);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        }
        // 最后通知图库更新
        s_activity.getApplicationContext().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
        return true;
    }

    public static void removeNotify(int key) {
        // Passes key to XGAlarmManager.cancelNotify unchecked.
        XGAlarmManager.cancelNotify(s_activity, key);
    }

    /**
     * Adds the flag on the UI thread, and nothing here clears it, so the screen stays on while
     * this window is shown.
     */
    public static void setKeepScreenOn(){
        s_activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                s_activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        });
    }
}
