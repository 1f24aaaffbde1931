/*
 * Shows the service agreement in a WebView with JavaScript on. The page URL is built from the SDK
 * main URL and the current channel, or is a fixed page when MLPropertiesUtils.getIsSLMoGuang is
 * true. NetWebViewClient loads each link inside the view, also hands http links to an outside app,
 * and calls the page's genToken function after every load. When no app can open a link, the page's
 * webViewErr function receives the URL as a quoted JavaScript string.
 */
package com.solnomex.account;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.solnomex.utils.MLSdkUtils;
import com.solnomex.utils.ResourceHelper;
import com.melredor.MLBaseActivity;
import com.melredor.sdk.MLSDK;
import com.melredor.sdk.utils.MLPropertiesUtils;

import org.json.JSONObject;

public class ServiceGame extends MLBaseActivity {

    private WebView webView;
    private Button service_cancel;

    class NetWebViewClient extends WebViewClient {

        public NetWebViewClient() {
        }

        /**
         * The link is loaded here and true is returned, so the view does not load it a second time
         * on its own.
         */
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            if (url.startsWith("http") || url.startsWith("https"))
                openExternally(url);
            return true;
        }

        public void onPageFinished(WebView view, String url) {
            webView.loadUrl("javascript:genToken()");
        }
    }

    final void openExternally(String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            startActivity(intent);
        } catch (Exception e) {
            // Reached when starting the outside activity throws, for example when no app handles
            // the intent.
            webView.loadUrl("javascript:webViewErr(" + toJsStringLiteral(url) + ")");
        }
    }

    private static String toJsStringLiteral(String value) {
        return JSONObject.quote(value == null ? "" : value).replace("%", "\\u0025");
    }

    @SuppressLint({"SetJavaScriptEnabled"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        setContentView(ResourceHelper.getIdentifier(this, "R.layout.ml_service_game"));
        super.onCreate(savedInstanceState);
        webView = (WebView) findViewById(ResourceHelper.getIdentifier(this, "R.id.service_webview"));
        service_cancel = (Button) findViewById(ResourceHelper.getIdentifier(this, "R.id.ml_btn_service_cancel"));
        // Required for the genToken and webViewErr calls made into the page.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new NetWebViewClient());
        webView.setWebChromeClient(new WebChromeClient());
        service_cancel.setOnClickListener(new MLSdkUtils.NoFastClickListener() {
            public void onSingleClick(View view) {
                finish();
            }
        });
        String url = MLSDK.getInstance().getMainURL() + "/v3/uc/agreement?channelId=" + MLSDK.getInstance().getCurrChannel() + "&bar=0";
        if (MLPropertiesUtils.getIsSLMoGuang()) {
            url = "https://cdn.example/uc/agreement.html";
        }
        Log.d("jdoe", "url:" + url);
        if (url != null && !url.equals("")) {
            webView.loadUrl(url);
        }
    }
}
