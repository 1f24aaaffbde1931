package com.solnomex.account;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.melredor.MLBaseActivity;
import com.solnomex.utils.HttpProxy;
import com.solnomex.utils.ResourceHelper;

/**
 * The customer-service screen.
 */
public class ML_ServiceActivity extends MLBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceHelper.getIdentifier(this, "R.layout.ml_service_activity"));

        WebView webView = (WebView) findViewById(ResourceHelper.getIdentifier(this, "R.id.ml_service_webview"));
        Button close = (Button) findViewById(ResourceHelper.getIdentifier(this, "R.id.ml_service_close"));
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(HttpProxy.getCustomerV3SvcUrl());
    }
}
