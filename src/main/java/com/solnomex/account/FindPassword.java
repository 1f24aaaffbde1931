package com.solnomex.account;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.melredor.MLBaseActivity;
import com.melredor.sdk.MLSDK;
import com.solnomex.utils.ResourceHelper;

/**
 * The server's find-password page, with a way back to Login.
 */
public class FindPassword extends MLBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceHelper.getIdentifier(this, "R.layout.ml_find_password"));

        WebView webView = (WebView) findViewById(ResourceHelper.getIdentifier(this, "R.id.ml_findpwd_webview"));
        Button back = (Button) findViewById(ResourceHelper.getIdentifier(this, "R.id.ml_findpwd_back"));
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backToLogin();
            }
        });
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(MLSDK.getInstance().getMainURL() + "/v3/uc/findpwd?channelId=" + MLSDK.getInstance().getCurrChannel());
    }

    private void backToLogin() {
        Intent intent = new Intent(FindPassword.this, Login.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
        overridePendingTransition(0, 0);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            backToLogin();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
