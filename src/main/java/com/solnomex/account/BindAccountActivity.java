/*
 * Account-binding screen: the user enters a name, password and verification code, asks the server
 * to send a code for that name, then submits. SendVcodeThread, BindUserThread and the one-second
 * CountdownThread do no view work themselves. They post numbered messages through SendToHandler,
 * and handleMessage applies them to the button, toasts and loading dialog. bGeting and leftTimes
 * are shared between these threads and the UI. bGeting blocks a second code request until the
 * countdown reaches zero, and setting leftTimes to 1 ends the countdown early.
 */
package com.solnomex.account;

import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.melredor.MLBaseActivity;
import com.melredor.sdk.MLSDK;
import com.melredor.sdk.utils.MLHttpUtils;
import com.melredor.sdk.utils.RSAUtils;
import com.solnomex.utils.HttpProxy;
import com.solnomex.utils.LoadingDialog;
import com.solnomex.utils.MLSdkUtils;
import com.solnomex.utils.ResourceHelper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Binds the current account to a name and password, confirmed by a verification code.
 */
public class BindAccountActivity extends MLBaseActivity {
    EditText edt_bind_name;
    EditText edt_bind_pw;
    EditText edt_bind_vcode;
    Button btn_bind_getVcode;
    Button btn_bind_submit;
    Button btn_bind_back;
    /**
     * The loading dialog currently on screen; code 11 replaces it and code 12 dismisses it.
     */
    Dialog loadingDialog;

    /**
     * True from a code request until the countdown posts 0. While it is true, getVcode does
     * nothing. Both the UI thread and CountdownThread write it.
     */
    boolean bGeting;
    /**
     * Seconds left in the countdown. CountdownThread decrements it, while getVcodeFinish and
     * SendVcodeThread may set it to 1 to finish early.
     */
    int leftTimes;

