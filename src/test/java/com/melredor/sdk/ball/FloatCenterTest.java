/*
 * Tests the floating ball and the account center it opens, with the game activity set up and the
 * SDK initialized for channel 1001. Helpers log in through the login callback, send raw touch
 * events to the ball, and tap it to start the center, which they build from the started intent.
 * They also call the center's web chrome client directly, as the page's bridge does. The tests
 * cover where the ball appears and snaps, how a tap opens the center and closing it shows the ball
 * again, the page actions, and the image file chooser. Positions assume a 320-pixel-wide screen
 * and a 45-pixel ball.
 */
package com.melredor.sdk.ball;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JsPromptResult;
import android.webkit.WebView;
import android.widget.ImageView;

import com.game.xg.lib.XGSDKHelper;
import com.game.xg.sanguo.XGAppActivity;
import com.game.xg.sanguo.XGSDKWrapper;
import com.melredor.sdk.MLSDK;
import com.melredor.sdk.plugin.UMLUser;
import com.melredor.sdk.utils.MD5;
import com.solnomex.account.BindAccountActivity;
import com.solnomex.account.Login;
import com.solnomex.account.MelreDor;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FloatCenterTest {
    private static final String CB = "XG.SDKCallback.instance.";
    private XGAppActivity game;
    private MLSDK sdk;

    @Before
    public void setUp() throws Exception {
        // Clearing these singletons before the activity is built makes it create fresh ones for
        // this test.
        for (Class<?> c : new Class<?>[]{XGSDKWrapper.class, MLSDK.class, UMLUser.class, FloatingView.class}) {
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        Cocos2dxJavascriptJavaBridge.scripts.clear();
        game = Robolectric.buildActivity(XGAppActivity.class).setup().get();
        XGSDKHelper.sdkInit("{}");
        idle();
        sdk = MLSDK.getInstance();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets more than MelreDor's 1 s fast-click window pass (it reads the real clock). */
    private static void later() throws Exception {
        Field f = MelreDor.class.getDeclaredField("lastClickTime");
        f.setAccessible(true);
        // Zero makes the last click look long past, so the next guarded call is accepted.
        f.set(null, 0L);
    }

    /** The game asks for a login and the login screen answers it with a success. */
    private FloatingMagnetView login() throws Exception {
        later();
        XGSDKHelper.sdkLogin("{}");
        idle();
        // The game's login request must open the Login screen; reading the started intent also
        // drains it.
        assertEquals(Login.class.getName(), shadowOf(game).getNextStartedActivity().getComponent().getClassName());
        // The token holds a space and a plus so the center URL test can check how they are
        // encoded.
        MelreDor.getLoginCallback().onSuccess(new JSONObject().put("userId", "7").put("userName", "u7")
                .put("accessToken", "tok A+").put("refreshToken", "rA"));
        idle();
        return FloatingView.get(game).getView();
    }

    private static WindowManager.LayoutParams params(View ball) {
        return (WindowManager.LayoutParams) ball.getLayoutParams();
    }

    private static void touch(View ball, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // obtain sets the raw coordinates equal to x and y, so they act as screen positions; down
        // time and event time are the same and meta state is 0.
        MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
        ball.dispatchTouchEvent(e);
        // Returns the event to the pool once it has been dispatched.
        e.recycle();
    }

    private static void tap(View ball, float x, float y) {
        touch(ball, MotionEvent.ACTION_DOWN, x, y);
        touch(ball, MotionEvent.ACTION_UP, x, y);
        // Idle lets work posted by the click handling run.
        idle();
    }

    /** Taps the ball in the middle of the screen and opens the center that the tap started. */
    private ActivityController<XFCenterActivity> openCenter(View ball) {
        // With the ball cached at 100,200 and 45 pixels wide, it spans 100 to 145 and 200 to 245,
        // so 120,220 falls inside it.
        tap(ball, 120, 220);
        Intent intent = shadowOf(game).getNextStartedActivity();
        assertEquals(XFCenterActivity.class.getName(), intent.getComponent().getClassName());
        // The center is built from the very intent the tap started, so it sees the same extras.
        return Robolectric.buildActivity(XFCenterActivity.class, intent).setup();
    }

    private static String prompt(XFCenterActivity center, String action, String target, String... args) throws Exception {
        // The bridge message is JSON with action, target and an args array, passed as the prompt
        // text.
        JSONObject msg = new JSONObject().put("action", action).put("target", target).put("args", new JSONArray(args));
        final String[] answer = new String[1];
        // The receiver runs when the client confirms the prompt and records the string it
        // confirmed with.
        JsPromptResult result = new JsPromptResult(r -> answer[0] = ((JsPromptResult) r).getStringResult());
        XFBridgeChromeClient client = (XFBridgeChromeClient) shadowOf(center.webView).getWebChromeClient();
        // true means the client handled the prompt itself.
        assertTrue(client.onJsPrompt(center.webView, "", msg.toString(), "", result));
        idle();
        // Stays null if the client never confirmed.
        return answer[0];
    }

    @Test
    public void ballIsAddedAfterLoginAtTheCachedOrDefaultPlace() throws Exception {
        FloatingMagnetView ball = login();
        assertTrue(ball.isAttachedToWindow());
        // none cached: a sixth of the portrait width, half above the top
        assertEquals(320 / 6, params(ball).x);
        assertEquals(-45 / 2, params(ball).y);
        ImageView icon = ball.findViewById(ball.getResources().getIdentifier("ml_float_img", "id", game.getPackageName()));
        // At rest the icon is half transparent; a touch raises it to full, as the drag test shows.
        assertEquals(0.5f, icon.getAlpha(), 0.001f);

        // Logging out takes the ball down.
        UMLUser.getInstance().logout();
        idle();
        assertFalse(ball.isAttachedToWindow());
        FloatingView.get(game).remove(); // a second removal finds nothing to remove
        idle();
        // Cached place for the next add, read back as 150 and 260.
        sdk.setCache("int_floatview_x", "150");
        sdk.setCache("int_floatview_y", "260");
        FloatingMagnetView again = login();
        assertTrue(again.isAttachedToWindow());
        assertEquals(150, params(again).x);
        assertEquals(260, params(again).y);

        // a removal still queued when the ball is put up again leaves the new ball
        FloatingView.get(game).remove();
        FloatingView.get(game).add();
        idle();
        assertTrue(FloatingView.get(game).getView().isAttachedToWindow());
    }

    @Test
    public void dragFollowsTheFingerAndSnapsToTheNearerEdge() throws Exception {
        FloatingMagnetView ball = login();
        ImageView icon = ball.findViewById(ball.getResources().getIdentifier("ml_float_img", "id", game.getPackageName()));
        touch(ball, MotionEvent.ACTION_DOWN, 100, 200);
        assertEquals(1f, icon.getAlpha(), 0.001f);
        touch(ball, MotionEvent.ACTION_MOVE, 250, 300);
        // During a drag the ball's centre follows the finger: x is 250 minus half the width, y is
        // 300 minus half the height.
        assertEquals(250 - ball.getWidth() / 2, params(ball).x);
        assertEquals(300 - ball.getHeight() / 2, params(ball).y);
        touch(ball, MotionEvent.ACTION_UP, 250, 300);
        // 1.2 s of looper time lets the snap and the fade back to half alpha finish.
        ShadowLooper.idleMainLooper(1200, TimeUnit.MILLISECONDS);
        // right half: the ball sits half hidden on the right edge
        assertEquals(320 - 45 / 2, params(ball).x);
        assertEquals(300, params(ball).y);
        assertEquals("298", sdk.getCache("int_floatview_x"));
        assertEquals("300", sdk.getCache("int_floatview_y"));
        assertEquals(0.5f, icon.getAlpha(), 0.001f);

        // A drag ending at x 60, left of the midline, snaps to -22, and its y of 250 is cached.
        touch(ball, MotionEvent.ACTION_DOWN, 60, 200);
        touch(ball, MotionEvent.ACTION_MOVE, 60, 250);
        touch(ball, MotionEvent.ACTION_UP, 60, 250);
        ShadowLooper.idleMainLooper(1200, TimeUnit.MILLISECONDS);
        assertEquals(-45 / 2, params(ball).x);
        assertEquals("-22", sdk.getCache("int_floatview_x"));
        assertEquals("250", sdk.getCache("int_floatview_y"));
    }

    @Test
    public void tapOpensTheCenterAndClosingShowsTheBallAgain() throws Exception {
        // The role name contains a space so its encoding in the center URL can be checked.
        XGSDKHelper.sdkSubmitInfo("{\"eventName\":\"enterServer\",\"roleId\":\"r9\",\"roleName\":\"关 羽\","
                + "\"serverId\":\"3\",\"serverName\":\"三服\",\"roleLevel\":\"12\"}");
        sdk.setCache("int_floatview_x", "100");
        sdk.setCache("int_floatview_y", "200");
        FloatingMagnetView ball = login();

        // a tap on the ball's half hidden edge only pulls it out
        tap(ball, 10, 220);
        // That first tap starts nothing.
        assertNull(shadowOf(game).getNextStartedActivity());

        ActivityController<XFCenterActivity> controller = openCenter(ball);
        // The ball is hidden while the center is open.
        assertEquals(View.GONE, ball.getVisibility());
        String url = shadowOf(controller.get().webView).getLastLoadedUrl();
        // The page loads from the channel's main host with user and role data in the query: the
        // space is %20, the plus %2B, and the role name is UTF-8 percent-encoded.
        assertTrue(url, url.startsWith("http://127.0.0.1:18080/v3/float/1001?"));
        assertTrue(url, url.contains("accessToken=tok%20A%2B"));
        assertTrue(url, url.contains("roleName=%E5%85%B3%20%E7%BE%BD"));
        assertTrue(url, url.contains("roleId=r9") && url.contains("serverId=3") && url.contains("roleLevel=12"));

        View outside = controller.get().findViewById(game.getResources().getIdentifier("ml_outside_view", "id", game.getPackageName()));
        // A click outside the panel closes the center; once it is destroyed the ball shows again.
        outside.performClick();
        assertTrue(controller.get().isFinishing());
        controller.pause().stop().destroy();
        assertEquals(View.VISIBLE, ball.getVisibility());

        XFCenterActivity center = openCenter(ball).get();
        assertEquals(View.GONE, ball.getVisibility());
        // Back closes the center and shows the ball at once, before any destroy.
        center.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(center.isFinishing());
        assertEquals(View.VISIBLE, ball.getVisibility());
    }

    @Test
    public void pageBridgeAnswersCacheCloseAndWebbridgeActions() throws Exception {
        sdk.setCache("int_floatview_x", "100");
        sdk.setCache("int_floatview_y", "200");
        FloatingMagnetView ball = login();
        ActivityController<XFCenterActivity> controller = openCenter(ball);
        XFCenterActivity center = controller.get();
        // The device entry is the MD5 of the IMEI plus a fixed suffix, then @ and the IMEI itself.
        String imei = sdk.getImei(game);
        assertEquals(MD5.toMD5(imei + "@FACode") + "@" + imei, prompt(center, "getCache", "", "mlcore@FADevice"));
        // The cached token comes back as stored, with the space and plus intact.
        assertEquals("tok A+", prompt(center, "getCache", "", "userInfo.accessToken@1001"));

        // an unknown action changes nothing
        assertEquals("", prompt(center, "noSuchAction", "webbridge", "a", "b"));
        assertFalse(center.isFinishing());
        assertNull(shadowOf(center).getNextStartedActivity());

        // bindAccount opens the bind screen from the center.
        prompt(center, "bindAccount", "webbridge", "", "");
        assertEquals(BindAccountActivity.class.getName(), shadowOf(center).getNextStartedActivity().getComponent().getClassName());

        prompt(center, "close", "", "");
        assertTrue(center.isFinishing());

        // a switch ends the session and opens the login screen; its login waits for the game's next sdkLogin
        center = openCenter(ball).get();
        // Resets the click guard, since the switch opens Login soon after the earlier login.
        later();
        prompt(center, "switchAccount", "webbridge", "", "");
        assertTrue(center.isFinishing());
        // The switch logs the game out first and takes the ball down.
        assertTrue(Cocos2dxJavascriptJavaBridge.scripts.contains(CB + "sdkLogoutCallback('{\"code\":0}')"));
        assertEquals(Login.class.getName(), shadowOf(game).getNextStartedActivity().getComponent().getClassName());
        assertFalse(FloatingView.get(game).getView().isAttachedToWindow());
        // Cleared so the next assertion sees only what the new login sends.
        Cocos2dxJavascriptJavaBridge.scripts.clear();
        MelreDor.getLoginCallback().onSuccess(new JSONObject().put("userId", "8").put("accessToken", "tokB"));
        idle();
        assertEquals("切换帐号并登录成功", ShadowToast.getTextOfLatestToast());
        // The new login is confirmed by toast, and the logout callback is sent again, with no
        // login callback.
        assertEquals(List.of(CB + "sdkLogoutCallback('{\"code\":0}')"), Cocos2dxJavascriptJavaBridge.scripts);
        ball = FloatingView.get(game).getView();
        assertTrue(ball.isAttachedToWindow());
        later();
        // The held login for user 8 is delivered at once, and no new Login screen starts.
        XGSDKHelper.sdkLogin("{}");
        idle();
        assertTrue(Cocos2dxJavascriptJavaBridge.scripts.contains(CB + "sdkLoginCallback('{\"code\":0,\"token\":\"tokB\",\"userId\":\"8\"}')"));
        assertNull(shadowOf(game).getNextStartedActivity());

        // a switch whose login brings no token holds nothing: the game's next sdkLogin logs in anew and hears it
        center = openCenter(ball).get();
        later();
        prompt(center, "switchAccount", "webbridge", "", "");
        // Drains the Login screen the switch started.
        shadowOf(game).getNextStartedActivity();
        // Only a user id, no token.
        MelreDor.getLoginCallback().onSuccess(new JSONObject().put("userId", "9"));
        idle();
        later();
        // Nothing is held, so this request waits for a fresh login, which is then answered with
        // tokC.
        XGSDKHelper.sdkLogin("{}");
        idle();
        MelreDor.getLoginCallback().onSuccess(new JSONObject().put("userId", "9").put("accessToken", "tokC"));
        idle();
        assertTrue(Cocos2dxJavascriptJavaBridge.scripts.contains(CB + "sdkLoginCallback('{\"code\":0,\"token\":\"tokC\",\"userId\":\"9\"}')"));
        ball = FloatingView.get(game).getView();

        controller = openCenter(ball);
        center = controller.get();
        Cocos2dxJavascriptJavaBridge.scripts.clear();
        // A logout from the page ends the session and closes the center; after destroy the ball is
        // detached and the token cleared.
        prompt(center, "logout", "webbridge", "", "");
        assertTrue(Cocos2dxJavascriptJavaBridge.scripts.contains(CB + "sdkLogoutCallback('{\"code\":0}')"));
        assertTrue(center.isFinishing());
        controller.pause().stop().destroy();
        assertFalse(ball.isAttachedToWindow());
        assertEquals("", sdk.getCache("userInfo.accessToken@1001"));
    }

    @Test
    public void fileChooserHandsThePickedImageBackToThePage() throws Exception {
        sdk.setCache("int_floatview_x", "100");
        sdk.setCache("int_floatview_y", "200");
        XFCenterActivity center = openCenter(login()).get();
        XFBridgeChromeClient client = (XFBridgeChromeClient) shadowOf(center.webView).getWebChromeClient();
        ShadowActivity shadow = shadowOf(center);
        Uri image = Uri.parse("content://media/external/images/media/5");
        // Starts as a marker so that a callback with null can be told apart from no callback at
        // all.
        final Object[] got = new Object[]{"none"};

        // Even with null file-chooser params, the client starts its own chooser and returns true.
        assertTrue(client.onShowFileChooser(center.webView, v -> got[0] = v, null));
        ShadowActivity.IntentForResult chooser = shadow.getNextStartedActivityForResult();
        // Request code 10001 ties the result back to the chooser.
        assertEquals(10001, chooser.requestCode);
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        Intent inner = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/*", inner.getType());
        shadow.receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(image));
        // onShowFileChooser's callback receives an array whose first entry is the picked image.
        assertEquals(image, ((Uri[]) got[0])[0]);

        got[0] = "none";
        client.onShowFileChooser(center.webView, v -> got[0] = v, null);
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        // A cancelled pick answers the callback with null rather than leaving it waiting.
        assertNull(got[0]);

        // openFileChooser takes the accept type directly and answers with a single Uri, not an
        // array.
        client.openFileChooser(v -> got[0] = v, "image/*");
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(image));
        assertEquals(image, got[0]);
    }
}
