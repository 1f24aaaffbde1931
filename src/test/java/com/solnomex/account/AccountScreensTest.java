/*
 * Robolectric tests that drive the account screens through taps and typed text against a local
 * AccountServer, and check toasts, dialogs, started intents, saved preferences and the scripts
 * sent to the game. Each test gets a fresh MLSDK instance and game activity, then starts the
 * server on the port of the SDK's main URL. Helpers find views by resource name, click them and
 * drain the main looper. Some set up server state by posting signed requests directly. Callbacks
 * from background work are awaited by polling, and repeated taps are spaced by Thread.sleep(1000)
 * to clear the fast-click window. The listener collects results into successes and failures.
 */
package com.solnomex.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.game.xg.lib.XGSDKHelper;
import com.game.xg.sanguo.XGAppActivity;
import com.melredor.NetMessageActivity;
import com.melredor.sdk.MLSDK;
import com.melredor.sdk.utils.MLHttpUtils;
import com.melredor.sdk.utils.RSAUtils;
import com.melredor.stub.server.AccountServer;
import com.solnomex.utils.HttpProxy;
import com.solnomex.utils.ResourceHelper;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {
    /**
     * The game activity built in setUp; its application records every started intent, which
     * nextStarted and peekNextStartedActivity read.
     */
    private XGAppActivity game;
    private SharedPreferences prefs;
    /**
     * Filled by the listener below; JUnit 4 makes a new test object per test, so both lists start
     * empty in each test.
     */
    private final List<JSONObject> successes = new ArrayList<>();
    private final List<Integer> failures = new ArrayList<>();
    private final OnLoginListener listener = new OnLoginListener() {
        @Override
        public void onSuccess(JSONObject data) {
            successes.add(data);
        }

        @Override
        public void onFailure(int code) {
            failures.add(code);
        }
    };

    @Before
    public void setUp() throws Exception {
        // Clears MLSDK's static field "instance" by reflection so that this test does not reuse
        // the object the previous test left behind.
        Field f = MLSDK.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
        game = Robolectric.buildActivity(XGAppActivity.class).setup().get();
        XGSDKHelper.sdkInit("{}");
        // Runs the tasks that sdkInit posted to the main looper before the main URL is read on the
        // next line.
        idle();
        // The server listens on the port of the SDK's main URL, so the screens' requests reach it;
        // URI.getPort gives -1 if that URL names no port.
        AccountServer.start(URI.create(MLSDK.getInstance().getMainURL()).getPort());
        // Mode 0 is MODE_PRIVATE; tests write bAutoLogin and vCodeLeftTime into this same file to
        // steer the screens.
        prefs = game.getSharedPreferences("AccountInfo", 0);
        Thread.sleep(1000); // past every fast-click window of an earlier test
    }

    @After
    public void tearDown() {
        // Stops the server after each test so the next setUp can start it again on the same port.
        AccountServer.stop();
    }

    // ---- helpers ----

    private static void idle() {
        // Runs every task already due on the paused main looper; tasks posted with a delay in the
        // future stay queued.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls up to 400 times, 25 ms apart, so about 10 s, draining the looper each pass so
     * callbacks posted from other threads can run. The final call re-checks, so a timeout fails
     * with "timed out".
     */
    private static void waitUntil(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 400 && !done.call(); i++) {
            Thread.sleep(25);
            idle();
        }
        assertTrue("timed out", done.call());
    }

    private static <T extends View> T view(Activity a, String id) {
        // Resolves "R.id.<id>" through ResourceHelper. The cast to T is unchecked, so asking for
        // the wrong view type fails with ClassCastException where the result is used.
        return a.findViewById(ResourceHelper.getIdentifier(a, "R.id." + id));
    }

    private static void type(Activity a, String id, String text) {
        ((TextView) view(a, id)).setText(text);
    }

    private static void tap(Activity a, String id) {
        // Draining the looper after the click lets work the click posted, such as toasts, dialogs
        // and started activities, happen before the caller's asserts.
        view(a, id).performClick();
        idle();
    }

    private static String str(Activity a, String name) {
        return a.getString(ResourceHelper.getIdentifier(a, "R.string." + name));
    }

    private static void waitToast(String text) throws Exception {
        // Compares the whole toast text; while no toast exists the latest text is null, equals is
        // false, and polling goes on.
        waitUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    private static void agreeTerms() {
        // Takes the latest dialog to be the terms dialog that the first tap on a screen opens.
        // Reset afterwards so a later getLatestDialog cannot return it again.
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        ShadowAlertDialog.reset();
    }

    private Intent nextStarted() {
        // Removes the intent it returns; a second call gives the next started intent or null.
        // Where the intent must stay for a later read, peekNextStartedActivity is used instead.
        return shadowOf(game.getApplication()).getNextStartedActivity();
    }

    private static <T extends Activity> T open(Class<T> cls, Intent intent) {
        // setup() moves the activity through create, start, postCreate, resume and visible.
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    private static JSONObject post(String api, Map<String, String> params) throws Exception {
        Map<String, String> header = MLHttpUtils.getHeaderParams();
        // The signature covers the params, the header map as built so far and the app key, so
        // X-App-Sign itself is not part of what it signs.
        header.put("X-App-Sign", MLHttpUtils.Sign(params, header, MLSDK.getInstance().getAppKey()));
        // Fails the test if the post did not succeed; the response body is then read back from
        // HttpProxy and parsed as JSON.
        assertTrue(HttpProxy.sendPost(HttpProxy.getLoginUrl() + "/" + api, params, header));
        return new JSONObject(HttpProxy.getResult());
    }

    /**
     * Always adds channelId=1001, then the pairs in order. For example params("phone",
     * "13900000001") gives {channelId=1001, phone=13900000001}. An odd number of arguments throws
     * ArrayIndexOutOfBoundsException.
     */
    private static Map<String, String> params(String... kv) {
        Map<String, String> m = new HashMap<>();
        m.put("channelId", "1001");
        for (int i = 0; i < kv.length; i += 2)
            m.put(kv[i], kv[i + 1]);
        return m;
    }

    /** Set-up: an account on the server; returns its userId. */
    private static String registerOnServer(String name, String password) throws Exception {
        // Asks the server for a BindUser code first, because Register needs the code that
        // AccountServer.lastCode then reads back for this name.
        post("SendVerifyCode", params("sendTo", name, "sysType", "BindUser"));
        // The password is sent RSA-encrypted with the SDK's public key, as the register call
        // expects.
        String pw = RSAUtils.encrypt(password, MLSDK.getInstance().getPublicKey(), "utf-8");
        return post("Register", params("userName", name, "password", pw,
                "vcode", AccountServer.lastCode(name))).getJSONObject("data").getString("userId");
    }

    private static String lastScript() {
        List<String> s = Cocos2dxJavascriptJavaBridge.scripts;
        // Returns "" when no script has run yet, so the startsWith checks keep polling rather than
        // throwing.
        return s.isEmpty() ? "" : s.get(s.size() - 1);
    }

    /** Records every text a button shows. */
    private static List<String> texts(TextView v) {
        List<String> seen = new ArrayList<>();
        // The returned list fills live as the text changes, so the watcher must be added before
        // the countdown starts or its first values are lost.
        v.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) { }
            public void onTextChanged(CharSequence s, int a, int b, int c) { }
            public void afterTextChanged(Editable s) {
                seen.add(s.toString());
            }
        });
        return seen;
    }

    // ---- job 1: MelreDor.Login ----

    @Test
    public void melreDorLoginChoosesScreenOrAutoLogin() throws Exception {
        XGSDKHelper.sdkLogin("{}");
        idle();
        // The first sdkLogin with no token opens the login screen.
        assertEquals(Login.class.getName(), nextStarted().getComponent().getClassName());
        // A second call inside the fast-click window starts nothing.
        MelreDor.Login(game, listener); // within 1 s: dropped
        idle();
        assertNull(nextStarted());

        // A good refresh token with auto login on: /AutoLogin after the loading dialog.
        Map<String, String> phone = params("phone", "13900000001");
        post("SendVcode", phone);
        phone.put("code", AccountServer.lastCode("13900000001"));
        // Obtains a real refresh token through the phone-code login so the auto-login path has one
        // the server accepts.
        String token = post("PhoneLoginVcode", phone).getJSONObject("data").getString("refreshToken");
        MLSDK.getInstance().setCache("MLRefreshToken", token);
        prefs.edit().putBoolean("bAutoLogin", true).commit();
        Thread.sleep(1000);
        MelreDor.Login(game, listener);
        assertTrue(MelreDor.loadingDialog.isShowing());
        // Done when the listener got one success and the cached refresh token was replaced by a
        // new one.
        waitUntil(() -> successes.size() == 1 && !token.equals(MLSDK.getInstance().getCache("MLRefreshToken")));
        assertEquals("13900000001", successes.get(0).getString("userName"));
        assertNull(MelreDor.loadingDialog);
        assertNull(nextStarted());

        // A refused token falls back to the login screen.
        MLSDK.getInstance().setCache("MLRefreshToken", "expired");
        Thread.sleep(1000);
        MelreDor.Login(game, listener);
        // Peek leaves the intent queued for nextStarted on the next line.
        waitUntil(() -> shadowOf(game.getApplication()).peekNextStartedActivity() != null);
        assertEquals(Login.class.getName(), nextStarted().getComponent().getClassName());
        // Still 1: the refused token added no success.
        assertEquals(1, successes.size());

        // Auto login off: after the wait the login screen opens, with no request.
        prefs.edit().putBoolean("bAutoLogin", false).commit();
        Thread.sleep(1000);
        MelreDor.Login(game, listener);
        waitUntil(() -> MelreDor.loadingDialog == null);
        assertEquals(Login.class.getName(), nextStarted().getComponent().getClassName());
    }

    // ---- job 2: Login, from the game's sdkLogin ----

    @Test
    public void sdkLoginOnTheLoginScreenNeedsTermsThenChecksAndLogsIn() throws Exception {
        String userId = registerOnServer("player1", "secret1");
        // A login result reaches the game as this prefix, then JSON, then "')".
        String cb = "XG.SDKCallback.instance.sdkLoginCallback('";
        XGSDKHelper.sdkLogin("{}");
        idle();
        Login login = open(Login.class, nextStarted());
        Thread.sleep(1000);
        XGSDKHelper.sdkLogin("{}"); // the login screen is on top: nothing more opens
        idle();
        assertNull(nextStarted());

        // The first tap only opens the terms dialog; after agreeing, the empty name and then the
        // empty password each give their own toast.
        tap(login, "btn_login");
        agreeTerms();
        tap(login, "btn_login");
        assertEquals(str(login, "ml_tt_login_2"), ShadowToast.getTextOfLatestToast());
        type(login, "edt_general_name", "player1");
        tap(login, "btn_login");
        assertEquals(str(login, "ml_tt_login_3"), ShadowToast.getTextOfLatestToast());

        type(login, "edt_psw", "wrong");
        tap(login, "btn_login");
        waitToast("密码错误");
        // A refused password sends code -1 to the game and leaves the screen open.
        assertEquals(cb + "{\"code\":-1}')", lastScript());
        assertFalse(login.isFinishing());

        Thread.sleep(1000);
        type(login, "edt_psw", "secret1");
        tap(login, "btn_login");
        waitUntil(() -> lastScript().startsWith(cb + "{\"code\":0"));
        // Drops the prefix and the trailing two characters "')", leaving the JSON object.
        JSONObject result = new JSONObject(lastScript().substring(cb.length(), lastScript().length() - 2));
        assertEquals(userId, result.getString("userId"));
        assertEquals(MLSDK.getInstance().getCache("userInfo.accessToken@1001"), result.getString("token"));
        assertFalse(result.getString("token").isEmpty());
        assertTrue(login.isFinishing());
        // The saved name and password are expected not to be stored as plain text.
        assertNotEquals("player1", prefs.getString("username", ""));
        assertNotEquals("secret1", prefs.getString("password", ""));
        // A successful login turns auto login on.
        assertTrue(prefs.getBoolean("bAutoLogin", false));
        // The saved name is read back into the next login screen.
        Login again = open(Login.class, new Intent(game, Login.class));
        assertEquals("player1", ((TextView) view(again, "edt_general_name")).getText().toString());
    }

    // ---- job 3: AccountRegist ----

    @Test
    public void registerWithCodeLogsInAndOffersImage() throws Exception {
        MelreDor.Login(game, listener);
        // Discards the login screen's intent so later nextStarted calls see only this screen's
        // intents.
        nextStarted();
        AccountRegist reg = open(AccountRegist.class, new Intent(game, AccountRegist.class));
        tap(reg, "btn_getVcode");
        agreeTerms();
        tap(reg, "btn_getVcode");
        assertEquals(str(reg, "ml_tt_login_12"), ShadowToast.getTextOfLatestToast());

        List<String> shown = texts(view(reg, "btn_getVcode"));
        type(reg, "edt_account_name", "player2");
        tap(reg, "btn_getVcode");
        waitUntil(() -> shown.contains(str(reg, "ml_tt_get_vercode")));
        // The countdown's first text shows 59. 59 values down to 1 plus the restored button text
        // make 60 texts.
        assertEquals(String.format(str(reg, "ml_tt_left_times"), 59), shown.get(0));
        assertEquals(60, shown.size());

        type(reg, "edt_account_pw", "pw2");
        type(reg, "edt_account_vcode", "x");
        tap(reg, "btn_account_reg");
        waitToast("验证码错误");

        Thread.sleep(1000);
        type(reg, "edt_account_vcode", AccountServer.lastCode("player2"));
        tap(reg, "btn_account_reg");
        // After registering, the login screen is started and a dialog titled with the success text
        // is shown.
        waitUntil(() -> shadowOf(game.getApplication()).peekNextStartedActivity() != null);
        AlertDialog save = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("注册成功", shadowOf(save).getTitle().toString());
        Intent back = nextStarted();
        assertEquals(Login.class.getName(), back.getComponent().getClassName());
        // The regSucc extra carries the success text to the login screen, which then logs in,
        // fires onSuccess and finishes.
        assertTrue(back.getStringExtra("regSucc").contains("注册成功"));
        // The negative button of the dialog closes the register screen.
        save.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(reg.isFinishing());

        Login login = open(Login.class, back);
        assertEquals(1, successes.size());
        assertTrue(login.isFinishing());
        assertEquals(str(login, "ml_tt_login_4"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void countdownSurvivesReopening() throws Exception {
        // The countdown deadline is stored 30.5 s ahead before the screen exists. The screen must
        // pick it up from preferences, and the extra half second keeps the first value at 29.
        prefs.edit().putLong("vCodeLeftTime", System.currentTimeMillis() + 30500).commit();
        ActivityController<AccountRegist> c = Robolectric.buildActivity(AccountRegist.class);
        // The watcher goes on after create but before start and resume, so the first countdown
        // text is caught.
        AccountRegist reg = c.create().get();
        List<String> shown = texts(view(reg, "btn_getVcode"));
        c.start().resume().visible();
        waitUntil(() -> shown.contains(str(reg, "ml_tt_get_vercode")));
        assertEquals(String.format(str(reg, "ml_tt_left_times"), 29), shown.get(0));
    }

    // ---- job 4: SmsLogin ----

    @Test
    public void smsLoginWithPhoneCode() throws Exception {
        MelreDor.Login(game, listener);
        nextStarted();
        SmsLogin sms = open(SmsLogin.class, new Intent(game, SmsLogin.class));
        tap(sms, "btn_sms_submit");
        agreeTerms();
        tap(sms, "btn_sms_submit");
        assertEquals(str(sms, "ml_tt_login_14"), ShadowToast.getTextOfLatestToast());
        tap(sms, "sms_btn_getVcode");
        assertEquals(str(sms, "ml_tt_login_12"), ShadowToast.getTextOfLatestToast());
        type(sms, "edt_sms_username", "13900000002");
        Thread.sleep(1000);
        tap(sms, "btn_sms_submit");
        assertEquals(str(sms, "ml_tt_login_11"), ShadowToast.getTextOfLatestToast());

        List<String> shown = texts(view(sms, "sms_btn_getVcode"));
        tap(sms, "sms_btn_getVcode");
        waitToast("验证码已发送");
        waitUntil(() -> !shown.isEmpty());
        // Unlike the register screen, the SMS screen's countdown first shows 60.
        assertEquals(String.format(str(sms, "ml_tt_left_times"), 60), shown.get(0));
        // A wrong code: the server's result goes to onFailure and the screen stays.
        type(sms, "edt_sms_vcode", "x");
        Thread.sleep(1000);
        tap(sms, "btn_sms_submit");
        waitToast("验证码错误");
        // The server refuses the wrong code with 403, which reaches onFailure once.
        assertEquals(List.of(403), failures);
        assertFalse(sms.isFinishing());

        type(sms, "edt_sms_vcode", AccountServer.lastCode("13900000002"));
        Thread.sleep(1000);
        tap(sms, "btn_sms_submit");
        waitUntil(() -> successes.size() == 1);
        assertEquals("13900000002", successes.get(0).getString("userName"));
        // The refresh token from the login is cached for the next auto login.
        assertEquals(successes.get(0).getString("refreshToken"), MLSDK.getInstance().getCache("MLRefreshToken"));
        assertTrue(sms.isFinishing());
    }

    // ---- job 5: BindAccountActivity ----

    @Test
    public void bindAccountSendsCodeAndBinds() throws Exception {
        BindAccountActivity bind = open(BindAccountActivity.class, new Intent(game, BindAccountActivity.class));
        tap(bind, "btn_bind_getVcode");
        assertEquals(str(bind, "ml_tt_login_12"), ShadowToast.getTextOfLatestToast());
        List<String> shown = texts(view(bind, "btn_bind_getVcode"));
        type(bind, "edt_bind_name", "player4");
        tap(bind, "btn_bind_getVcode");
        waitToast("验证码已发送");
        // Checked with contains, because the first value may already have passed before the toast.
        assertTrue(shown.contains(String.format(str(bind, "ml_tt_left_times"), 59)));

        type(bind, "edt_bind_pw", "pw4");
        tap(bind, "btn_bind_submit");
        // Submitting without a code gives the empty-code toast.
        assertEquals(str(bind, "ml_tt_login_11"), ShadowToast.getTextOfLatestToast());
        type(bind, "edt_bind_vcode", "x");
        tap(bind, "btn_bind_submit");
        waitToast("验证码错误");
        assertFalse(bind.isFinishing());
        type(bind, "edt_bind_vcode", AccountServer.lastCode("player4"));
        tap(bind, "btn_bind_submit");
        waitToast("绑定成功");
        assertTrue(bind.isFinishing());
    }

    // ---- job 6: web screens ----

    private static String loaded(Activity a, String webId) {
        // The URL most recently loaded into the WebView with this id.
        return shadowOf((WebView) view(a, webId)).getLastLoadedUrl();
    }

    @Test
    public void webScreensShowServerPages() throws Exception {
        String main = MLSDK.getInstance().getMainURL();
        Login login = open(Login.class, new Intent(game, Login.class));
        tap(login, "ml_login_btn_sel_service_fw");
        NetMessageActivity terms = open(NetMessageActivity.class, nextStarted());
        assertEquals("服务协议", ((TextView) view(terms, "ml_net_title")).getText().toString());
        assertEquals(main + "/v3/uc/agreement?channelId=1001&bar=0", loaded(terms, "ml_net_webview"));
        tap(terms, "ml_net_close");
        assertTrue(terms.isFinishing());
        tap(login, "ml_login_btn_sel_service_pra");
        assertTrue(nextStarted().getStringExtra("url").startsWith(main + "/v3/uc/privacy?"));

        // One tap starts two screens: the service screen and the customer page with its url extra.
        tap(login, "btn_log_user_service"); // the service screen, then the customer page over it
        assertEquals(main + "/v3/uc/customer?channelId=1001", nextStarted().getStringExtra("url"));
        ML_ServiceActivity service = open(ML_ServiceActivity.class, nextStarted());
        assertEquals(main + "/v3/uc/customer?channelId=1001", loaded(service, "ml_net_webview"));
        tap(service, "ml_net_close");
        assertTrue(service.isFinishing());

        // Forgot-password closes the login screen; closing the find-password page starts the login
        // screen again.
        tap(login, "btn_forgetmm");
        assertTrue(login.isFinishing());
        FindPassword find = open(FindPassword.class, nextStarted());
        assertEquals(main + "/v3/uc/findpwd?channelId=1001", loaded(find, "ml_net_webview"));
        tap(find, "ml_net_close");
        assertEquals(Login.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(find.isFinishing());

        ServiceGame game2 = open(ServiceGame.class, new Intent(game, ServiceGame.class));
        assertEquals(main + "/v3/uc/agreement?channelId=1001&bar=0", loaded(game2, "service_webview"));
        tap(game2, "ml_btn_service_cancel");
        assertTrue(game2.isFinishing());
    }

    // ---- job 7: WeChat ----

    @Test
    public void weChatButtonOpensTheDownloadPageWithoutWeChat() throws Exception {
        Login wx = open(Login.class, new Intent(game, Login.class));
        // The WeChat button is visible even with no WeChat app installed. Tapping it shows a toast
        // and starts an ACTION_VIEW intent to a weixin.qq.com page.
        assertEquals(View.VISIBLE, view(wx, "btn_wx_login").getVisibility());
        tap(wx, "btn_wx_login");
        assertEquals("未安裝微信,請安裝后重試", ShadowToast.getTextOfLatestToast());
        Intent download = nextStarted();
        assertNotNull(download);
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertTrue(download.getData().toString().startsWith("http://weixin.qq.com/"));
    }
}
