/*
 * Connects a Cocos2d-x JavaScript game to a native account and payment SDK reached through MLSDK,
 * UMLUser and MelreDorPay. Game requests such as sdkInit, sdkLogin, sdkPay and sdkLogout carry
 * string or JSON payloads, and most of them run their SDK calls on the activity's UI thread. The
 * listener registered in initWithActivity turns SDK events into JSON strings and hands them to the
 * matching *Callback method. That method posts to the GL thread and evaluates a script that calls
 * XG.SDKCallback.instance with the escaped JSON. initWithActivity must run before any method that
 * uses getActivity, and most activity lifecycle calls are passed on to MLSDK after a log line.
 */
package com.game.xg.sanguo;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import cn.uc.gamesdk.R;

import com.game.xg.lib.XGLogger;
import com.game.xg.lib.core.SdkInterfaceDefaults;
import com.game.xg.lib.core.XGSDKInterface;
import com.melredor.MelreDorPay;
import com.melredor.sdk.IScreenCapturerCallBack;
import com.melredor.sdk.MelreDorListener;
import com.melredor.sdk.MLInitResult;
import com.melredor.sdk.MLPayParams;
import com.melredor.sdk.MLPayResult;
import com.melredor.sdk.MLSDK;
import com.melredor.sdk.MLUserExtraData;
import com.melredor.sdk.callback.ICallBack;
import com.melredor.sdk.plugin.MLAnalytics;
import com.melredor.sdk.plugin.UMLUser;
import com.melredor.sdk.utils.ServiceDialogUtil;
import com.melredor.sdk.verify.MelreDorToken;

import java.lang.ref.WeakReference;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.json.JSONException;
import org.json.JSONObject;

public class XGSDKWrapper implements XGSDKInterface {
    /**
     * Single shared wrapper, created on the first getInstance call and reused afterward.
     */
    private static XGSDKWrapper instance = null;
    /**
     * Held weakly so the static singleton does not keep the activity reachable; every game request
     * and callback reads the activity through it.
     */
    private WeakReference<XGAppActivity> activityRef = null;
    /**
     * While false, a successful token result from onAuthResult is stored in pendingLoginData
     * instead of being sent. onSwitchAccount(Map) clears it and sdkLogin sets it again.
     */
    private boolean loginCallbackEnabled = true;
    /**
     * Login JSON held back during an account switch until the game's next sdkLogin sends it.
     */
    private JSONObject pendingLoginData = null;

    /**
     * Returns the same instance on every call after the first.
     */
    public static XGSDKWrapper getInstance() {
        if (instance == null) {
            instance = new XGSDKWrapper();
        }
        return instance;
    }

