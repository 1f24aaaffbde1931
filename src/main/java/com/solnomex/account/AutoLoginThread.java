/*
 * Runs the background half of auto login, started by MelreDor.AutoLoginStarter. It waits two
 * seconds and then has the main thread close the loading dialog. Only when MelreDor.autoLogin is
 * set does it post the SDK's cached refresh token to the AutoLogin endpoint. A 200 result goes to
 * the MelreDor listener and sets bAutoLogin. Any other result, a failed request or an unparsable
 * reply opens the Login screen. MelreDor.Login must have run first, because the preferences and
 * the listener used here are its static fields.
 */
package com.solnomex.account;

import android.os.SystemClock;

import com.solnomex.utils.HttpProxy;
import com.melredor.sdk.MLSDK;
import com.melredor.sdk.utils.MLHttpUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class AutoLoginThread extends Thread {
    final MelreDor.AutoLoginStarter owner;

    AutoLoginThread(MelreDor.AutoLoginStarter owner) {
        this.owner = owner;
    }

    public void run() {
        // The pause keeps the loading dialog up for at least two seconds, and the dialog is closed
        // before the request is sent, not after it.
        SystemClock.sleep(2000L);
        MLSDK.getInstance().runOnMainThread(new MelreDor.LoadingDialogCloser(this));
        if (MelreDor.autoLogin) {
            MelreDor.isAutoLogining = true;
            Map params = new HashMap();
            params.put("channelId", Integer.toString(MLSDK.getInstance().getCurrChannel()));
            params.put("refreshToken", MLSDK.getInstance().getCache("MLRefreshToken"));
            Map header = MLHttpUtils.getHeaderParams();
            // The signature covers the body and the headers gathered so far, so every parameter
            // must already be in params at this point.
            header.put("X-App-Sign", MLHttpUtils.Sign(params, header, MLSDK.getInstance().getAppKey()));
            boolean bOk = HttpProxy.sendPost(HttpProxy.getLoginUrl() + "/AutoLogin", params, header);
            if (bOk) {
                try {
                    JSONObject jsonObject = new JSONObject(HttpProxy.getResult());
                    int result = jsonObject.getInt("result");
                    if (result == 200) {
                        // onSuccess is called on this worker thread, not on the main thread, and
                        // loginType is stored only when a listener exists.
                        if (MelreDor.getLoginCallback() != null) {
                            jsonObject.getJSONObject("data").put("loginType", "phone");
                            MelreDor.getLoginCallback().onSuccess(jsonObject.getJSONObject("data"));
                            MelreDor.preferences.edit().putString("loginType", "phone").commit();
                        }
                        JSONObject json = jsonObject.getJSONObject("data");
                        // The refresh token returned by the server replaces the stored one after
                        // every successful auto login; without one, the token just sent is kept.
                        MelreDor.preferences.edit().putString("MLRefreshToken", json.optString("refreshToken", (String) params.get("refreshToken"))).commit();
                        MelreDor.preferences.edit().putBoolean("bAutoLogin", true).commit();
                        return;
                    } else {

                        // A non-200 result reopens the login screen without calling the listener's
                        // onFailure.
                        MelreDor.startActivity(owner.activity);
                        return;
                    }
                } catch (JSONException e) {
                }
            }
            // This is reached on a transport failure or on a JSONException, such as a reply that
            // lacks result or data.
            MelreDor.startActivity(owner.activity);
            return;
        }
    }
}
