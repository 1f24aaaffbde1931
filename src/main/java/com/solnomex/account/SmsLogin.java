/*
 * Screen for logging in with a phone number and an SMS code. Taps go through onClickListener,
 * which may first require agreement to the service terms. Network calls run on new threads and
 * report back only through SendToHandler, and the handler does all the view work. A 200 reply to a
 * code request starts a 60-second countdown that blocks further requests and relabels the button.
 * The countdown's deadline is saved in vCodeLeftTime on destroy and picked up again by the next
 * onCreate. A successful login stores the refresh token and auto-login flags, calls the MelreDor
 * listener and finishes the activity.
 */
package com.solnomex.account;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solnomex.callback.IServiceCallBack;
import com.solnomex.utils.HttpProxy;
import com.solnomex.utils.MLSdkUtils;
import com.solnomex.utils.ResourceHelper;
import com.melredor.MLBaseActivity;
import com.melredor.NetMessageActivity;
import com.melredor.sdk.MLSDK;
import com.melredor.sdk.utils.MLHttpUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SmsLogin extends MLBaseActivity {
    private TextView edt_sms_username;

    private TextView edt_sms_vcode;

    Button btn_sms_getvcode;

    Button btn_sms_login_sure;
    Button btn_sms_reg_phone;
    Button btn_sms_backto_login;
    Button btn_user_service;
    TextView btn_fw;
    TextView btn_pra;

    SharedPreferences preferences;
    /**
     * Whether the consent gate applies. It is read from showServiceView in initData and defaults
     * to true.
     */
    boolean openService;
    Button service_check;
    /**
     * Starts false in each new instance, and only the consent dialog or the checkbox sets it.
     */
    boolean serviceAgreed = false;
    private LinearLayout serviceLinearLayout;

    /**
     * Seconds left in the countdown. The countdown thread writes it and onDestroy reads it to save
     * the deadline.
     */
    int leftTimes;
    /**
     * True while a countdown runs. It blocks new code requests and stops a second countdown thread
     * from starting.
     */
    boolean bGeting = false;

    @SuppressWarnings("deprecation")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(ResourceHelper.getIdentifier(this, "R.layout.sl_tt_sms_login"));

        preferences = getSharedPreferences("AccountInfo", Context.MODE_PRIVATE);

        initData();
        bindEvent();

        // The saved value is a deadline, not a duration. A deadline 42,300 ms ahead gives leftTime
        // 42300, and the int cast followed by integer division gives 42 seconds. A saved 0 gives a
        // negative value, so no countdown resumes.
        long leftTime = preferences.getLong("vCodeLeftTime", 0) - System.currentTimeMillis();
        if (leftTime > 0)
            setVcodeBtnState((int) leftTime / 1000);

    }

    protected void onDestroy() {
        super.onDestroy();

        // Saves the deadline as now plus the remaining seconds, so 37 seconds left saves now plus
        // 37,000 ms. With no countdown running, 0 is saved and the next onCreate ignores it.
        if (bGeting)
            preferences.edit().putLong("vCodeLeftTime", System.currentTimeMillis() + leftTimes * 1000).commit();
        else
            preferences.edit().putLong("vCodeLeftTime", 0).commit();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Message ids: 1 is a transport failure, 10 a toast text, 13 a login response, 31 a code
     * response, 32 starts a countdown with an Integer, 33 hides loading and 34 is a countdown tick.
     */
    final void SendToHandler(int msgId, String msg) {
        // Worker threads call this instead of touching views, and the handler then runs the
        // matching case.
        Message message = new Message();
        message.what = msgId;
        message.obj = msg;

        if (handler != null) {
            handler.sendMessage(message);
        }
    }

    /**
     * Closes the loading dialog, if one is open.
     */
    final void hideLoading() {
        // Leaves MelreDor.loadingDialog set, whereas case 18 and LoadingDialogCloser also clear
        // the field.
        if (MelreDor.loadingDialog != null && MelreDor.loadingDialog.isShowing()) {
            MelreDor.loadingDialog.dismiss();
        }
    }

    /**
     * A request that failed: hides loading and says so.
     */
    final void requestFailure() {
        hideLoading();
        MLSdkUtils.Toast(this, getString(ResourceHelper.getIdentifier(this, "R.string.ml_tt_login_7")));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed, so the screen can be left only through its buttons. Other keys return
        // false without reaching the base class handler.
        if (keyCode == KeyEvent.KEYCODE_BACK)
            return true;
        return false;
    }

    private void initData() {
        edt_sms_username = (TextView) findViewById(ResourceHelper.getIdentifier(this, "R.id.edt_sms_username"));
        edt_sms_vcode = (TextView) findViewById(ResourceHelper.getIdentifier(this, "R.id.edt_sms_vcode"));

        btn_sms_getvcode = (Button) findViewById(ResourceHelper.getIdentifier(this, "R.id.sms_btn_getVcode"));
        btn_sms_login_sure = (Button) findViewById(ResourceHelper.getIdentifier(this, "R.id.btn_sms_submit"));

        btn_user_service = (Button) findViewById(ResourceHelper.getIdentifier(this, "R.id.btn_user_service"));
        btn_sms_reg_phone = (Button) findViewById(ResourceHelper.getIdentifier(this, "R.id.btn_sms_phong_login"));
        btn_sms_backto_login = (Button) findViewById(ResourceHelper.getIdentifier(this, "R.id.btn_sms_backto_login"));

        try {
            serviceLinearLayout = (LinearLayout) findViewById(ResourceHelper.getIdentifier(this, "R.id.ml_login_layout_service"));
            service_check = (Button) findViewById(ResourceHelper.getIdentifier(this, "R.id.ml_login_btn_sel_service"));
            btn_fw = (TextView) findViewById(ResourceHelper.getIdentifier(this, "R.id.ml_login_btn_sel_service_fw"));
            btn_pra = (TextView) findViewById(ResourceHelper.getIdentifier(this, "R.id.ml_login_btn_sel_service_pra"));

            // With showServiceView never stored, the consent gate is on.
            openService = preferences.getBoolean("showServiceView", true);
            serviceLinearLayout.setVisibility(View.VISIBLE);
            // The first checkbox drawable marks the unchecked state, matching serviceAgreed false,
            // and agreeing switches it to the second drawable.
            service_check.setBackgroundResource(ResourceHelper.getIdentifier(this, "R.drawable.sl_tt_check_1"));
        } catch (Exception e) {

        }

    }

    private void bindEvent() {
        btn_sms_getvcode.setOnClickListener(onClickListener);
        btn_sms_login_sure.setOnClickListener(onClickListener);
        btn_user_service.setOnClickListener(onClickListener);
        btn_sms_reg_phone.setOnClickListener(onClickListener);
        btn_sms_backto_login.setOnClickListener(onClickListener);

        btn_fw.setOnClickListener(onClickListener);
        btn_pra.setOnClickListener(onClickListener);
        service_check.setOnClickListener(onClickListener);
    }

    Handler handler = new MLSdkUtils.MainHandler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    requestFailure();
                    break;

                case 10:
                    hideLoading();
                    MLSdkUtils.Toast(SmsLogin.this, (String) msg.obj);
                    break;

                case 13:
                    hideLoading();
                    smsPhongLoginFinish((String) msg.obj);
                    break;


                case 18:
                    // Dismisses the shared dialog and clears the field, so hideLoading and
                    // LoadingDialogCloser later find null.
                    if (MelreDor.loadingDialog != null) {
                        MelreDor.loadingDialog.dismiss();
                        MelreDor.loadingDialog = null;
                    }
                    break;

                case 19:
                    MelreDor.loadingDialog.show();
                    break;

                case 31:
                    hideLoading();
                    getVcodeFinish((String) msg.obj);
                    break;

                case 32:
                    setVcodeBtnState((int) (msg.obj));
                    break;

                case 33: // hide loading dialog
                    hideLoading();
                    break;

                case 34: // countdown tick
                    // Tick payloads are decimal strings built with Integer.toString.
                    ShowBtnState(Integer.parseInt((String) msg.obj));
                    break;
            }
        }
    };

    final void ShowBtnState(int leftTimes) {
        // The parameter shadows the leftTimes field.
        if (leftTimes > 0) {
            btn_sms_getvcode.setBackgroundResource(ResourceHelper.getIdentifier(this, "R.drawable.sl_btn_get_vercode1"));
            btn_sms_getvcode.setTextColor(Color.WHITE);

            btn_sms_getvcode.setText(String.format(getString(ResourceHelper.getIdentifier(this, "R.string.ml_tt_left_times")), leftTimes));

        } else {
            btn_sms_getvcode.setBackgroundResource(ResourceHelper.getIdentifier(this, "R.drawable.sl_btn_get_vercode"));
            btn_sms_getvcode.setText(getString(ResourceHelper.getIdentifier(this, "R.string.ml_tt_get_vercode")));
            // The countdown thread clears bGeting as well, just before it posts this 0 tick.
            bGeting = false;
        }
    }

    /**
     * Does nothing while a countdown is already running. The loop stops when leftTimes reaches 1,
     * so a timeout of 60 makes 59 one-second sleeps. Each tick posts message 34 with the seconds
     * left, and the last posts 0 to restore the button.
     */
    private void setVcodeBtnState(int timeout) {
        // bGeting is set on the calling thread before the worker starts, so a second call made
        // right after this one returns early.
        if (bGeting) {
            return;
        }
        bGeting = true;

        new Thread() {
            public void run() {
                leftTimes = timeout;
                // For a timeout of 3, the ticks are 3, 2, 2, 1 and then 0. Each pass posts the
                // value before its sleep and again after the decrement, so the middle values
                // appear twice.
                while (leftTimes > 1) {
                    SendToHandler(34, Integer.toString(leftTimes));
                    SystemClock.sleep(1000);
                    leftTimes--;
                    SendToHandler(34, Integer.toString(leftTimes));
                }
                bGeting = false;
                SendToHandler(34, "0");
            }
        }.start();

    }

    final void getVcodeFinish(String json) {
        try {

            JSONObject jsonObject = new JSONObject(json);
            int result = jsonObject.getInt("result");
            if (result == 200) {
                // Only a 200 reply starts the 60-second countdown, but the server's msg is shown
                // in either case through message 10. A reply without result or msg throws a
                // JSONException, which is only printed, so no toast appears.
                setVcodeBtnState(60);
            }

            SendToHandler(10, jsonObject.getString("msg"));

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    final void smsPhongLoginFinish(String json) {
        try {

            JSONObject jsonObject = new JSONObject(json);
            int result = jsonObject.getInt("result");
            if (result == 200) {
                JSONObject j = jsonObject.getJSONObject("data");
                // getJSONObject returns the same stored object each time, so the listener called
                // below also sees loginType.
                j.put("loginType", "phone");
                // The token goes into preferences as refreshToken and into the SDK cache as
                // MLRefreshToken. The cache entry is the one MelreDor.Login checks to choose auto
                // login.
                preferences.edit().putString("refreshToken", j.getString("refreshToken")).commit();
                MLSDK.getInstance().setCache("MLRefreshToken", j.getString("refreshToken"));
                preferences.edit().putBoolean("bAutoLogin", true).commit();
                // MelreDor.Login reads flag2 into its hasLoggedIn field.
                preferences.edit().putBoolean("flag2", true).commit();
                preferences.edit().putString("loginType", "phone").commit();

                if (MelreDor.getLoginCallback() != null)
                    MelreDor.getLoginCallback().onSuccess(jsonObject.getJSONObject("data"));
                finish();
            } else {
                if (MelreDor.getLoginCallback() != null)
                    MelreDor.getLoginCallback().onFailure(result);
                SendToHandler(10, jsonObject.getString("msg"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // get vcode
    protected void getPhoneVcode() {

        // No new code can be requested while a countdown runs.
        if (bGeting)
            return;

        // The phone is read on the UI thread, and the worker thread only captures the string.
        String sms_phone = edt_sms_username.getText().toString().trim();

        if (TextUtils.isEmpty(sms_phone)) {
            SendToHandler(10,
                    getString(ResourceHelper.getIdentifier(this, "R.string.ml_tt_login_12")));

            return;
        }

        new Thread() {
            public void run() {
                Map<String, String> data = new HashMap<String, String>();
                data.put("phone", sms_phone);

                Map headerParams = MLHttpUtils.getHeaderParams();
                // The signature is computed from the body and the headers gathered so far, so any
                // new body field must be added before this line.
                headerParams.put("X-App-Sign", MLHttpUtils.Sign(data, headerParams, MLSDK.getInstance().getAppKey()));
                boolean bOk = HttpProxy.sendPost(HttpProxy.getLoginUrl() + "/SendVcode", data, headerParams);

                if (bOk) {
                    // The raw reply is passed on as a string, and getVcodeFinish parses it on the
                    // handler side.
                    SendToHandler(31, HttpProxy.getResult());
                } else {
                    SendToHandler(1, null);
                }
            }
        }.start();

    }

    // 登入處裡
    protected void smsLogin() {
        final String sms_phone = edt_sms_username.getText().toString().trim();
        final String sms_vcode = edt_sms_vcode.getText().toString().trim();

        // The phone is checked before the code, so when both are empty only the phone message
        // shows.
        if (TextUtils.isEmpty(sms_phone)) {
            SendToHandler(10,
                    getString(ResourceHelper.getIdentifier(this, "R.string.ml_tt_login_14")));

            return;
        }

        if (TextUtils.isEmpty(sms_vcode)) {
            SendToHandler(10,
                    getString(ResourceHelper.getIdentifier(this, "R.string.ml_tt_login_11")));

            return;
        }

        new Thread() {
            public void run() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("channelId", Integer.toString(MLSDK.getInstance().getCurrChannel()));

                params.put("phone", sms_phone);
                params.put("code", sms_vcode);
                // The channel and device id are sent with the phone and code, and all four are
                // covered by the signature.
                params.put("deviceId", MLSDK.getInstance().getDeviceID());


                Map header = MLHttpUtils.getHeaderParams();
                header.put("X-App-Sign", MLHttpUtils.Sign(params, header, MLSDK.getInstance().getAppKey()));
                boolean bOk = HttpProxy.sendPost(HttpProxy.getLoginUrl() + "/PhoneLoginVcode", params, header);

                if (bOk) {
                    // Message 13 hands the reply to smsPhongLoginFinish after the loading dialog
                    // is hidden.
                    SendToHandler(13, HttpProxy.getResult());
                } else {
                    SendToHandler(1, null);
                }
            }
        }.start();
    }

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            if (v.getId() == btn_sms_getvcode.getId()) {
                // While the gate applies, a tap only opens the consent dialog. Agreeing checks the
                // box but does not repeat the request, so the user has to tap again.
                if (openService && !serviceAgreed) {
                    MLSdkUtils.serviceDialog(SmsLogin.this, new IServiceCallBack() {
                        @Override

                        public void onFinish(String data) {
                            // Any result other than "ok" leaves serviceAgreed false.
                            if (data.equals("ok")) {
                                SmsLogin.this.serviceAgreed = true;
                                service_check.setBackgroundResource(ResourceHelper.getIdentifier(SmsLogin.this, "R.drawable.sl_tt_check_2"));
                            }
                        }
                    });
                    return;
                } else {
                    getPhoneVcode();
                }
            }

            if (v.getId() == btn_sms_login_sure.getId()) {
                if (openService && !serviceAgreed) {
                    MLSdkUtils.serviceDialog(SmsLogin.this, new IServiceCallBack() {
                        @Override

                        public void onFinish(String data) {
                            if (data.equals("ok")) {
                                SmsLogin.this.serviceAgreed = true;
                                service_check.setBackgroundResource(ResourceHelper.getIdentifier(SmsLogin.this, "R.drawable.sl_tt_check_2"));
                            }
                        }
                    });
                    return;
                } else {
                    // Login taps also pass MLSdkUtils.isFastClick, a guard separate from
                    // MelreDor.isFastClick.
                    if (MLSdkUtils.isFastClick()) {
                        return;
                    }
                    smsLogin();
                }
            }

            if (v.getId() == btn_user_service.getId()) {
                Intent intent = new Intent(SmsLogin.this, ServiceGame.class);
                // SINGLE_TOP reuses an instance already on top instead of creating another, and
                // this screen stays open underneath.
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                overridePendingTransition(0, 0);
            }

            if (v.getId() == btn_sms_reg_phone.getId()) {
                Intent intent = new Intent(SmsLogin.this, AccountRegist.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                // Unlike the terms page, switching to registration finishes this screen.
                finish();
                overridePendingTransition(0, 0);
            }

            if (v.getId() == btn_sms_backto_login.getId()) {
                // Clearing bAutoLogin stops the next MelreDor.Login from sending an auto-login
                // request, even with a cached token.
                preferences.edit().putBoolean("bAutoLogin", false).commit();
                Intent intent = new Intent(SmsLogin.this, Login.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                finish();
                overridePendingTransition(0, 0);
                return;
            }

            if (v.getId() == btn_fw.getId()) {
                Intent intent = new Intent(SmsLogin.this, NetMessageActivity.class);
                // Both links open NetMessageActivity with url and title extras, and the titles
                // read service agreement and privacy policy.
                String postUrl = MLSDK.getInstance().getMainURL() + "/v3/uc/agreement?channelId=" + MLSDK.getInstance().getCurrChannel() + "&bar=0";
                intent.putExtra("url", postUrl);
                intent.putExtra("title", "服务协议");
                startActivity(intent);
                overridePendingTransition(0, 0);
                return;
            }

            if (v.getId() == btn_pra.getId()) {
                Intent intent = new Intent(SmsLogin.this, NetMessageActivity.class);
                String postUrl = MLSDK.getInstance().getMainURL() + "/v3/uc/privacy?channelId=" + MLSDK.getInstance().getCurrChannel() + "&bar=0";
                intent.putExtra("url", postUrl);
                intent.putExtra("title", "隐私政策");
                startActivity(intent);
                overridePendingTransition(0, 0);
                return;
            }
            if (v.getId() == service_check.getId()) {
                try {
                    if (serviceAgreed) {
                        service_check.setBackgroundResource(ResourceHelper.getIdentifier(SmsLogin.this, "R.drawable.sl_tt_check_1"));
                        serviceAgreed = false;
                        // The choice is also stored as flag3, but each new instance still starts
                        // with serviceAgreed false.
                        preferences.edit().putBoolean("flag3", false).commit();
                    } else {
                        service_check.setBackgroundResource(ResourceHelper.getIdentifier(SmsLogin.this, "R.drawable.sl_tt_check_2"));
                        serviceAgreed = true;
                        preferences.edit().putBoolean("flag3", true).commit();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };
}
