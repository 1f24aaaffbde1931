/*
 * Static bridge from game code to the SDK wrapper the activity supplies. init stores the activity
 * and asks it for an XGSDKInterface; every later call forwards its string payload or request to
 * that wrapper. Until init runs, or if the activity returns no wrapper, the void calls do nothing
 * and both capability checks return false, so callers can query support before showing account or
 * exit UI.
 */
package com.game.xg.lib;

import android.util.Log;

import com.game.xg.lib.core.XGAppActivityBase;
import com.game.xg.lib.core.XGSDKInterface;

public class XGSDKHelper {

    /**
     * Null until init, and left null when getXGSDKWrapper returns null; every forwarding method
     * checks it.
     */
    private  static XGSDKInterface xgsdkWrapper;
    private  static XGAppActivityBase s_activity;
    /**
     * Calling again replaces both the activity and the wrapper.
     */
    public static void init(XGAppActivityBase activity) {
        Log.d(XGLogger.Tag, "XGSDKHelper init");
        s_activity = activity;
        xgsdkWrapper = activity.getXGSDKWrapper();
    }

    public  static boolean isSupportAccountCenter(){
        if(xgsdkWrapper != null){
            return xgsdkWrapper.isSupportAccountCenter();
        }
        // No wrapper means no account center, not an error.
        return false;
    }

    public  static boolean isSupportExitDialog(){
        if(xgsdkWrapper != null){
            return xgsdkWrapper.isSupportExitDialog();
        }
        return false;
    }

    //SDK初始化
    public static void sdkInit(String data) {
        if(xgsdkWrapper!=null){
            xgsdkWrapper.sdkInit(data);
        }
    }

    //SDK登陆
    public static void sdkLogin(String data) {
        if(xgsdkWrapper!=null){
            xgsdkWrapper.sdkLogin(data);
        }
    }

    //SDK 登出
    public static void sdkLogout(String data) {
        if(xgsdkWrapper!=null){
            xgsdkWrapper.sdkLogout(data);
        }
    }

    //SDK 支付
    public static void sdkPay(String data) {
        if(xgsdkWrapper!=null){
            xgsdkWrapper.sdkPay(data);
        }
    }

    //提交上报信息
    public static void sdkSubmitInfo(String data) {
        if(xgsdkWrapper!=null){
            xgsdkWrapper.sdkSubmitInfo(data);
        }
    }

    //显示客服界面
    public static void showServiceDialog() {
        if(xgsdkWrapper!=null){
            xgsdkWrapper.showServiceDialog();
        }
    }

    //显示账户中心
    public static void showAccountCenter() {
        if(xgsdkWrapper!=null){
            xgsdkWrapper.showAccountCenter();
        }
    }

    // 显示退出界面
    public static void showExitGameDialog() {
        if(xgsdkWrapper!=null){
            xgsdkWrapper.showExitGameDialog();
        }
    }

    //提交过滤信息
    public static void SdkSubmitFilterInfo(String data) {
        if(xgsdkWrapper!=null){
            xgsdkWrapper.SdkSubmitFilterInfo(data);
        }
    }
}
