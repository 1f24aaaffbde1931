/*
 * Runs the account screen where a user types a name, password and verification code to either
 * register a new account or bind to a user account, depending on registerType. Button clicks
 * validate input and start worker threads that sign the request, post it through HttpProxy and
 * report back through SendToHandler. The Handler then shows toasts and the loading dialog, updates
 * the countdown and parses results on the main thread. When the showServiceView preference is on,
 * the register and code buttons are gated on the service-agreement checkbox. The resend countdown
 * survives recreation through a deadline stored as vCodeLeftTime in the AccountInfo preferences.
 */
package com.solnomex.account;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solnomex.callback.IServiceCallBack;
import com.solnomex.utils.CustomDialog;
import com.solnomex.utils.HttpProxy;
import com.solnomex.utils.LoadingDialog;
import com.solnomex.utils.MLSdkUtils;
import com.solnomex.utils.ResourceHelper;
import com.melredor.MLBaseActivity;
import com.melredor.NetMessageActivity;
import com.melredor.sdk.MLSDK;
import com.melredor.sdk.utils.MLHttpUtils;
import com.melredor.sdk.utils.RSAUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class AccountRegist extends MLBaseActivity {
    /**
     * Only the value 1 posts to /BindUser; any other value, including the default 0, posts to
     * /Register, and only 2 makes registerFinish pass the typed name and password to Login.
     */
    int registerType; /* 用户注册类型, 1 表示游客绑定成用户, 2 表示注册用户*/

    private EditText 	edt_account_name;
    private EditText 	edt_account_pw;
    private EditText 	edt_account_vcode;
    Button 		mAccountRegistBtn;
    Button 		mGetVcodeBtn;
    Button 		mBackBtn;
    /** 跳转到手机登陆界面 */
    Button btn_to_smsLogin;
    /** 服务协议 */
    TextView btn_fw;
    /** 隐私政策 */
    TextView btn_pra;
    LinearLayout layoutRes;
    private LinearLayout serviceLinearLayout;
    Button service_check;
    /**
     * Starts false and becomes true through the checkbox or an "ok" from the service dialog; while
     * openService is true and this is false, the register and code clicks open the dialog instead
     * of acting.
     */
    boolean serviceAgreed = false;
    /**
     * Read from showServiceView in InitCtrls, defaulting to true when the key is absent.
     */
    boolean openService;
    Button btn_user_service;

    /**
     * Opened in onCreate before InitCtrls, which already reads showServiceView from it, so that
     * order must be kept.
     */
    SharedPreferences preferences;
    Dialog loadingDialog;

    /** 重新获取验证码刷新时间 */
    boolean 	bGeting;
    /**
     * Seconds still left on the resend countdown, written by the countdown thread and read by
     * onDestroy; bGeting stays true from the start of a countdown until ShowBtnState receives 0.
     */
    int 		leftTimes;
    /**
     * Created while the activity is constructed on the main thread, so handleMessage runs there;
     * worker threads touch the UI only by sending what-codes here through SendToHandler.
     */
    Handler handler = new Handler()
    {

        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {

                // Any loading dialog already showing is dismissed before the new one is created,
                // so at most one stays on screen; msg.obj is its text.
                case 11:
                    if (loadingDialog != null)
                        loadingDialog.dismiss();
                    loadingDialog = LoadingDialog.createLoadingDialog(AccountRegist.this, (String) msg.obj, null, null);
                    loadingDialog.show();
                    break;
                case 12:
                    if (loadingDialog != null)
                        loadingDialog.dismiss();
                    break;
                // The toast is centered horizontally near the top, 200 pixels down.
                case 10:
                    try
                    {
                        Toast toast = Toast.makeText(AccountRegist.this, (String) msg.obj,
                                Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.TOP | Gravity.CENTER, 0, 200);
                        toast.show();
                    } catch (Exception e)
                    {
                        e.printStackTrace();
                    }

                    break;
                case 16:
                    getVcodeFinish((String) msg.obj);

                    break;
                case 21:
                    registerFinish((String) msg.obj);

                    break;
                // The countdown thread sends the remaining seconds as a decimal string, so it is
                // parsed back to an int here.
                case 14:
                    ShowBtnState(Integer.parseInt((String) msg.obj));
                    break;

                default:
                    break;
            }
        }
    };

    private View.OnClickListener onClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            // Clicks are dispatched by comparing the clicked view's id with each control's id, so
            // every control must be found by InitCtrls before a click arrives.
            if (view.getId() == btn_user_service.getId()){
                Intent intent = new Intent();
                intent.setClass(AccountRegist.this,ServiceGame.class);
                startActivity(intent);
                overridePendingTransition(0, 0);
            }else if (view.getId() == btn_to_smsLogin.getId()){
                Intent intent = new Intent();
                intent.setClass(AccountRegist.this,SmsLogin.class);
                /*
                 * Intent.FLAG_ACTIVITY_SINGLE_TOP :如果栈的顶部已经有所要启动的活动，							那么就复用
				 */
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                finish();
                overridePendingTransition(0, 0);
            }else if (view.getId() == mAccountRegistBtn.getId()) {
                // On "ok" the dialog only marks agreement and checks the box; the registration
                // itself does not continue, and the user must press the button again.
                if (openService && !serviceAgreed) {
                    MLSdkUtils.serviceDialog(AccountRegist.this, new IServiceCallBack() {
                        @Override
                        public void onFinish(String result) {
                            if (result.equals("ok")) {
                                serviceAgreed = true;
                                service_check.setBackgroundResource(ResourceHelper.getIdentifier(AccountRegist.this,
                                        "R.drawable.sl_tt_check_2"));
                            }
                        }
                    });
                }else {
                    // isFastClick drops repeated taps so that a double tap does not start two
                    // registration threads.
                    if (MLSdkUtils.isFastClick()) {
                        return;
                    }
                    accountRegister();
                }
            } else if (view.getId() == mGetVcodeBtn.getId()) {
                if (openService && !serviceAgreed) {
                    MLSdkUtils.serviceDialog(AccountRegist.this, new IServiceCallBack() {
                        @Override
                        public void onFinish(String result) {
                            if (result.equals("ok")) {
                                serviceAgreed = true;
                                service_check.setBackgroundResource(ResourceHelper.getIdentifier(AccountRegist.this,
                                        "R.drawable.sl_tt_check_2"));
                            }
                        }
                    });
                }else {
                    getVcode();
                }
            } else if (view.getId() == mBackBtn.getId()) {
                // 修改自动登陆
                preferences.edit().putBoolean("bAutoLogin", false).commit();

                // bAutoLogin is committed as false before Login starts.
                Intent intent = new Intent(AccountRegist.this,Login.class);
                /*
                * Intent.FLAG_ACTIVITY_SINGLE_TOP :如果栈的顶部已经有所要启动的活动，							那么就复用
				*/
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                finish();
                overridePendingTransition(0, 0);

            } else if (view.getId() == btn_fw.getId()) {
                // 服务条款
                Intent intent = new Intent(AccountRegist.this,NetMessageActivity.class);
                // The agreement page URL is the SDK main URL plus the current channel id, with
                // bar=0; the privacy branch below builds the same URL with the privacy path.
                intent.putExtra("url",MLSDK.getInstance().getMainURL()+"/v3/uc/agreement?channelId="+MLSDK.getInstance().getCurrChannel()+"&bar=0");
                intent.putExtra("title","服务协议");
                startActivity(intent);
                overridePendingTransition(0, 0);
            } else if (view.getId() == btn_pra.getId()) {
                // 隐私政策
                Intent intent = new Intent(AccountRegist.this,NetMessageActivity.class);
                intent.putExtra("url",MLSDK.getInstance().getMainURL()+"/v3/uc/privacy?channelId="+MLSDK.getInstance().getCurrChannel()+"&bar=0");
                intent.putExtra("title","隐私政策");
                startActivity(intent);
                overridePendingTransition(0, 0);
            }else if (view.getId() == service_check.getId()) {
                // The checkbox toggles both the drawable and serviceAgreed, and commits the new
                // state under flag3.
                try {
                    if (serviceAgreed) {
                        service_check.setBackgroundResource(ResourceHelper.getIdentifier(AccountRegist.this,
                                "R.drawable.sl_tt_check_1"));
                        serviceAgreed = false;
                        preferences.edit().putBoolean("flag3", false).commit();
                    } else {
                        service_check.setBackgroundResource(ResourceHelper.getIdentifier(AccountRegist.this,
                                "R.drawable.sl_tt_check_2"));
                        serviceAgreed = true;
                        preferences.edit().putBoolean("flag3", true).commit();
                    }

                } catch (final Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    private void BindEvent() {
        btn_user_service.setOnClickListener(onClickListener);
        btn_to_smsLogin.setOnClickListener(onClickListener);
        mAccountRegistBtn.setOnClickListener(onClickListener);
        mGetVcodeBtn.setOnClickListener(onClickListener);
        mBackBtn.setOnClickListener(onClickListener);
        btn_fw.setOnClickListener(onClickListener);
        btn_pra.setOnClickListener(onClickListener);
        service_check.setOnClickListener(onClickListener);
    }

    private void InitCtrls() {
        // Views are looked up by resource name through ResourceHelper instead of through generated
        // R constants.
        layoutRes = (LinearLayout)this.findViewById(ResourceHelper.getIdentifier(this,"R.id.layout_account_reg"));

        btn_user_service = (Button) this.findViewById(ResourceHelper.getIdentifier(this,"R.id.btn_user_service"));
        btn_to_smsLogin = (Button) this.findViewById(ResourceHelper.getIdentifier(this,"R.id.btn_to_smsLogin"));

        mAccountRegistBtn = (Button) this.findViewById(ResourceHelper.getIdentifier(this,"R.id.btn_account_reg"));
        mGetVcodeBtn = (Button) this.findViewById(ResourceHelper.getIdentifier(this,"R.id.btn_getVcode"));

        edt_account_name = (EditText) this.findViewById(ResourceHelper.getIdentifier(this,"R.id.edt_account_name"));
        edt_account_pw = (EditText) this.findViewById(ResourceHelper.getIdentifier(this,"R.id.edt_account_pw"));
        edt_account_vcode = (EditText) this.findViewById(ResourceHelper.getIdentifier(this,"R.id.edt_account_vcode"));

        mBackBtn = (Button) this.findViewById(ResourceHelper.getIdentifier(this,"R.id.btn_regbackto_login"));
        // If any lookup here throws, the exception is swallowed and openService keeps its default
        // false, so register and code requests are then not gated.
        try {

            serviceLinearLayout = (LinearLayout) this.findViewById(ResourceHelper.getIdentifier(this,"R.id.ml_login_layout_service"));
            service_check = (Button) this.findViewById(ResourceHelper.getIdentifier(this,"R.id.ml_login_btn_sel_service"));
            btn_fw = (TextView) this.findViewById(ResourceHelper.getIdentifier(this,"R.id.ml_login_btn_sel_service_fw"));
            btn_pra = (TextView) this.findViewById(ResourceHelper.getIdentifier(this,"R.id.ml_login_btn_sel_service_pra"));

            // A missing preference counts as true, so the agreement row is shown unless it has
            // been turned off explicitly.
            openService = preferences.getBoolean("showServiceView",true);
            if (!openService) {
                serviceLinearLayout.setVisibility(View.GONE);
            }else {
                serviceLinearLayout.setVisibility(View.VISIBLE);
                // The box always starts unchecked, matching serviceAgreed's initial false.
                service_check.setBackgroundResource(ResourceHelper.getIdentifier(this,"R.drawable.sl_tt_check_1"));
            }

        }catch (Exception e){

        }
    }

    /**
     * Safe to call from worker threads because it only builds a Message and queues it; messages
     * sent from one thread are handled in the order they were sent.
     */
    final void SendToHandler(int what, String obj) {
        Message msg = new Message();
        msg.what = what;
        msg.obj  = obj;

        if (handler != null)
            handler.sendMessage(msg);
    }

    /**
     * A positive value shows the highlighted button with the formatted seconds, for example 45.
     * Zero restores the normal drawable and text and clears bGeting, which lets getVcode and
     * setVcodeBtnState run again.
     */
    final void ShowBtnState(int left) {
        if (left > 0) {
            mGetVcodeBtn.setBackgroundResource(ResourceHelper.getIdentifier(this,"R.drawable.sl_btn_get_vercode1"));
            mGetVcodeBtn.setTextColor(Color.WHITE);
            mGetVcodeBtn.setText(String.format(getString(ResourceHelper.getIdentifier(this,"R.string.ml_tt_left_times")), left));
        }
        else {
            mGetVcodeBtn.setBackgroundResource(ResourceHelper.getIdentifier(this,"R.drawable.sl_btn_get_vercode"));
            mGetVcodeBtn.setText(getString(ResourceHelper.getIdentifier(this,"R.string.ml_tt_get_vercode")));
            bGeting = false;
        }
    }
    /**
     * Fields are checked in order name, password, code after trimming, so text made only of spaces
     * counts as empty; the first empty field shows its toast and nothing is sent.
     */
    final void accountRegister() {
        String userName = edt_account_name.getText().toString().trim();
        String userPSW = edt_account_pw.getText().toString().trim();
        String vcode = edt_account_vcode.getText().toString().trim();

        if(userName == null || "".equals(userName)){
            SendToHandler(10,
                    getString(ResourceHelper.getIdentifier(this,"R.string.ml_tt_login_2")));
            return;
        }
        if(userPSW == null || "".equals(userPSW)){
            SendToHandler(10,
                    getString(ResourceHelper.getIdentifier(this,"R.string.ml_tt_login_3")));
            return;
        }
        if(vcode == null || "".equals(vcode)){
            SendToHandler(10,
                    getString(ResourceHelper.getIdentifier(this,"R.string.ml_tt_login_11")));
            return;
        }

        // The network call runs off the main thread; the trimmed strings are effectively final
        // locals, so the thread captures their values as they were at click time.
        new Thread() {
            @Override
            public void run() {

                Map<String, String> params = new HashMap<String, String>();
                params.put("userName", userName);
                // The password is never sent as typed: it is RSA-encrypted with the SDK public
                // key, using UTF-8.
                params.put("password", RSAUtils.encrypt(userPSW,MLSDK.getInstance().getPublicKey(),"utf-8"));
                params.put("vcode", vcode);
                params.put("channelId", Integer.toString(MLSDK.getInstance().getCurrChannel()));

                Map<String, String> headParams = MLHttpUtils.getHeaderParams();
                // The signature covers the body params, the header params and the app key, and is
                // computed before X-App-Sign is added, so the signature input never contains
                // itself.
                String sign = MLHttpUtils.Sign(params,headParams,MLSDK.getInstance().getAppKey());
                headParams.put("X-App-Sign", sign);

                // Each branch sends the same sequence: 11 shows the loading text, then 21 with the
                // server reply or 10 with a failure toast, then 12 dismisses the dialog after the
                // result has been handled.
                if (registerType == 1) {
                    SendToHandler(11,
                            getString(ResourceHelper.getIdentifier(AccountRegist.this,"R.string.ml_tt_login_9")));
                    if (HttpProxy.sendPost(HttpProxy
                                    .getLoginUrl() + "/BindUser",
                            params,headParams))
                        SendToHandler(21,
                                HttpProxy.getResult());
                    else
                        SendToHandler(10,
                                getString(ResourceHelper.getIdentifier(AccountRegist.this,"R.string.ml_btn_t_cancel")));
                    SendToHandler(12, null);
                }else {
                    SendToHandler(11,
                            getString(ResourceHelper.getIdentifier(AccountRegist.this,"R.string.ml_tt_login_9")));
                    if (HttpProxy.sendPost(HttpProxy
                                    .getLoginUrl() + "/Register",
                            params,headParams))
                        SendToHandler(21,
                                HttpProxy.getResult());
                    else
                        SendToHandler(10,
                                getString(ResourceHelper.getIdentifier(AccountRegist.this,"R.string.ml_btn_t_cancel")));
                    SendToHandler(12, null);
                }
            }
        }.start();
    }

    /**
     * While a countdown runs, bGeting makes repeated taps return at once.
     */
    final void getVcode() {
        if (bGeting)
            return;

        final String userName = edt_account_name.getText().toString().trim();
        if(userName == null || "".equals(userName)){
            SendToHandler(10,
                    getString(ResourceHelper.getIdentifier(this,"R.string.ml_tt_login_12")));
            return;
        }
        new Thread() {
            @Override
            public void run() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("sendTo", userName);
                // sysType is always BindUser, whichever registerType is active.
                params.put("sysType", "BindUser");
                params.put("channelId", Integer.toString(MLSDK.getInstance().getCurrChannel()));

                Map<String, String> headParams = MLHttpUtils.getHeaderParams();
                String sign = MLHttpUtils.Sign(params,headParams,MLSDK.getInstance().getAppKey());
                headParams.put("X-App-Sign", sign);

                SendToHandler(11,
                        getString(ResourceHelper.getIdentifier(AccountRegist.this,"R.string.ml_tt_login_13")));
                if (HttpProxy.sendPost(HttpProxy
                        .getLoginUrl() + "/SendVerifyCode",
                        params,headParams))
                {
                    SendToHandler(16, HttpProxy.getResult());

                }
                else
                    SendToHandler(10,
                            getString(ResourceHelper.getIdentifier(AccountRegist.this,"R.string.ml_btn_t_cancel")));
                SendToHandler(12, null);
            }
        }.start();
    }

    /**
     * A reply with result 200 starts a 60-second countdown. The server's msg is shown for every
     * code, while malformed JSON is only logged, and message 12 still closes the loading dialog.
     */
    final void getVcodeFinish(String result) {
        try {
            JSONObject ret = new JSONObject(result);
            int code = ret.getInt("result");

            if (code == 200)
                setVcodeBtnState(60);
            SendToHandler(10,
                    ret.getString("msg"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * On 200 this opens Login with the raw reply as regSucc and then shows the dialog, so this
     * activity finishes only when a dialog button is pressed. With registerType 1 the name and
     * password extras are empty strings, and other codes show the server's msg.
     */
    final void registerFinish(String result) {
        try {
            String name = "";
            String password = "";
            JSONObject json = new JSONObject(result);
            int code = json.getInt("result");

            if (code == 200) {
                if (registerType == 2) {
                    name = edt_account_name.getText().toString().trim();
                    password = edt_account_pw.getText().toString().trim();
                }

                Intent intent = new Intent(this,Login.class);
                intent.putExtra("regSucc", result);
                intent.putExtra("username",name);
                intent.putExtra("password",password);
                startActivity(intent);

                saveCurrentImage();
            }
            else
                SendToHandler(10,
                        json.getString("msg"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * 对话框提示用户保存当前图片
     */
    private void saveCurrentImage() {
        // Both buttons dismiss the dialog and finish this activity; the second one also shows a
        // toast first.
        CustomDialog.Builder builder= new CustomDialog.Builder(this);
        builder.setPositiveButton(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finish();
            }
        },  new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Toast.makeText(AccountRegist.this, "  可通过名称和密码登录  ", Toast.LENGTH_LONG)
                        .show();
                dialog.dismiss();
                finish();
            }
        });
        builder.create().show();
    }

    /**
     * Only the first caller starts a countdown, because bGeting is set before the thread starts.
     * For times = 60 the thread sends 59 at once, then one value per second, and sends 0 about 59
     * seconds later, which resets the button and clears bGeting.
     */
    private void setVcodeBtnState(final int times) {
        if (bGeting)
            return;
        bGeting = true;

        new Thread() {
            @Override
            public void run() {
                leftTimes = times;

                // The thread is not tied to the activity lifecycle; it keeps writing leftTimes,
                // which onDestroy reads to save the deadline.
                while(leftTimes > 0) {
                    leftTimes--;
                    SendToHandler(14, Integer.toString(leftTimes));
                    SystemClock.sleep(1000);
                }
            }
        }.start();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try{
            this.setContentView(ResourceHelper.getIdentifier(this,"R.layout.sl_tt_reg_account"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        preferences = AccountRegist.this.getSharedPreferences("AccountInfo",
                Context.MODE_PRIVATE);

        InitCtrls();

        BindEvent();

        // The stored value is an absolute deadline in milliseconds. For example, a deadline 45,500
        // ms ahead gives 45500 / 1000 = 45, so the countdown resumes at 45; a stored 0 or a past
        // deadline gives a value of zero or less, and no countdown starts.
        long leftTime = preferences.getLong("vCodeLeftTime", 0) - System.currentTimeMillis();
        if (leftTime > 0) {
            setVcodeBtnState((int)leftTime / 1000);
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // While counting, the deadline is saved as now plus leftTimes seconds, so 30 seconds left
        // becomes now + 30,000 ms; otherwise 0 is saved so that the next onCreate starts no
        // countdown.
        if (bGeting)
            preferences.edit().putLong("vCodeLeftTime",
                    System.currentTimeMillis() + leftTimes * 1000).commit();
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

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The hardware back key is consumed and does nothing, so leaving this screen goes through
        // the on-screen buttons; other keys return false without calling super.
        if (keyCode == KeyEvent.KEYCODE_BACK)
            return true;
        else
            return false;
    }
}