    // 10 shows a toast, 11 shows loading, 12 hides loading, 14 is a countdown tick, 16 is the code
    // reply and 21 is the bind reply.
    Handler handler = new MLSdkUtils.MainHandler() {
        // Every message carries a string in obj, or null for code 12.
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 10:
                    MLSdkUtils.Toast(BindAccountActivity.this, (String) msg.obj);
                    break;
                case 11:
                    // Dismissing any earlier dialog first means overlapping requests leave only
                    // one loading dialog on screen.
                    if (loadingDialog != null)
                        loadingDialog.dismiss();
                    // No new dialog is shown once the activity is finishing, though the earlier
                    // one is still dismissed.
                    if (!isFinishing()) {
                        loadingDialog = LoadingDialog.createLoadingDialog(BindAccountActivity.this, (String) msg.obj, null, null);
                        loadingDialog.show();
                    }
                    break;
                case 12:
                    if (loadingDialog != null)
                        loadingDialog.dismiss();
                    break;
                case 14:
                    // The tick carries the remaining count as text and it is parsed back here.
                    // "59" shows 59 seconds; only "0" resets the button.
                    ShowBtnState(Integer.parseInt((String) msg.obj));
                    break;
                case 16:
                    getVcodeFinish((String) msg.obj);
                    break;
                case 21:
                    bindFinish((String) msg.obj);
                    break;
                default:
                    break;
            }
        }
    };

    final void SendToHandler(int what, String obj) {
        // Creates a new Message for each call, with the string payload in obj.
        Message msg = new Message();
        msg.what = what;
        msg.obj = obj;
        if (handler != null)
            handler.sendMessage(msg);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout and views are found by resource name strings, so these names must match
        // resources in the app package.
        setContentView(ResourceHelper.getIdentifier(this, "R.layout.ml_bind_account"));

        edt_bind_name = (EditText) findViewById(ResourceHelper.getIdentifier(this, "R.id.edt_bind_name"));
        edt_bind_pw = (EditText) findViewById(ResourceHelper.getIdentifier(this, "R.id.edt_bind_pw"));
        edt_bind_vcode = (EditText) findViewById(ResourceHelper.getIdentifier(this, "R.id.edt_bind_vcode"));
        btn_bind_getVcode = (Button) findViewById(ResourceHelper.getIdentifier(this, "R.id.btn_bind_getVcode"));
        btn_bind_submit = (Button) findViewById(ResourceHelper.getIdentifier(this, "R.id.btn_bind_submit"));
        btn_bind_back = (Button) findViewById(ResourceHelper.getIdentifier(this, "R.id.btn_bind_back"));

        btn_bind_getVcode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getVcode();
            }
        });
        btn_bind_submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bind();
            }
        });
        btn_bind_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    final void getVcode() {
        // Ignores taps while a countdown runs, which allows one code request per countdown.
        if (bGeting)
            return;
        String userName = edt_bind_name.getText().toString().trim();
        // The name is trimmed, so a name of only spaces counts as empty.
        if ("".equals(userName)) {
            SendToHandler(10, getString(ResourceHelper.getIdentifier(this, "R.string.ml_tt_login_12")));
            return;
        }
        // Setting the flag here on the UI thread, before the threads start, blocks a fast second
        // tap at once; CountdownThread sets it again.
        bGeting = true;
        // The countdown starts together with the request and runs while the request is in flight.
        // A failed or refused request cuts it short.
        new CountdownThread(this, 60).start();
        new SendVcodeThread(this, userName).start();
    }

    final void bind() {
        String userName = edt_bind_name.getText().toString().trim();
        String password = edt_bind_pw.getText().toString().trim();
        String vcode = edt_bind_vcode.getText().toString().trim();
        // Fields are checked in order: name, then password, then code. The first empty one shows
        // its toast and nothing is sent.
        if ("".equals(userName)) {
            SendToHandler(10, getString(ResourceHelper.getIdentifier(this, "R.string.ml_tt_login_2")));
            return;
        }
        if ("".equals(password)) {
            SendToHandler(10, getString(ResourceHelper.getIdentifier(this, "R.string.ml_tt_login_3")));
            return;
        }
        if ("".equals(vcode)) {
            SendToHandler(10, getString(ResourceHelper.getIdentifier(this, "R.string.ml_tt_login_11")));
            return;
        }
        new BindUserThread(this, userName, password, vcode).start();
    }

    final void ShowBtnState(int left) {
        // Above zero, the button shows the active style and the seconds left formatted into
        // ml_tt_left_times. At zero it restores the idle style and text and clears bGeting, so
        // getVcode works again.
        if (left > 0) {
            btn_bind_getVcode.setBackgroundResource(ResourceHelper.getIdentifier(this, "R.drawable.sl_btn_get_vercode1"));
            btn_bind_getVcode.setTextColor(Color.WHITE);
            btn_bind_getVcode.setText(String.format(getString(ResourceHelper.getIdentifier(this, "R.string.ml_tt_left_times")), left));
        } else {
            btn_bind_getVcode.setBackgroundResource(ResourceHelper.getIdentifier(this, "R.drawable.sl_btn_get_vercode"));
            btn_bind_getVcode.setTextColor(Color.BLACK);
            btn_bind_getVcode.setText(getString(ResourceHelper.getIdentifier(this, "R.string.ml_tt_get_vercode")));
            bGeting = false;
        }
    }

    final void getVcodeFinish(String result) {
        try {
            // The reply is JSON with an int result and a msg text; 200 means the request was
            // accepted.
            JSONObject ret = new JSONObject(result);
            // A refused request ends the countdown on its next tick, as a failed one does.
            if (ret.getInt("result") != 200)
                leftTimes = 1;
            SendToHandler(10, ret.getString("msg"));
        } catch (JSONException e) {
            // If the reply cannot be parsed or lacks result, only a stack trace is printed: no
            // toast is shown and the countdown keeps running.
            e.printStackTrace();
        }
    }

    final void bindFinish(String result) {
        try {
            JSONObject json = new JSONObject(result);
            // The server message is toasted for every parsed reply, but only result 200 closes the
            // screen.
            SendToHandler(10, json.getString("msg"));
            if (json.getInt("result") == 200)
                finish();
        } catch (JSONException e) {
            // An unparseable reply leaves the screen open with no toast.
            e.printStackTrace();
        }
    }

    /**
     * Countdown thread for BindAccountActivity, using the same tick order as setVcodeBtnState:
     * decrement, post 14, then sleep one second. So 60 posts 59 down to 0.
     */
    static class CountdownThread extends Thread {
        final BindAccountActivity activity;
        final int times;

        CountdownThread(final BindAccountActivity activity, final int times) {
            this.activity = activity;
            this.times = times;
        }

        public void run() {
            // leftTimes starts at times. With 60, the first tick posts 59 at once and the last
            // posts 0 about 59 seconds later.
            activity.leftTimes = times;
            activity.bGeting = true;
            // leftTimes is read fresh on each pass. If another thread sets it to 1, the next pass
            // decrements it to 0, posts 0 and the loop ends.
            while (activity.leftTimes > 0) {
                activity.leftTimes--;
                activity.SendToHandler(14, Integer.toString(activity.leftTimes));
                SystemClock.sleep(1000);
            }
        }
    }

    /**
     * Bind request for BindAccountActivity, run off the main thread, with results posted back through
     * SendToHandler.
     */
    static class BindUserThread extends Thread {
        final BindAccountActivity activity;
        final String password;
        final String username;
        final String vcode;

        BindUserThread(BindAccountActivity activity, String username, String password, String vcode) {
            this.activity = activity;
            this.username = username;
            this.password = password;
            this.vcode = vcode;
        }

        /**
         * The password is RSA-encrypted before signing. X-App-Sign is computed over the finished
         * params and headers, so nothing may be added after it.
         */
        public void run() {
            // All values are strings, and channelId is the channel number in decimal.
            Map map = new HashMap<String, String>();
            map.put("channelId", Integer.toString(MLSDK.getInstance().getCurrChannel()));
            map.put("userName", username);
            // If encryption fails, RSAUtils returns an empty string, and that empty string is what
            // gets signed and sent.
            map.put("password", RSAUtils.encrypt(password, MLSDK.getInstance().getPublicKey(), "utf-8"));
            map.put("vcode", vcode);
            Map header = MLHttpUtils.getHeaderParams();
            // The params are joined in key order: channelId, password, userName, vcode. Then comes
            // X-App-Timestamp, then key=appKey.
            String sign = MLHttpUtils.Sign(map, header, MLSDK.getInstance().getAppKey());
            // X-App-Sign is added after signing, so it is not part of the signed string.
            header.put("X-App-Sign", sign);
            // The loading dialog is requested before the blocking POST starts.
            activity.SendToHandler(11,
                    activity.getString(ResourceHelper.getIdentifier(activity, "R.string.ml_tt_login_9")));
            // On success, the reply text goes to bindFinish through code 21; otherwise a toast
            // shows the ml_btn_t_cancel string.
            if (HttpProxy.sendPost(HttpProxy.getLoginUrl() + "/BindUser", map, header))
                activity.SendToHandler(21, HttpProxy.getResult());
            else
                activity.SendToHandler(10, activity.getString(
                        ResourceHelper.getIdentifier(activity, "R.string.ml_btn_t_cancel")));
            // This is posted on both outcomes, after any reply message, so the loading dialog always
            // closes.
            activity.SendToHandler(12, null);
        }
    }

    /**
     * Asks the server to send a verification code to the entered name, signed the same way as the
     * bind request, with results posted back through SendToHandler.
     */
    static class SendVcodeThread extends Thread {
        final BindAccountActivity activity;
        final String username;

        SendVcodeThread(BindAccountActivity activity, String username) {
            this.activity = activity;
            this.username = username;
        }

        public void run() {
            Map map = new HashMap<String, String>();
            map.put("channelId", Integer.toString(MLSDK.getInstance().getCurrChannel()));
            // sendTo carries the entered user name as the code's destination.
            map.put("sendTo", username);
            // sysType is always BindUser here.
            map.put("sysType", "BindUser");
            Map header = MLHttpUtils.getHeaderParams();
            String sign = MLHttpUtils.Sign(map, header, MLSDK.getInstance().getAppKey());
            header.put("X-App-Sign", sign);
            activity.SendToHandler(11,
                    activity.getString(ResourceHelper.getIdentifier(activity, "R.string.ml_tt_login_13")));
            // A reply goes to getVcodeFinish through code 16, which still ends the countdown if
            // the result is not 200.
            if (HttpProxy.sendPost(HttpProxy.getLoginUrl() + "/SendVerifyCode", map, header))
                activity.SendToHandler(16, HttpProxy.getResult());
            else {
                activity.SendToHandler(10, activity.getString(
                        ResourceHelper.getIdentifier(activity, "R.string.ml_btn_t_cancel")));
                // On failure leftTimes becomes 1, so a running countdown posts 0 on its next tick and
                // the button returns to idle.
                activity.leftTimes = 1;
            }
            // Posted after either outcome, so the loading dialog closes after the reply or failure
            // message.
            activity.SendToHandler(12, null);
        }
    }
}
