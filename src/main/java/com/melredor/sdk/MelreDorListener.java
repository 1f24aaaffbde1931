/*
 * Callbacks the channel SDK makes to the game. For a login, UMLUser sends onResult with code 4 or
 * 5 and also sends onAuthResult. For an account switch it calls the no-argument onSwitchAccount
 * first and onSwitchAccount(map) once the new login succeeds.
 */
package com.melredor.sdk;

import android.graphics.Bitmap;

import com.melredor.sdk.verify.MelreDorToken;

import java.util.Map;

/**
 * What the channel SDK reports to the game.
 */
public interface MelreDorListener {
    void onInitResult(MLInitResult initResult);

    void onResult(int code, String msg);

    void onLoginResult(Map map);

    Bitmap onBitmap();

    void onScreenCapturer(IScreenCapturerCallBack iScreenCapturerCallBack);

    void onPayResult(MLPayResult payResult);

    void onAuthResult(MelreDorToken tokenResult);

    void onCustomData(String s);

    void onSwitchAccount(Map map);

    void onSwitchAccount();

    void onLogout();
}
