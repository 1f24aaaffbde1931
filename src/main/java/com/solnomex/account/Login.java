/*
 * Runs the account-and-password login screen. onCreate binds views looked up by resource name,
 * loads saved credentials and wires buttons that start a network login or hand off to
 * registration, password recovery, SMS login, WeChat authorization or web pages. A login click
 * must pass the agreement check and the non-empty field checks before doLogin posts the request on
 * a worker thread. Results return through the handler's message codes to the UI thread, where
 * LoginFinish parses the JSON, notifies the MelreDor login callback, stores AES-encrypted
 * credentials and closes the screen. A RECEIVER_ACTION_FINISH_LOGIN broadcast also closes it.
 */
package com.solnomex.account;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solnomex.callback.IServiceCallBack;
import com.solnomex.utils.AESEncode;
import com.solnomex.utils.HttpProxy;
import com.solnomex.utils.LoadingDialog;
import com.solnomex.utils.MLSdkUtils;
import com.solnomex.utils.ResourceHelper;
import com.melredor.MLBaseActivity;
import com.melredor.NetMessageActivity;
import com.melredor.sdk.MLSDK;
import com.melredor.sdk.utils.MLHttpUtils;
import com.melredor.sdk.utils.RSAUtils;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class Login extends MLBaseActivity {

    private static final String TAG = "MLSDK_LOGIN";
    private TextView btn_fw;
    private TextView btn_pra;

    private LinearLayout serviceLinearLayout;
    Button service_check;
    Activity act;
    /**
     * Forced to true in initLocalData, so a login click always requires agreement first.
     */
    boolean openService;
    /**
     * Starts false each time the activity is created; the check button toggles it, and an "ok"
     * from the agreement dialog sets it.
     */
    boolean serviceAgreed = false;


    private boolean bAutoLogin; // 是否自动登录
    String Login_name;
    String Login_password;
    EditText edt_username;
		EditText edt_psw;
    private Button btn_select1;
    private Button btn_select2;
    private Button btn_login;
    private TextView btn_toregist;
    private Button btn_forgetmm;
    private Button btn_log_user_service;
    private Button btn_sms_login;
    private Button btn_wx_login;
    private IWXAPI api;
    /**
     * Static, set from the SDK params in initLoginView; the WeChat button is shown only when it is
     * non-empty.
     */
    static String APP_ID;
    /**
     * Created only at the end of onCreate, so onDestroy checks it for null before unregistering.
     */
    private FinishLoginActivityReceiver mReceiver;
    SharedPreferences preferences;

    public static final String RECEIVER_ACTION_FINISH_LOGIN = "receiver_action_finish_login";

    static {
        // Runs once, when the class is first loaded; a missing native library fails class loading
        // with UnsatisfiedLinkError.
        System.loadLibrary("MLFunc");
    }

    /**
     * Handles a server reply such as {"result":200,"data":{...}}. On 200 it adds loginType "phone"
     * to data before the callback sees it, stores credentials and finishes. On
     * {"result":401,"msg":"x"} it reports onFailure(401) and toasts "x". Unparsable JSON, or a 200
     * without data, lands in the catch with onFailure(-1). It touches views, so it must run on the
     * UI thread: via handler code 13, or directly from fromRegdata or onActivityResult.
     */
    final void LoginFinish(String strJson) {
        try {
            JSONObject obj = new JSONObject(strJson);
            int result = obj.getInt("result");
            if (result == 200) {
              obj.getJSONObject("data").put("loginType","phone");
                if (MelreDor.getLoginCallback() != null){
                  MelreDor.getLoginCallback().onSuccess(obj.getJSONObject("data"));
               }
              JSONObject json = obj.getJSONObject("data");
              MLSDK.getInstance().setCache("MLRefreshToken", json.optString("refreshToken"));
              // Reads the text fields, not doLogin's arguments. The registration paths fill these
              // fields just before calling here, so their values are the ones saved.
              String sUser = edt_username.getText().toString().trim();
              String sPass = edt_psw.getText().toString().trim();
                // aes returns "" on failure, so a failed encryption stores an empty value.
                preferences.edit().putString("username", aes(sUser)).commit();
                preferences.edit().putString("password", aes(sPass)).commit();
                // 通过Preferences存储，登陆成功后下次自动登陆
                preferences.edit().putString("loginType","phone").commit();
                // initLocalData reads this same key on the next launch.
                preferences.edit().putBoolean("bAutoLogin", true).commit();
                preferences.edit().putBoolean("flag2", true).commit(); // 此值表明已经可以 已经登录了
                finish();
            } else {
              if (MelreDor.getLoginCallback() != null) MelreDor.getLoginCallback().onFailure(result);
                SendToHandler(10, obj.getString("msg"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            if (MelreDor.getLoginCallback() != null) MelreDor.getLoginCallback().onFailure(-1);
            SendToHandler(10, getString(ResourceHelper.getIdentifier(Login.this, "R.string.ml_tt_login_7")));
        }
    }

    /**
     * The handler is created while the activity is constructed on the main thread, so messages
     * sent from the worker thread in doLogin are handled on the UI thread. A null obj is valid
     * only for code 12.
     */
    final void SendToHandler(int msg_type, String msg) {
        Message m = new Message();
        m.what = msg_type;
        m.obj = msg;
        if (handler != null)
            handler.sendMessage(m);
    }

    // 10: 提示, 11: 显示加载框, 12: 关闭加载框, 13: 登录结果
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Case 10 calls msg.obj.toString(), so its sender must supply non-null text.
            switch (msg.what) {
                case 10:
                    Toast.makeText(Login.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    break;
                case 12:
                    if (loadingDialog != null && loadingDialog.isShowing()){
                        loadingDialog.dismiss();
                    }
                    break;
                // Dismisses any earlier dialog first, so repeated 11 messages leave only one
                // dialog showing.
                case 11:
                    if (loadingDialog != null){
                        loadingDialog.dismiss();
                    }

                    // Showing a dialog on a finishing activity would fail because its window is
                    // going away.
                    if (act != null && !act.isFinishing()) {
                        loadingDialog = LoadingDialog.createLoadingDialog(act, getString(ResourceHelper.getIdentifier(Login.this, "R.string.ml_tt_login_1")), null, null);
                        loadingDialog.show();
                    }
                    break;
                // Parsing runs here, not on the worker thread, because LoginFinish changes views
                // and calls finish.
                case 13:
                    LoginFinish(msg.obj.toString());
                    break;
                default:
                    break;
            }
        }
    };

    Dialog loadingDialog;

    /**
     * Creates a fresh AESEncode per call and returns "" on any exception instead of throwing.
     */
    private String aes(String data) {
        try {
            AESEncode aes = new AESEncode();
            return aes.encrypt(data);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Mirror of aes; a stored value that cannot be decrypted yields "".
     */
    private String dec(String data) {

        try {
            AESEncode aes = new AESEncode();
            return aes.decrypt(data);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Builds the form on a new thread: channel id, user name, and the password RSA-encrypted with
     * the SDK public key. Messages are sent in order 11 (loading), then 13 with the reply or 10
     * with a generic error, then 12 (dismiss). The queue keeps that order, so the result is
     * handled before the dialog is closed.
     */
    final void doLogin(final String name, final String password) {
        Thread t = new Thread() {
            @Override
            public void run() {
                String strJson = "";
                Map<String, String> params = new HashMap<String, String>();
                params.put("channelId", Integer.toString(MLSDK.getInstance().getCurrChannel()));
                params.put("userName", name);
                String encrypted = RSAUtils.encrypt(password, MLSDK.getInstance().getPublicKey(), "utf-8");
                params.put("password",encrypted);
                Map header = MLHttpUtils.getHeaderParams();
                // The signature covers params and the existing headers, so it is computed before
                // X-App-Sign is added and does not include itself.
                String sign = MLHttpUtils.Sign(params, header, MLSDK.getInstance().getAppKey());
                header.put("X-App-Sign", sign);
                int msgid;
                SendToHandler(11, getString(ResourceHelper.getIdentifier(Login.this, "R.string.ml_tt_login_1")));
                // sendPost reports only success or failure; the body must be fetched from
                // HttpProxy afterwards.
                if (HttpProxy.sendPost(HttpProxy.getLoginUrl()+"/Login", params, header)) {
                    strJson = HttpProxy.getResult();
                    msgid = 13;
                } else {
                    msgid = 10;
                    strJson = getString(ResourceHelper.getIdentifier(Login.this, "R.string.ml_tt_login_7"));
                }
                SendToHandler(msgid, strJson);
                SendToHandler(12, null);
            }
        };
        t.start();

    }

    /**
     * Handles an Intent from registration whose "regSucc" extra holds the server JSON. The fields
     * are filled before LoginFinish so it stores the new credentials. It needs initLoginView and
     * initLocalData to have run, because it uses the edit fields and preferences.
     */
    private void fromRegdata(Bundle savedInstanceState) {
        Intent in = getIntent();

        if (in.getStringExtra("regSucc") != null) {
            String strData = in.getStringExtra("regSucc");
          String sUser = in.getStringExtra("username");
          String sPass = in.getStringExtra("password");
            edt_username.setText(sUser);
          edt_psw.setText(sPass);
            LoginFinish(strData);
            SendToHandler(10, getString(ResourceHelper.getIdentifier(Login.this, "R.string.ml_tt_login_4")));
        }
    }

    /**
     * Must run before any LoginFinish, because it assigns preferences. Only the decrypted name is
     * shown; the decrypted password stays in Login_password until a login click overwrites it.
     */
    private void initLocalData() {
        preferences = getSharedPreferences("AccountInfo", Activity.MODE_PRIVATE);

        // 根据Preferences存储内容，知否自动登录
        bAutoLogin = preferences.getBoolean("bAutoLogin", false);

      Login_name = dec(preferences.getString("username", "").trim());

      Login_password = dec(preferences.getString("password", "").trim());
        edt_username.setText(Login_name);

        openService = true;

        // The agreement row is always shown and drawn with the check_1 drawable, which the toggle
        // below treats as not agreed.
        serviceLinearLayout.setVisibility(View.VISIBLE);
        service_check.setBackgroundResource(ResourceHelper.getIdentifier(Login.this,"R.drawable.sl_tt_check_1"));

    }

    /**
     * Every view ID is resolved at runtime from its resource name through ResourceHelper, not from
     * a generated R class.
     */
    private void initLoginView() {

        edt_username = (EditText) findViewById(ResourceHelper.getIdentifier(Login.this, "R.id.edt_general_name"));
        edt_psw = (EditText) findViewById(ResourceHelper.getIdentifier(Login.this, "R.id.edt_psw"));
        btn_select1 = (Button) findViewById(ResourceHelper.getIdentifier(Login.this, "R.id.btn_select1"));
        btn_select2 = (Button) findViewById(ResourceHelper.getIdentifier(Login.this, "R.id.btn_select2"));
        btn_select1.setBackgroundResource(ResourceHelper.getIdentifier(Login.this,"R.drawable.ml_tt_check_2"));
        btn_select2.setBackgroundResource(ResourceHelper.getIdentifier(Login.this,"R.drawable.ml_tt_check_2"));
        btn_login = (Button) findViewById(ResourceHelper.getIdentifier(Login.this, "R.id.btn_login"));
        btn_toregist = (TextView) findViewById(ResourceHelper.getIdentifier(Login.this, "R.id.btn_toregist"));
        btn_forgetmm = (Button) findViewById(ResourceHelper.getIdentifier(Login.this, "R.id.btn_forgetmm"));
        btn_log_user_service = (Button) findViewById(ResourceHelper.getIdentifier(Login.this, "R.id.btn_log_user_service"));
        btn_sms_login = (Button) findViewById(ResourceHelper.getIdentifier(Login.this, "R.id.btn_phong_login"));
        btn_wx_login = (Button) findViewById(ResourceHelper.getIdentifier(Login.this, "R.id.btn_wx_login"));
        APP_ID = MLSDK.getInstance().getSDKParams().getString("weixin_AppId");

        // The WeChat API is created and registered only when an app id is configured; otherwise
        // the button is hidden and api stays null.
        if (APP_ID != null && APP_ID.length() > 0) {
            btn_wx_login.setVisibility(View.VISIBLE);
            api = WXAPIFactory.createWXAPI(Login.this, APP_ID, true);
            api.registerApp(APP_ID);
            Log.d(TAG, "微信初始化");
        } else {
            btn_wx_login.setVisibility(View.GONE);
        }
        try {
            serviceLinearLayout = (LinearLayout) findViewById(ResourceHelper.getIdentifier(Login.this, "R.id.ml_login_layout_service"));
            service_check = (Button) findViewById(ResourceHelper.getIdentifier(Login.this, "R.id.ml_login_btn_sel_service"));
            btn_fw = (TextView) findViewById(ResourceHelper.getIdentifier(Login.this, "R.id.ml_login_btn_sel_service_fw"));
            btn_pra = (TextView) findViewById(ResourceHelper.getIdentifier(Login.this, "R.id.ml_login_btn_sel_service_pra"));
        }catch (Exception e){

        }

    }

    /**
     * Must be called after mReceiver is assigned, which is why onCreate calls it last.
     */
    private void registerFinishReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(RECEIVER_ACTION_FINISH_LOGIN);
        registerReceiver(mReceiver, filter);
    }


    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(newBase);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Result code 15 carries the same three extras as the Intent handled in fromRegdata and is
        // processed the same way.
        if (resultCode == 15) {

            Bundle data = intent.getExtras();

            String strData=data.getString("regSucc");
            String sUser = data.getString("username");
            String sPass = data.getString("password");
            edt_username.setText(sUser);
            edt_psw.setText(sPass);
            LoginFinish(strData);
            SendToHandler(10, getString(ResourceHelper.getIdentifier(Login.this, "R.string.ml_tt_login_4")));
        }
    }

    /**
     * Order matters: views first, then stored data, then the registration hand-off, and the click
     * listeners after those. Layout and view failures are only printed, so later lookups can still
     * run.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            setContentView(ResourceHelper.getIdentifier(this, "R.layout.sl_tt_login"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        act = this;
        try {
            initLoginView();
        } catch (Exception e) {
            e.printStackTrace();
        }
        initLocalData();
        fromRegdata(savedInstanceState);
        btn_login.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Without agreement, the click only opens the agreement dialog. An "ok" marks
                // agreement and checks the box, but the user must click again to log in.
                if(openService && !serviceAgreed){
                    MLSdkUtils.serviceDialog(Login.this, new IServiceCallBack() {
                        @Override
                        public void onFinish(String data) {
                            if(data.equals("ok")){
                                serviceAgreed = true;
                                service_check.setBackgroundResource(ResourceHelper.getIdentifier(Login.this, "R.drawable.sl_tt_check_2"));
                            }
                        }
                    });
                    return;
                }

                Login_name = edt_username.getText().toString().trim();
                Login_password = edt_psw.getText().toString().trim();
                // Both values are trimmed, so all-space input counts as empty. The name is checked
                // first, and each empty field gets its own toast.
                if (Login_name != null && !"".equals(Login_name)) {
                    if (Login_password != null && !"".equals(Login_password)) {

                        // Repeated quick clicks are dropped so only one login thread starts.
                        if (MLSdkUtils.isFastClick()) {
                            return;
                        }
                        doLogin(Login_name, Login_password);

                    } else {
                        SendToHandler(10, getString(ResourceHelper.getIdentifier(Login.this, "R.string.ml_tt_login_3")));
                    }
                } else {
                    SendToHandler(10, getString(ResourceHelper.getIdentifier(Login.this, "R.string.ml_tt_login_2")));
                }

            }
        });
        // Opens registration and closes this screen; passing 0, 0 removes the transition
        // animation.
        btn_toregist.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Intent intent = new Intent(Login.this, AccountRegist.class);

                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                finish();
                overridePendingTransition(0, 0);
            }
        });
        btn_forgetmm.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Intent intent = new Intent(Login.this, FindPassword.class);

                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                finish();
                overridePendingTransition(0, 0);
            }
        });
        // Starts two activities; the customer-service web page, started second, appears above the
        // service activity.
        btn_log_user_service.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
              Intent intent = new Intent(Login.this, ML_ServiceActivity.class);
              intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
              startActivity(intent);

              Intent cust_service = new Intent(Login.this, NetMessageActivity.class);
              cust_service.putExtra("url", HttpProxy.getCustomerV3SvcUrl());

              cust_service.putExtra("title", "联系客服");
              startActivity(cust_service);
              overridePendingTransition(0, 0);


            }
        });
        btn_sms_login.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Intent intent = new Intent(Login.this, SmsLogin.class);

                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                finish();
                overridePendingTransition(0, 0);
            }
        });

        btn_wx_login.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Only null is checked here, but the button is visible only when APP_ID is
                // non-empty.
                if (APP_ID != null) {

                    toWXLogin();

                } else {
                    Toast.makeText(Login.this, "请检查微信appid是否正确", Toast.LENGTH_LONG).show();
                }
            }
        });

        // Toggles agreement, redraws the box and saves the choice under "flag3"; any failure is
        // only printed.
        service_check.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                try {
                    if (serviceAgreed) {
                        service_check.setBackgroundResource(ResourceHelper.getIdentifier(Login.this, "R.drawable.sl_tt_check_1"));
                        serviceAgreed = false;
                        preferences.edit().putBoolean("flag3", false).commit();
                    } else {
                        service_check.setBackgroundResource(ResourceHelper.getIdentifier(Login.this, "R.drawable.sl_tt_check_2"));
                        serviceAgreed = true;
                        preferences.edit().putBoolean("flag3", true).commit();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });

        btn_fw.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Opens the service agreement page under the SDK main URL for the current channel,
                // with bar=0.
                Intent serviceX = new Intent(Login.this, NetMessageActivity.class);
                serviceX.putExtra("url", MLSDK.getInstance().getMainURL() + "/v3/uc/agreement?channelId=" + MLSDK.getInstance().getCurrChannel() + "&bar=0");
                serviceX.putExtra("title", "服务协议");
                startActivity(serviceX);
                overridePendingTransition(0, 0);

            }
        });
        btn_pra.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Same as the agreement link, but for the privacy policy page.
                Intent serviceX = new Intent(Login.this, NetMessageActivity.class);
                serviceX.putExtra("url", MLSDK.getInstance().getMainURL() + "/v3/uc/privacy?channelId=" + MLSDK.getInstance().getCurrChannel() + "&bar=0");
                serviceX.putExtra("title", "隐私政策");
                startActivity(serviceX);
                overridePendingTransition(0, 0);
            }
        });

        // Created last, after all listeners, then registered for the finish action.
        mReceiver = new FinishLoginActivityReceiver();
        registerFinishReceiver();

    }

    /**
     * Any broadcast with the finish action closes the screen, whatever its extras.
     */
    private class FinishLoginActivityReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        Log.d("onDestroy", "onDestroy ......");

        // Unregistering matches the registration in onCreate; the loading dialog is dismissed so
        // it does not outlive the window.
        if (mReceiver != null) {
            unregisterReceiver(mReceiver);
        }

        if (loadingDialog != null){
            if(loadingDialog.isShowing()) loadingDialog.dismiss();
        }

        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consuming the back key stops the default finish, so the screen closes only through the
        // paths above. Other keys behave as usual.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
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
     * 微信登录
     */
    public void toWXLogin(){
        // Requires api to have been created in initLoginView.
        Log.d(TAG, "微信授权 toWXLogin");
        // Uses the SDK's own click debounce, not MLSdkUtils.
        if (MLSDK.getInstance().isFastClick()) return;

        // Without WeChat installed, this toasts and opens the WeChat download page in a browser,
        // and the screen stays open.
        if(!api.isWXAppInstalled()){
            Toast.makeText(this,"未安裝微信,請安裝后重試",Toast.LENGTH_SHORT).show();
            Uri uri = Uri.parse("http://weixin.qq.com/cgi-bin/readtemplate?uin=&stype=&promote=&fr=www.baidu.com&lang=zh_CN&ADTAG=&check=false&t=weixin_download_method&sys=android&loc=weixin,android,web,0");
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        }else{
            Log.d(TAG, "微信授权");
            // The scope asks for user info and the state is echoed back. The WeChat SDK delivers
            // the response to the app's callback activity, not to this class, so this screen
            // finishes right after sending.
            SendAuth.Req req = new SendAuth.Req();
            req.scope = "snsapi_userinfo";
            req.state = "wechat_sdk";
            api.sendReq(req);
            this.finish();
        }
    }
}
