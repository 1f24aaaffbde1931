/*
 * Runs the channel's account flow through one lazily created instance. login opens MelreDor.Login
 * and moves each callback onto the main thread. On success it caches the user id and token under
 * channel-suffixed keys, notifies the listener, starts an analytics session and shows the float
 * view. On failure it reports code 5 with an unsuccessful token. logout and switchAccount both use
 * endSession, and switchAccount sets switchPending so the next successful login is also reported
 * as a switch.
 */
package com.melredor.sdk.plugin;

import android.util.Log;

import com.melredor.sdk.MLSDK;
import com.melredor.sdk.MLUserExtraData;
import com.melredor.sdk.MelreDorListener;
import com.melredor.sdk.verify.MelreDorToken;
import com.solnomex.account.MelreDor;
import com.solnomex.account.OnLoginListener;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * The channel's user functions: login through the account screens, logout, account switch, role
 * data and the account center.
 */
public class UMLUser {
    private static final String TAG = "MLSDK";
    /**
     * Only these role fields are copied from MLUserExtraData into the cache; any other key the
     * game sets is ignored.
     */
    private static final String[] ROLE_KEYS = {"serverId", "serverName", "roleId", "roleName", "roleLevel"};
    private static UMLUser instance;
    /**
     * Set by switchAccount and cleared by the next successful login, which then also sends
     * onSwitchAccount(map). A failed login leaves it set.
     */
    private boolean switchPending = false;

    private UMLUser() {
    }

    public static UMLUser getInstance() {
        if (instance == null) {
            instance = new UMLUser();
        }
        return instance;
    }

    /**
     * This channel has no exit dialog of its own.
     */
    public boolean isSupport(String name) {
        // Any other name, including exit, returns false.
        return "login".equals(name) || "logout".equals(name) || "submitExtraData".equals(name)
                || "showAccountCenter".equals(name);
    }

    public void login() {
        MelreDor.Login(MLSDK.getInstance().getContext(), new OnLoginListener() {
            @Override
            public void onSuccess(final JSONObject data) {
                // Both callbacks move to the main thread through runOnMainThread before they touch
                // the listener or the float view.
                MLSDK.getInstance().runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        loginSuccess(data);
                    }
                });
            }

            @Override
            public void onFailure(final int code) {
                MLSDK.getInstance().runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        MelreDorListener listener = MLSDK.getInstance().getSDKListener();
                        listener.onResult(5, "登录失败:" + code);
                        // A failure puts the error code into the text of result 5 and sends a
                        // token whose isSuc is false.
                        listener.onAuthResult(new MelreDorToken());
                    }
                });
            }
        });
    }

    private void loginSuccess(JSONObject data) {
        MLSDK sdk = MLSDK.getInstance();
        // optString returns an empty string for a missing key instead of throwing.
        String userId = data.optString("userId");
        String accessToken = data.optString("accessToken");
        // Each cache key ends with @ and the current channel, for example userInfo.userId@3 for
        // channel 3. endSession blanks these same keys.
        sdk.setCache("userInfo.accessToken@" + sdk.getCurrChannel(), accessToken);
        sdk.setCache("userInfo.userId@" + sdk.getCurrChannel(), userId);
        MelreDorListener listener = sdk.getSDKListener();
        if (switchPending) {
            switchPending = false;
            Map map = new HashMap();
            // Copies every top-level field of the login reply, with each value kept as its JSON
            // type.
            Iterator<String> keys = data.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                map.put(key, data.opt(key));
            }
            listener.onSwitchAccount(map);
        }
        // When a switch is pending, the switch notice goes out before the login result and the
        // token.
        listener.onResult(4, "登录成功");
        listener.onAuthResult(new MelreDorToken(userId, accessToken));
        MLAnalytics.getInstance().login(userId);
        sdk.setLogined(true);
        sdk.showFloatView();
    }

    /**
     * Shared by logout and switchAccount. The two user caches and MLRefreshToken are set to empty
     * strings rather than removed.
     */
    private void endSession() {
        MLSDK sdk = MLSDK.getInstance();
        sdk.setCache("userInfo.accessToken@" + sdk.getCurrChannel(), "");
        sdk.setCache("userInfo.userId@" + sdk.getCurrChannel(), "");
        sdk.setCache("MLRefreshToken", "");
        sdk.setLogined(false);
        sdk.removeFloatView();
    }

    public void logout() {
        endSession();
        // The game hears onLogout only after the caches are cleared and the float view is removed.
        MLSDK.getInstance().getSDKListener().onLogout();
    }

    /**
     * Ends the session as logout does, then opens the login screen; its success is reported as a
     * switch.
     */
    public void switchAccount() {
        endSession();
        // Unlike logout, a switch also ends the analytics session here.
        MLAnalytics.getInstance().logout();
        MLSDK.getInstance().getSDKListener().onSwitchAccount();
        // The flag is set before login() so that the success callback, which runs later on the
        // main thread, sees it.
        switchPending = true;
        login();
    }

    public void submitExtraData(MLUserExtraData data) {
        MLSDK sdk = MLSDK.getInstance();
        for (String key : ROLE_KEYS) {
            // A key the game never set is stored as null.
            sdk.setCache("roleInfo." + key + "@" + sdk.getCurrChannel(), data.getParam(key));
        }
    }

    public void showAccountCenter() {
        MLSDK.getInstance().showCenter();
    }

    /**
     * Hands over to the channel's exit, which this channel lacks.
     */
    public void exit() {
        // Only logs a message; the game gets no callback.
        Log.d(TAG, "exit: this channel has no exit dialog");
    }
}
