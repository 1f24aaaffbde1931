/*
 * Handles link navigation in a WebView: web links load inside it, and other links go to an outside
 * activity.
 */
package com.melredor.sdk.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.melredor.sdk.log.LogUtil;

/**
 * Keeps http(s) pages in the WebView and hands other schemes (tel:, weixin:, ...) to the system.
 */
public class MLWebViewClient extends WebViewClient {
    private final Activity activity;

    public MLWebViewClient(Activity activity) {
        this.activity = activity;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (url.startsWith("http://") || url.startsWith("https://")) {
            // Loading the URL here and returning true keeps the navigation inside this WebView.
            view.loadUrl(url);
            return true;
        }
        try {
            // If no app can handle the link, it is only logged and the WebView stays on its
            // current page.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            LogUtil.d("no app for:" + url);
        }
        // Returning true in every case stops the WebView from trying to load a non-web scheme
        // itself.
        return true;
    }
}
