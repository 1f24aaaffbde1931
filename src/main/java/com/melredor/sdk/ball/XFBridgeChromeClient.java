/*
 * Links the page in the activity's WebView to native code through JavaScript prompt dialogs, and
 * routes file-picker requests to the activity. Each prompt message is a JSON object with action,
 * target and args. getCache is answered with a value taken from the activity's extraParams or the
 * SDK cache, and close posts a CloseRunnable to the UI thread. Any other action with target
 * webbridge is called by reflection as a two-string method on a new Webbridge. The file chooser
 * callbacks store the given callback on the activity before XFCenterActivity.launchFileChooser
 * runs.
 */
package com.melredor.sdk.ball;

import android.app.Activity;
import android.net.Uri;
import android.util.Log;
import android.webkit.JsPromptResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.melredor.sdk.MLSDK;
import com.melredor.sdk.log.LogUtil;

import org.json.JSONArray;
import org.json.JSONObject;

final class XFBridgeChromeClient extends WebChromeClient {
    final XFCenterActivity activity;

    XFBridgeChromeClient(XFCenterActivity centerActivity) {
        this.activity = centerActivity;
    }

    @Override
    public final boolean onJsPrompt(WebView webView, String url, String message, String defaultValue, JsPromptResult result) {
        LogUtil.d("onJsPrompt message=" + String.valueOf(message));
        try {
            // Bad JSON, or getCache without args, lands in the catch below, and the page still
            // receives an empty answer.
            JSONObject json = new JSONObject(message);
            json.optInt("voidFlag");
            String action = json.optString("action");
            String target = json.optString("target");
            JSONArray args = json.optJSONArray("args");
            // getCache is matched ignoring case, while close and webbridge must match exactly.
            if (action.equalsIgnoreCase("getCache")) {
                String key = args.getString(0);
                // extraParams takes precedence: a key present there and in the SDK cache yields
                // the extraParams value.
                String value = this.activity.extraParams.containsKey(key) ? (String) this.activity.extraParams.get(key) : MLSDK.getInstance().getCache(key);
                LogUtil.d("key:" + String.valueOf(key));
                LogUtil.d("value:" + String.valueOf(value));
                // The confirmed string becomes the return value of prompt() in the page; returning
                // here avoids a second confirm.
                result.confirm(value);
                return true;
            }
            if (action.equals("close")) {
                this.activity.runOnUiThread(new CloseRunnable(this));
            } else if (target.equals("webbridge")) {
                // optString yields an empty string for missing entries, so a short args array
                // still reaches the method.
                String firstArg = args.optString(0);
                String secondArg = args.optString(1);
                Class<?> bridgeClass = Class.forName("com.melredor.sdk.ball.Webbridge");
                // A fresh Webbridge is built per call, so no state carries over between calls.
                Webbridge webbridge = (Webbridge) bridgeClass.getDeclaredConstructor(Activity.class).newInstance(this.activity.activity);
                // The action names the method, which must take two Strings; any other name throws
                // and is caught below.
                bridgeClass.getDeclaredMethod(action, String.class, String.class).invoke(webbridge, firstArg, secondArg);
            }
        } catch (Exception e) {
            Log.e("MLSDK", "invite Exception :" + e.getMessage());
            e.printStackTrace();
        }
        // Every other path answers the prompt with an empty string, so the page's prompt() call
        // gets a return value.
        result.confirm("");
        return true;
    }

    @Override
    public final void onReceivedTitle(WebView webView, String title) {
        super.onReceivedTitle(webView, title);
    }

    @Override
    public final boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> valueCallback, FileChooserParams fileChooserParams) {
        // Multi-file callback path, kept in uploadMessage; the single-Uri overloads below use
        // filePathCallback instead.
        this.activity.uploadMessage = valueCallback;
        XFCenterActivity.launchFileChooser(this.activity);
        // Returning true tells WebView the app will deliver the result through the stored
        // callback.
        return true;
    }

    /**
     * Matched by signature rather than override, so it carries no annotation; all three overloads
     * ignore the accept type and capture arguments.
     */
    public final void openFileChooser(ValueCallback<Uri> valueCallback) {
        this.activity.filePathCallback = valueCallback;
        XFCenterActivity.launchFileChooser(this.activity);
    }

    public final void openFileChooser(ValueCallback<Uri> valueCallback, String acceptType) {
        this.activity.filePathCallback = valueCallback;
        XFCenterActivity.launchFileChooser(this.activity);
    }

    public final void openFileChooser(ValueCallback<Uri> valueCallback, String acceptType, String capture) {
        this.activity.filePathCallback = valueCallback;
        XFCenterActivity.launchFileChooser(this.activity);
    }
}
