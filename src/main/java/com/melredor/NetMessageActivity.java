/*
 * Looks up its layout and views by resource name through ResourceHelper at runtime rather than
 * through R constants, fills the title from the extras and loads the page inside its own WebView.
 */
package com.melredor;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import com.solnomex.utils.ResourceHelper;

/**
 * Shows the page of the "url" extra under the "title" extra, with a close button.
 */
public class NetMessageActivity extends MLBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceHelper.getIdentifier(this, "R.layout.ml_net_message"));

        TextView title = (TextView) findViewById(ResourceHelper.getIdentifier(this, "R.id.ml_net_title"));
        Button close = (Button) findViewById(ResourceHelper.getIdentifier(this, "R.id.ml_net_close"));
        WebView webView = (WebView) findViewById(ResourceHelper.getIdentifier(this, "R.id.ml_net_webview"));

        title.setText(getIntent().getStringExtra("title"));
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // another app.
        webView.setWebViewClient(new WebViewClient());
        String url = getIntent().getStringExtra("url");
        // With no url extra the WebView stays blank.
        if (url != null) {
            webView.loadUrl(url);
        }
    }
}
