/*
 * Robolectric tests of the game activity's shell. They cover start-up wiring of crash reporting,
 * the SDK wrapper and helper flags, and the engine's run state across focus and lifecycle. They
 * also cover the storage permission flow with its settings dialog, the back-key exit dialog, and
 * forwarding of low memory to script and lifecycle calls to the SDK log tag. Each test starts from
 * a freshly set-up activity and an emptied script list. Results are read from the scripts the
 * bridge records and the dialogs and activities the shadows capture.
 */
package com.game.xg.sanguo;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;

import cn.uc.gamesdk.R;

import com.game.xg.lib.XGAndroidHelper;
import com.game.xg.lib.XGSDKHelper;
import com.tencent.bugly.crashreport.CrashReport;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class GameShellTest {
    /**
     * Parallel to DENIED: each result answers the permission at the same index.
     */
    private static final String[] PERMS = {WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE};
    private static final int[] DENIED = {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED};

    private ActivityController<XGAppActivity> controller;
    private XGAppActivity activity;

    @Before
    public void setUp() {
        // The script list is static, so it is emptied before each test to keep earlier scripts out
        // of the assertions.
        Cocos2dxJavascriptJavaBridge.scripts.clear();
        controller = Robolectric.buildActivity(XGAppActivity.class).setup();
        activity = controller.get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Answers as the system does, ending the pending request. */
    private void answerPermissions(int requestCode, int[] results) {
        // The extras carry names and results as the framework reports them, and the who prefix
        // routes the result to the activity's permission callback rather than onActivityResult.
        Intent data = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", PERMS)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", requestCode,
                Activity.RESULT_OK, data);
    }

    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void startInitsBuglyHelpersAndWrapperAndDrivesEngine() {
        // Crash reporting was set up during activity setup with the app id from resources.
        assertEquals(activity.getString(R.string.bugly_app_id), CrashReport.appId);
        assertSame(activity, XGSDKWrapper.getInstance().getActivity());
        assertTrue(XGSDKHelper.isSupportAccountCenter());

        // The engine waits for focus, stops with the activity, resumes on the next start.
        assertFalse(activity.isEngineRunning());
        // Focus gain starts the engine; the later restart brings it back without another focus
        // event.
        controller.windowFocusChanged(true);
        assertTrue(activity.isEngineRunning());
        controller.pause().stop();
        assertFalse(activity.isEngineRunning());
        controller.restart();
        assertTrue(activity.isEngineRunning());
    }

    @Test
    public void permissionsRequestedThenSettingsDialogThenRecheckOnReturn() {
        XGAndroidHelper.checkAllPermission();
        idle();
        ShadowActivity.PermissionsRequest first = shadowOf(activity).getLastRequestedPermission();
        // Both storage permissions are requested together, in PERMS order.
        assertEquals(Arrays.asList(PERMS), Arrays.asList(first.requestedPermissions));

        // A denial shows the settings dialog; cancel requests again.
        answerPermissions(first.requestCode, DENIED);
        AlertDialog dialog = latestDialog();
        assertEquals(activity.getString(R.string.permission_check_missing_title), shadowOf(dialog).getTitle().toString());
        // The negative button is the cancel choice here; it issues a new request object, which
        // assertNotSame checks.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertNotSame(first, shadowOf(activity).getLastRequestedPermission());

        // Denied again: settings opens the app details.
        answerPermissions(first.requestCode, DENIED);
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());
        assertEquals("package:" + activity.getPackageName(), settings.intent.getDataString());
        // No permission callback reaches script while permissions are still missing.
        assertTrue(Cocos2dxJavascriptJavaBridge.scripts.isEmpty());

        // Granted in settings: the return checks again.
        shadowOf(activity.getApplication()).grantPermissions(PERMS);
        // Returning from settings with both permissions granted triggers a recheck that reports to
        // script exactly once.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        idle();
        assertEquals(Arrays.asList("XG.UpdateAPKCallback.instance.checkPermissionCallback()"),
                Cocos2dxJavascriptJavaBridge.scripts);
    }

    @Test
    public void permissionResultOfAnotherRequestIsIgnored() {
        // These answers are for a request this test never made; neither the denial nor the grant
        // may show a dialog or reach script.
        answerPermissions(1, DENIED);
        answerPermissions(1, new int[]{0, 0});
        idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(Cocos2dxJavascriptJavaBridge.scripts.isEmpty());
    }

    @Test
    public void backKeyShowsGameExitDialogAndCancelKeepsPlaying() {
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        AlertDialog dialog = latestDialog();
        assertEquals(activity.getString(R.string.text_exit_game), shadowOf(dialog).getTitle().toString());
        // The positive slot carries the cancel label, so clicking it dismisses the dialog and
        // keeps the game running.
        assertEquals(activity.getString(R.string.text_button_cancel),
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(dialog.isShowing());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void lowMemoryReachesScriptAndLifecycleReachesSdk() {
        activity.onLowMemory();
        idle();
        assertEquals(Arrays.asList("XG.DeviceCallback.instance.deviceLowMemoryCallback()"),
                Cocos2dxJavascriptJavaBridge.scripts);

        // Each call from here on should reach the SDK, which logs the callback name under the
        // MLSDK tag.
        controller.configurationChange(new Configuration(activity.getResources().getConfiguration()));
        controller.newIntent(new Intent());
        activity.onRequestPermissionsResult(1, new String[0], new int[0]);
        activity.onActivityResult(1, Activity.RESULT_OK, null);
        controller.pause().saveInstanceState(new Bundle()).stop().restart();
        activity.onBackPressed();
        List<String> calls = ShadowLog.getLogsForTag("MLSDK").stream().map(l -> l.msg).collect(Collectors.toList());
        // containsAll ignores order and repeats, and the message prints the logged list on
        // failure; onCreate and onStart come from the setup in setUp.
        assertTrue(calls.toString(), calls.containsAll(Arrays.asList("onCreate", "onStart", "onConfigurationChanged",
                "onNewIntent", "onBackPressed", "onRequestPermissionsResult", "onActivityResult",
                "onSaveInstanceState", "onStop", "onRestart")));
    }
}