    @Override
    public void init(Context context) {
        // Passes this wrapper and the context to the shared default implementation of the
        // interface.
        SdkInterfaceDefaults.init(this, context);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.d(XGLogger.Tag, "XGSDKWrapper onConfigurationChanged");
        MLSDK.getInstance().onConfigurationChanged(newConfig);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.d(XGLogger.Tag, "XGSDKWrapper onRequestPermissionsResult");
        MLSDK.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Must be called before any game request, because getActivity and the SDK listener both depend
     * on it. The listener is installed before MLSDK.onCreate, so it is in place before the SDK
     * lifecycle starts.
     */
    public void initWithActivity(XGAppActivity activity) {
        Log.d(XGLogger.Tag, "XGSDKWrapper init");
        activityRef = new WeakReference<XGAppActivity>(activity);
        registerSdkListener();
        MLSDK.getInstance().onCreate();
    }

    public XGAppActivity getActivity() {
        // Has no fallback if initWithActivity was never called, so callers rely on that call
        // having happened first.
        return activityRef.get();
    }

    @Override
    public void SdkSubmitFilterInfo(String params) {
        SdkInterfaceDefaults.SdkSubmitFilterInfo(this, params);
    }

    private void registerSdkListener() {
        // Every SDK event reaches the game through this one anonymous listener. Its helpers build
        // the JSON passed to the *Callback methods.
        MLSDK.getInstance().setSDKListener(new MelreDorListener() {
            @Override
            public void onInitResult(MLInitResult initResult) {
                // Reports code 0 and the current channel whatever initResult holds. For example,
                // channel 5 gives {"code":0,"channelId":5}.
                int channelId = MLSDK.getInstance().getCurrChannel();
                try{
                    JSONObject object = new JSONObject();
                    object.put("code", 0);
                    object.put("channelId", channelId);
                    sdkInitCallback(object.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onResult(int code, final String msg) {
                // The callback is reposted to the main thread and logs; a failed payment (11) is
                // also reported to the game. Code 8 is deliberately silent, and codes without a
                // case fall to the default log.
                MLSDK.getInstance().runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        String tmpMsg = "onResult:" + msg;
                        Log.d("MelreDorSDK ", tmpMsg);
                        switch (code) {
                            case 1:
                                Log.d(XGLogger.Tag, "初始化成功");
                                break;
                            case 2:
                                Log.d(XGLogger.Tag, "初始化失败");
                                break;

                            case 4:
                                Log.d(XGLogger.Tag, "登录成功");
                                break;
                            case 5:
                                Log.d(XGLogger.Tag, "登录失败");
                                break;
                            case 6:
                                Log.d(XGLogger.Tag, "登录超时");
                                break;

                            case 10:
                                Log.d(XGLogger.Tag, "支付成功");
                                break;
                            case 11:
                                Log.d(XGLogger.Tag, "支付失败");
                                // Because a null productId removes the key from an Android
                                // JSONObject, the game receives {"code":-1} with no productId.
                                notifyPay(-1, null);
                                break;
                            case 9:
                                Log.d(XGLogger.Tag, "登出失败");
                                break;
                            case 8:
                                break;
                            default:
                                Log.d("MelreDorSDK", "message:" + msg);
                                break;
                        }

                    }
                });
            }

            // Left empty; login results reach the game through onAuthResult instead.
            @Override
            public void onLoginResult(Map map) {

            }

            @Override
            public Bitmap onBitmap() {
                // No bitmap is supplied to the SDK.
                return null;
            }

            @Override
            public void onScreenCapturer(IScreenCapturerCallBack iScreenCapturerCallBack) {

            }

            // Every call here is treated as a success. For example, product "gem60" is sent to the
            // game as {"code":0,"productId":"gem60"}.
            @Override
            public void onPayResult(MLPayResult payResult) {
                Log.d(XGLogger.Tag, "支付成功,商品:" + payResult.getProductID());
                notifyPay(0, payResult.getProductID());
            }

            // Shared by the success path (code 0) and the failure path in onResult (code -1). A
            // JSONException is only printed, and then no pay callback is sent.
            private void notifyPay(int code, String productId){
                try{
                    JSONObject object = new JSONObject();
                    object.put("code", code);
                    object.put("productId", productId);
                    sdkPayCallback(object.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Always reports code 0. This is the only place in the class that calls
            // sdkLogoutCallback.
            private void notifyLogout(){
                try{
                    JSONObject object = new JSONObject();
                    object.put("code", 0);
                    sdkLogoutCallback(object.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onAuthResult(MelreDorToken tokenResult) {
                // On success the game receives {"code":0,"token":...,"userId":...}, unless an
                // account switch is deferring delivery.
                if (tokenResult.isSuc()) {
                    String token = tokenResult.getToken();
                    String userId = tokenResult.getUserID();
                    Log.d(XGLogger.Tag , " Token received:" + (token != null && !token.equals("")));
                    Log.d(XGLogger.Tag ," userId:" + userId);
                    // A success result with an empty or null token or userId sends nothing, so the
                    // game gets no login callback for it.
                    if(token == null || token.equals("") || userId == null || userId.equals("")){
                        return;
                    }
                    JSONObject object;
                    try{
                        object = new JSONObject();
                        object.put("code", 0);
                        object.put("token", token);
                        object.put("userId", userId);
                        // During a deferral the object is only stored. It replaces any earlier
                        // stored result and waits for sdkLogin.
                        if(loginCallbackEnabled){
                            sdkLoginCallback(object.toString());
                        }else {
                            pendingLoginData = object;
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }else{
                    // Failures are sent at once as {"code":-1}, even while loginCallbackEnabled is
                    // false.
                    JSONObject object;
                    try{
                        object = new JSONObject();
                        object.put("code", -1);
                        Log.d(XGLogger.Tag, "获取Token失败");
                        sdkLoginCallback(object.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onCustomData(String s) {

            }

            @Override
            public void onSwitchAccount(Map map) {
                Log.d(XGLogger.Tag , "onSwitchAccount(Map map)");
                // Runs on the UI thread, which the Toast needs and where sdkLogin also reads the
                // flag. Clearing the flag makes the token for the new account wait. The logout
                // notice sends the game back to its login step, and the game's next sdkLogin then
                // delivers the waiting token.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getActivity(), "切换帐号并登录成功", Toast.LENGTH_SHORT).show();
                        loginCallbackEnabled = false;
                        notifyLogout();
                    }
                });
            }

            @Override
            public void onSwitchAccount() {
                Log.d(XGLogger.Tag , "onSwitchAccount()");
                // Unlike the Map variant, this one leaves loginCallbackEnabled as it is, so the
                // next token result goes straight to the game.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getActivity(), "切换帐号成功", Toast.LENGTH_SHORT).show();
                        notifyLogout();
                    }
                });
            }

            @Override
            public void onLogout() {
                // Called on the SDK's thread rather than posted to the UI thread;
                // sdkLogoutCallback moves the script onto the GL thread anyway.
                MLAnalytics.getInstance().logout();
                Log.d(XGLogger.Tag ,"个人中心退出帐号成功");
                notifyLogout();
            }
        });
    }

    @Override
    public void onStart() {
        Log.d(XGLogger.Tag, "XGSDKWrapper onStart");
        MLSDK.getInstance().onStart();
    }

    @Override
    public void onStop() {
        Log.d(XGLogger.Tag, "XGSDKWrapper onStop");
        MLSDK.getInstance().onStop();
    }

    @Override
    public void onNewIntent(Intent intent) {
        Log.d(XGLogger.Tag, "XGSDKWrapper onNewIntent");
        MLSDK.getInstance().onNewIntent(intent);
    }

    /**
     * Only logs; nothing is passed to MLSDK.
     */
    public void onLowMemory() {
        Log.d(XGLogger.Tag, "XGSDKWrapper onLowMemory");
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        // Only logs; the saved state is not handed to MLSDK, unlike onSaveInstanceState.
        Log.d(XGLogger.Tag, "XGSDKWrapper onRestoreInstanceState");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Log.d(XGLogger.Tag, "XGSDKWrapper onSaveInstanceState");
        MLSDK.getInstance().onSaveInstanceState(outState);
    }

    @Override
    public void onRestart() {
        Log.d(XGLogger.Tag, "XGSDKWrapper onRestart");
        MLSDK.getInstance().onRestart();
    }

    @Override
    public void onBackPressed() {
        Log.d(XGLogger.Tag, "XGSDKWrapper onBackPressed");
        MLSDK.getInstance().onBackPressed();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(XGLogger.Tag, "XGSDKWrapper onActivityResult");
        MLSDK.getInstance().onActivityResult(requestCode, resultCode, data);
    }


    @Override
    public void onPause() {
        Log.d(XGLogger.Tag, "XGSDKWrapper onPause");
        MLSDK.getInstance().onPause();
    }


    @Override
    public void onDestroy() {
        Log.d(XGLogger.Tag, "XGSDKWrapper onDestroy");
        MLSDK.getInstance().onDestroy();
    }

    @Override
    public void onResume() {
        Log.d(XGLogger.Tag, "XGSDKWrapper onResume");
        MLSDK.getInstance().onResume();
    }

    // Escapes a value for use inside a single-quoted JavaScript string literal
    private static String escapeJsString(String value) {
        // A null value stays null, and String.format then writes the text "null" into the script.
        if (value == null) {
            return null;
        }
        // Backslashes are doubled first so that the ones added before quotes are not doubled
        // again. For example, a'b becomes a\'b, while swapping the two steps would give a\\'b and
        // end the JS string early.
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    @Override
    public void sdkInit(String params) {
        Log.d(XGLogger.Tag, "XGSDKWrapper sdkInit");
        // params is ignored. The result comes back through onInitResult, which reports it through
        // sdkInitCallback.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MLSDK.getInstance().init(getActivity());
            }
        });
    }

    @Override
    public void sdkInitCallback(final String result) {
        // Posted to the GL thread because Cocos2dxJavascriptJavaBridge.evalString must run where
        // the JS engine runs.
        getActivity().runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Log.d(XGLogger.Tag, "XGSDKWrapper sdkInitCallback:" + result);
                // For example, {"code":0,"channelId":5} becomes
                // XG.SDKCallback.instance.sdkInitCallback('{"code":0,"channelId":5}'); the JSON
                // double quotes need no escaping inside single quotes.
                String script = String.format("XG.SDKCallback.instance.sdkInitCallback('%s')", escapeJsString(result));
                Log.d(XGLogger.Tag, "SDKCallback script:" + script);
                Cocos2dxJavascriptJavaBridge.evalString(script);
            }
        });
    }

    @Override
    public void sdkLogin(String params) {
        Log.d(XGLogger.Tag, "XGSDKWrapper sdkLogin");
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // This completes the deferral started in onSwitchAccount(Map). The stored result
                // is sent in place of a fresh SDK login, then the flag and buffer are reset so the
                // next call logs in normally. If the flag is off but nothing is stored yet, the
                // flag is turned back on and the code falls through to a real login, whose result
                // then reaches the game.
                if(!loginCallbackEnabled && pendingLoginData != null){
                    sdkLoginCallback(pendingLoginData.toString());
                    loginCallbackEnabled = true;
                    pendingLoginData = null;
                    return;
                }
                loginCallbackEnabled = true;

                // params is ignored. The result arrives later through onAuthResult.
                UMLUser.getInstance().login();
            }
        });
    }

    @Override
    public void sdkLoginCallback(final String result) {
        getActivity().runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Log.d(XGLogger.Tag, "XGSDKWrapper sdkLoginCallback");
                // Same GL-thread script pattern as sdkInitCallback, without logging the result.
                String script = String.format("XG.SDKCallback.instance.sdkLoginCallback('%s')", escapeJsString(result));
                Cocos2dxJavascriptJavaBridge.evalString(script);
            }
        });
    }

    @Override
    public void sdkLogout(String params) {
        // params is ignored. The game's logout callback is not sent from here; only the listener's
        // notifyLogout sends it.
        Log.d(XGLogger.Tag, "XGSDKWrapper sdkLogout");
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                UMLUser.getInstance().logout();
            }
        });
    }

    @Override
    public void sdkLogoutCallback(final String result) {
        getActivity().runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Log.d(XGLogger.Tag, "XGSDKWrapper sdkLogoutCallback:" + result);
                // Called only through notifyLogout, so the result is always {"code":0}.
                String script = String.format("XG.SDKCallback.instance.sdkLogoutCallback('%s')", escapeJsString(result));
                Cocos2dxJavascriptJavaBridge.evalString(script);
            }
        });
    }

    @Override
    public void sdkPay(final String payload) {
        Log.d(XGLogger.Tag, "XGSDKWrapper sdkPay:" + payload);
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                JSONObject object;
                try {
                    // getString and getInt throw JSONException for a missing or wrongly typed key.
                    // The catch only prints it, so the payment is not started and the game gets no
                    // pay callback.
                    object = new JSONObject(payload);
                    MLPayParams params = new MLPayParams();
                    //获取参数
                    params.setProductId(object.getString("productId"));
                    params.setProductName(object.getString("productName"));    //物品名称
                    params.setProductDesc(object.getString("productDesc"));     //物品描述
                    // price is multiplied by 100 to give the smallest currency unit, so a price of
                    // 6 is sent as 600.
                    params.setPrice(object.getInt("price")*100);       //支付金额，单位 分
                    params.setRatio(object.getInt("ratio"));         //兑换比例
                    params.setCurrency(object.getString("currency"));    //货币名称
                    params.setBuyNum(object.getInt("buyNum"));      //购买数量
                    params.setCoinNum(object.getInt("coinNum"));

                    params.setServerId(object.getString("serverId"));
                    params.setServerName(object.getString("serverName"));
                    params.setRoleId(object.getString("roleId"));
                    params.setRoleName(object.getString("roleName"));
                    params.setRoleLevel(object.getInt("roleLevel"));
                    params.setVip(object.getString("vip"));         //   vip等级
                    params.setExtension(object.getString("extension"));
                    // Logs the whole parameter object, including role and server fields, before
                    // the pay call.
                    Log.d(XGLogger.Tag, "XGSDKWrapper sdkPay()MLPayParams:" + params.toString());

                    MelreDorPay.getInstance().pay(getActivity(), params);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void sdkPayCallback(final String result) {
        getActivity().runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Log.d(XGLogger.Tag, "XGSDKWrapper sdkPayCallback:" + result);
                String script = String.format("XG.SDKCallback.instance.sdkPayCallback('%s')", escapeJsString(result));
                Cocos2dxJavascriptJavaBridge.evalString(script);
            }
        });
    }

    @Override
    public void sdkSubmitInfo(String payload) {
        Log.d(XGLogger.Tag, "XGSDKWrapper sdkSubmitInfo: " + payload);
        // Runs on the calling thread, unlike the other requests. It does nothing when the SDK does
        // not support submitExtraData, and it never calls sdkSubmitInfoCallback.
        if(UMLUser.getInstance().isSupport("submitExtraData")) {
            JSONObject payload_json;
            try {
                // Unlike sdkPay, missing keys do not fail here: optString turns them into ""
                // (recharge into "-1"). Only a payload that is not valid JSON is dropped.
                payload_json = new JSONObject(payload);
                MLUserExtraData data = new MLUserExtraData();
                data.setParam("eventName", payload_json.optString("eventName",""));
                data.setParam("roleId", payload_json.optString("roleId",""));
                data.setParam("roleName", payload_json.optString("roleName",""));
                data.setParam("serverId", payload_json.optString("serverId",""));
                data.setParam("serverName", payload_json.optString("serverName",""));
                data.setParam("roleLevel", payload_json.optString("roleLevel",""));
                data.setParam("vipLevel", payload_json.optString("vipLevel",""));
                data.setParam("recharge", payload_json.optString("recharge","-1"));    //充值金额，没有时为 -1
                String mid = payload_json.optString("mid","");
                String mkey = payload_json.optString("mkey","");
                String chatTo = payload_json.optString("chatTo","");
                String content = payload_json.optString("content","");
                // The chat fields are sent only when mid, mkey and chatTo are all non-empty;
                // content may still be empty.
                if (!mid.isEmpty() && !mkey.isEmpty() && !chatTo.isEmpty()) {
                    data.setParam("mid", mid);    //这些参数选填
                    data.setParam("mkey", mkey);
                    data.setParam("chatTo", chatTo);
                    data.setParam("content", content);
                }
                UMLUser.getInstance().submitExtraData(data);     //上报信息
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void sdkSubmitInfoCallback(final String result) {
        getActivity().runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Log.d(XGLogger.Tag, "XGSDKWrapper sdkSubmitInfoCallback:" + result);
                // Same GL-thread script pattern as the other callbacks, targeting
                // sdkSubmitInfoCallback on the JS side.
                String script = String.format("XG.SDKCallback.instance.sdkSubmitInfoCallback('%s')", escapeJsString(result));
                Cocos2dxJavascriptJavaBridge.evalString(script);
            }
        });
    }

    @Override
    public boolean isSupportAccountCenter() {
        // Asks the SDK by feature name; showAccountCenter repeats this check before opening.
        return UMLUser.getInstance().isSupport("showAccountCenter");
    }

    @Override
    public void showAccountCenter() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // If the feature is unsupported, nothing is shown and the game is not told.
                if (isSupportAccountCenter()) {
                    UMLUser.getInstance().showAccountCenter();
                }
            }
        });
    }

    @Override
    public boolean isSupportExitDialog() {
        return UMLUser.getInstance().isSupport("exit");
    }

    @Override
    public void showExitGameDialog() {
        showExitDialog();
    }

    public void showExitDialog() {
        // When the SDK supports exit, its own exit flow is used; otherwise this builds a native
        // confirmation dialog.
        boolean isSupported = isSupportExitDialog();
        Log.d(XGLogger.Tag, "isSupportExitDialog():" + isSupported);
        if(isSupported){
            exitGame();
        }else{
            Log.d(XGLogger.Tag, "show custom exit alert dialog!");
            // Built on the calling thread, unlike exitGame, which posts to the UI thread.
            AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
            dialog.setTitle(R.string.text_exit_game);
            dialog.setMessage(R.string.text_exit_game_desc);
            // Back and touches outside the dialog do not close it, so the player must press one of
            // the two buttons.
            dialog.setCancelable(false);
            // The positive slot carries the cancel label, and its empty listener just lets the
            // dialog close with the game still running.
            dialog.setPositiveButton(R.string.text_button_cancel,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
            dialog.setNeutralButton(R.string.text_button_ok,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Finishes the activity and then ends the process with status 0, so
                            // nothing later in the game loop runs.
                            getActivity().finish();
                            System.exit(0);
                        }
                    });
            dialog.show();
        }
    }

    /**
     * Hands exiting to the SDK on the UI thread; no callback is sent to the game from here.
     */
    private void exitGame(){
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d(XGLogger.Tag, "showExitGameDialog");
                UMLUser.getInstance().exit();
            }
        });
    }

    @Override
    public void showServiceDialog(){
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Both answers are reported with code 0, and the isAgree flag tells them apart.
                // The message argument is not used.
                ServiceDialogUtil.showServiceDialog(getActivity(), new ICallBack() {
                    @Override
                    public void onFinish(String message, boolean isAgree) {
                        JSONObject object;
                        try {
                            object = new JSONObject();
                            object.put("code", 0);
                            object.put("isAgree", isAgree);
                            showServiceDialogCallback(object.toString());

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        });
    }

    @Override
    public void showServiceDialogCallback(final String result){
        getActivity().runOnGLThread(new Runnable() {
            @Override
            public  void run(){
                Log.d(XGLogger.Tag, "XGSDKWrapper showServiceDialogCallback:" + result);
                // The JS method is named onShowServiceDialogCallback, unlike the Java method; a
                // result such as {"code":0,"isAgree":true} is passed through escaped.
                String script = String.format("XG.SDKCallback.instance.onShowServiceDialogCallback('%s')", escapeJsString(result));
                Cocos2dxJavascriptJavaBridge.evalString(script);
            }
        });
    }
}
