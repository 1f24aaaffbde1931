/*
 * Tests the game-facing SDK helper calls end to end on a Robolectric activity: init, login,
 * logout, pay, role submission, account center, the service dialog and the floating ball. setUp
 * clears the singletons and the static script list so each test starts with a fresh SDK. It then
 * runs init and keeps the SDK instance whose cache the tests read. Results are checked through the
 * callback scripts sent to the game, the SDK cache keyed by channel 1001, the log, and the shadow
 * records of started activities and dialogs.
 */
package com.game.xg.sanguo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.game.xg.lib.XGLogger;
import com.game.xg.lib.XGSDKHelper;
import com.melredor.MelreDorPay;
import com.melredor.sdk.MLSDK;
import com.melredor.sdk.ball.FloatingView;
import com.melredor.sdk.ball.XFCenterActivity;
import com.melredor.sdk.plugin.MLAnalytics;
import com.melredor.sdk.plugin.UMLUser;
import com.melredor.stub.pay.PayService;
import com.solnomex.account.MelreDor;

import java.lang.reflect.Field;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SdkCoreTest {
    /**
     * Prefix of every SDK callback script, so ran takes only the call part.
     */
    private static final String CB = "XG.SDKCallback.instance.";
    private ActivityController<XGAppActivity> controller;
    private XGAppActivity activity;
    private MLSDK sdk;

    @Before
    public void setUp() throws Exception {
        // Each listed class must declare a static field named instance; nulling it forces a new
        // singleton bound to this test's activity. It runs before the activity is built so nothing
        // from a previous test is reused.
        for (Class<?> c : new Class<?>[]{XGSDKWrapper.class, MLSDK.class, UMLUser.class, MLAnalytics.class,
                MelreDorPay.class, PayService.class, FloatingView.class}) {
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        Cocos2dxJavascriptJavaBridge.scripts.clear();
        controller = Robolectric.buildActivity(XGAppActivity.class).setup();
        activity = controller.get();
        // Init with an empty config; idle runs what it queued on the main looper before the SDK
        // instance is read.
        XGSDKHelper.sdkInit("{}");
        idle();
        sdk = MLSDK.getInstance();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean ran(String script) {
        return Cocos2dxJavascriptJavaBridge.scripts.contains(CB + script);
    }

    private static boolean logged(String text) {
        // Matches by substring, so a longer message such as one naming a product still counts.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(XGLogger.Tag)) {
            if (item.msg.contains(text)) return true;
        }
        return false;
    }

    /** Asks for a login as the game does and answers it as the login screen does. */
    private void loginAs(String userId, String token) throws Exception {
        XGSDKHelper.sdkLogin("{}");
        idle();
        // Drains the started login screen so later checks on started activities see only new ones.
        shadowOf(activity).getNextStartedActivity();
        MelreDor.getLoginCallback().onSuccess(new JSONObject()
                .put("userId", userId).put("userName", "u" + userId)
                .put("accessToken", token).put("refreshToken", "r" + token));
        // The refresh token is set directly so the logout test sees it cleared from a non-empty
        // value.
        sdk.setCache("MLRefreshToken", "r" + token);
        idle();
    }

    @Test
    public void sdkInitReportsTheConfigChannel() {
        assertTrue(ran("sdkInitCallback('{\"code\":0,\"channelId\":1001}')"));
        // Cache keys carry the channel id after @; 1001 is the channel the init callback above
        // reported.
        assertEquals("http://127.0.0.1:18080", sdk.getCache("mainHost@1001"));
    }

    @Test
    public void sdkLogoutEndsTheSession() throws Exception {
        loginAs("7", "tokA");
        assertTrue(ran("sdkLoginCallback('{\"code\":0,\"token\":\"tokA\",\"userId\":\"7\"}')"));
        XGSDKHelper.sdkLogout("{}");
        idle();
        assertTrue(ran("sdkLogoutCallback('{\"code\":0}')"));
        // Logout sets the session entries to the empty string.
        assertEquals("", sdk.getCache("userInfo.accessToken@1001"));
        assertEquals("", sdk.getCache("userInfo.userId@1001"));
        assertEquals("", sdk.getCache("MLRefreshToken"));
    }

    @Test
    public void sdkPayHandsTheOrderToBilling() throws Exception {
        // Lenient JSON with single quotes and bare keys; price 6 is expected to surface as an
        // order amount of 600.
        JSONObject order = new JSONObject("{productId:'p6',productName:'元宝',productDesc:'60元宝',price:6,"
                + "ratio:10,currency:'CNY',buyNum:1,coinNum:60,serverId:'s1',serverName:'一服',roleId:'r1',"
                + "roleName:'张飞',roleLevel:9,vip:'0',extension:'x'}");
        XGSDKHelper.sdkPay(order.toString());
        idle();
        List<PayService.Order> orders = PayService.getInstance().getOrders();
        assertEquals(1, orders.size());
        assertEquals(600, orders.get(0).getAmount());
        // Until the queued order is paid, the failure text is logged and the game hears code -1.
        assertTrue(logged("支付失败"));
        assertFalse(logged("支付成功"));
        assertTrue(ran("sdkPayCallback('{\"code\":-1}')"));

        // Paying the queued order by id completes it: the success log names product p6 and the
        // callback carries it.
        assertTrue(PayService.getInstance().pay(orders.get(0).getOrderId()));
        idle();
        assertTrue(logged("支付成功,商品:p6"));
        assertTrue(ran("sdkPayCallback('{\"code\":0,\"productId\":\"p6\"}')"));

        // Without vip no new order is queued, so the count stays at 1.
        order.remove("vip");
        XGSDKHelper.sdkPay(order.toString());
        idle();
        assertEquals(1, PayService.getInstance().getOrders().size());
    }

    @Test
    public void sdkSubmitInfoCachesTheRole() {
        // No idle follows: the role is cached within the call itself.
        XGSDKHelper.sdkSubmitInfo("{\"eventName\":\"enterServer\",\"roleId\":\"r9\",\"roleName\":\"关羽\","
                + "\"serverId\":\"3\",\"serverName\":\"三服\",\"roleLevel\":\"12\"}");
        assertEquals("r9", sdk.getCache("roleInfo.roleId@1001"));
        assertEquals("关羽", sdk.getCache("roleInfo.roleName@1001"));
        assertEquals("3", sdk.getCache("roleInfo.serverId@1001"));
        assertEquals("三服", sdk.getCache("roleInfo.serverName@1001"));
        assertEquals("12", sdk.getCache("roleInfo.roleLevel@1001"));
    }

    @Test
    public void showAccountCenterOpensTheCenter() {
        XGSDKHelper.showAccountCenter();
        idle();
        assertEquals(XFCenterActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void serviceDialogReportsTheChoice() {
        XGSDKHelper.showServiceDialog();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // Positive reports agreement and negative disagreement, each in isAgree.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(ran("onShowServiceDialogCallback('{\"code\":0,\"isAgree\":true}')"));

        XGSDKHelper.showServiceDialog();
        idle();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(ran("onShowServiceDialogCallback('{\"code\":0,\"isAgree\":false}')"));
    }

    @Test
    public void floatBallFollowsTheGameLifecycleWhileLoggedIn() throws Exception {
        // Before login, a pause and resume must not create the ball.
        controller.pause().resume();
        idle();
        assertNull(FloatingView.get(activity).getView());

        loginAs("7", "tokA");
        View ball = FloatingView.get(activity).getView();
        assertNotNull(ball);
        assertTrue(ball.isAttachedToWindow());
        controller.pause();
        // Pause hides the ball, resume shows it, and destroying the activity detaches it once the
        // looper runs.
        assertEquals(View.GONE, ball.getVisibility());
        controller.resume();
        assertEquals(View.VISIBLE, ball.getVisibility());
        controller.pause().stop().destroy();
        idle();
        assertFalse(ball.isAttachedToWindow());
    }
}
