/*
 * Drives the game's Java helpers as the script layer would, against a Robolectric-built
 * XGAppActivity, and checks their visible effects. These cover dialog texts and the scripts their
 * buttons send back, the device-info JSON, the notification permission and its settings screen,
 * window brightness and the dim timer, the keep-screen-on flag, the storage path, and saving an
 * image to the gallery. Calls are followed by idle() so that work posted to the main looper has
 * run before the check.
 */
package com.game.xg.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.WindowManager;

import com.game.xg.sanguo.StartConsole;
import com.game.xg.sanguo.XGAppActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ScriptBridgeTest {
    private XGAppActivity activity;

    @Before
    public void setUp() {
        // The recorded script list is static, so it is emptied before each test and holds only
        // that test's calls.
        Cocos2dxJavascriptJavaBridge.scripts.clear();
        activity = Robolectric.buildActivity(XGAppActivity.class).setup().get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private float windowBrightness() {
        return activity.getWindow().getAttributes().screenBrightness;
    }

    @Test
    public void dialogsShowTextsAndEachButtonEvaluatesItsCallback() {
        XGAndroidHelper.showDoubleBtnDialog("提示", "确定购买吗？", "购买", "算了");
        idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // Title and message are joined into one string so that a single assert checks both.
        assertEquals("提示确定购买吗？", "" + shadowOf(dialog).getTitle() + shadowOf(dialog).getMessage());
        assertEquals("购买", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        // Tapping the negative button must close the dialog and, as the final assert shows, send
        // the cancel callback.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(dialog.isShowing());

        XGAndroidHelper.showSingleBtnDialog("公告", "服务器维护", "知道了");
        idle();
        dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("知道了", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Order matters: the cancel callback from the first dialog comes before the confirm
        // callback from the second.
        assertEquals(Arrays.asList("XG.DialogCallback.instance.dialogCancelCallback()",
                "XG.DialogCallback.instance.dialogConfirmCallback()"), Cocos2dxJavascriptJavaBridge.scripts);
    }

    @Test
    public void deviceInfoHasTheEightFields() throws Exception {
        JSONObject info = new JSONObject(XGAndroidHelper.getDeviceInfo());
        // Exactly 8 keys are expected, so an added or dropped field fails the test.
        assertEquals(8, info.length());
        for (String key : "SDKVersionName SDKVersionCode Manufacturer Model IsTablet IsEmulator RAM IMEI".split(" ")) {
            assertTrue(key, info.has(key));
        }
        // The SDK code must equal the simulated API level, 35 here.
        assertEquals(35, info.getInt("SDKVersionCode"));
        // The IMEI field must be 32 uppercase hex digits.
        assertTrue(info.getString("IMEI").matches("[0-9A-F]{32}"));
    }

    @Test
    public void notifyPermissionIsReadAndSettingsOpen() {
        // Notifications start out enabled in the shadow manager, so the first check is true.
        assertTrue(XGAndroidHelper.checkNotifyPermission());
        shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE))
                .setNotificationsEnabled(false);
        assertFalse(XGAndroidHelper.checkNotifyPermission());

        XGAndroidHelper.goSettingNotifyPermission();
        idle();
        // The settings screen must be opened with the app-notification-settings action, carrying
        // this package's name as an extra.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, intent.getAction());
        assertEquals(activity.getPackageName(), intent.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }

    @Test
    public void brightnessDimsAfterSleepTimeAndNextTaskRestoresIt() {
        XGBrightnessManager.setBrightness(51);
        idle();
        // 51 out of 255 gives 0.2 as the window's brightness fraction.
        assertEquals(0.2f, windowBrightness(), 0.001f);

        XGBrightnessManager.setSleepTime(3000);
        XGBrightnessManager.startSleepTask();
        // With a 3000 ms sleep time, 2999 ms of looper time leaves the brightness alone, and the
        // 3000th ms drops it to 0.
        ShadowLooper.idleMainLooper(2999, TimeUnit.MILLISECONDS);
        assertEquals(0.2f, windowBrightness(), 0.001f);
        ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
        assertEquals(0f, windowBrightness(), 0.001f);

        // Starting the sleep task again restores the brightness set earlier, 0.2, at once.
        XGBrightnessManager.startSleepTask();
        idle();
        assertEquals(0.2f, windowBrightness(), 0.001f);
    }

    @Test
    public void keepScreenOnAndStorageDir() {
        XGAndroidHelper.setKeepScreenOn();
        idle();
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        // Unmounted external storage gives the empty string, and mounted storage gives the
        // external cache dir.
        assertEquals("", XGAndroidHelper.getExternalStorateDir());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertEquals(activity.getExternalCacheDir().getAbsolutePath(), XGAndroidHelper.getExternalStorateDir());
    }

    @Test
    @Config(shadows = StartConsole.FileImageDecoderShadow.class)
    public void saveImageRewritesPngInsertsIntoGalleryAndAsksForScan() throws Exception {
        File file = new File(activity.getCacheDir(), "shot.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(24, 24, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Setting the time to 0 lets the later check prove that the file was written again.
        file.setLastModified(0);

        // true is expected for a readable PNG; FileImageDecoderShadow lets the image decoder read
        // the file through a file descriptor.
        assertTrue(XGAndroidHelper.saveImageToGallery(file.getAbsolutePath(), "战报"));
        assertNotEquals(0, file.lastModified());
        // The first insert must go to the external images table.
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                shadowOf(activity.getContentResolver()).getInsertStatements().get(0).getUri());
        List<Intent> broadcasts = shadowOf(activity.getApplication()).getBroadcastIntents();
        // The last broadcast must be the media-scan request, with a file URI for the same path.
        Intent scan = broadcasts.get(broadcasts.size() - 1);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals("file://" + file.getAbsolutePath(), scan.getDataString());
    }
}
