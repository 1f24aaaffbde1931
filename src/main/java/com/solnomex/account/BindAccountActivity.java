package com.solnomex.account;

import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.melredor.MLBaseActivity;
import com.solnomex.utils.LoadingDialog;
import com.solnomex.utils.MLSdkUtils;
import com.solnomex.utils.ResourceHelper;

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
    Dialog loadingDialog;

    boolean bGeting;
    int leftTimes;

    // 10 shows a toast, 11 shows loading, 12 hides loading, 14 is a countdown tick, 16 is the code
    // reply and 21 is the bind reply.
    Handler handler = new MLSdkUtils.HFGMHandler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 10:
                    MLSdkUtils.Toast(BindAccountActivity.this, (String) msg.obj);
                    break;
                case 11:
                    if (loadingDialog != null)
                        loadingDialog.dismiss();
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
        Message msg = new Message();
        msg.what = what;
        msg.obj = obj;
        if (handler != null)
            handler.sendMessage(msg);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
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
        if (bGeting)
            return;
        String userName = edt_bind_name.getText().toString().trim();
        if ("".equals(userName)) {
            SendToHandler(10, getString(ResourceHelper.getIdentifier(this, "R.string.ml_tt_login_12")));
            return;
        }
        bGeting = true;
        new BindAccountActivity$3(this, 60).start();
        new BindAccountActivity$5(this, userName).start();
    }

    final void bind() {
        String userName = edt_bind_name.getText().toString().trim();
        String password = edt_bind_pw.getText().toString().trim();
        String vcode = edt_bind_vcode.getText().toString().trim();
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
        new BindAccountActivity$4(this, userName, password, vcode).start();
    }

    final void ShowBtnState(int left) {
        if (left > 0) {
            btn_bind_getVcode.setBackgroundResource(ResourceHelper.getIdentifier(this, "R.drawable.sl_btn_get_vercode1"));
            btn_bind_getVcode.setTextColor(Color.rgb(255, 255, 255));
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
            JSONObject ret = new JSONObject(result);
            // A refused request ends the countdown on its next tick, as a failed one does.
            if (ret.getInt("result") != 200)
                leftTimes = 1;
            SendToHandler(10, ret.getString("msg"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    final void bindFinish(String result) {
        try {
            JSONObject json = new JSONObject(result);
            SendToHandler(10, json.getString("msg"));
            if (json.getInt("result") == 200)
                finish();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
