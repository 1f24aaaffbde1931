/*
 * Shows the floating icon's web page: it resolves the channel and its cached main host, appends
 * role data and the access token as a query string, and loads the result in a WebView with
 * JavaScript, DOM storage and file access turned on. A chrome client and an outside-area click
 * listener are built around this activity, and an image chosen through openImageChooser comes back
 * in onActivityResult to whichever WebView callback is pending. On back or destroy, outside the
 * bind-account flow, the floating icon view is made visible again.
 */
package com.melredor.sdk.ball;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.melredor.MLBaseActivity;
import com.melredor.sdk.MLSDK;
import com.melredor.sdk.log.LogUtil;
import com.melredor.sdk.utils.MD5;
import com.melredor.sdk.utils.MLWebViewClient;
import com.melredor.sdk.utils.ResourceHelper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class XFCenterActivity extends MLBaseActivity {
    public final static String TAG = XFCenterActivity.class.getSimpleName();
    /**
     * Joined as host + /v3/float/ + channel id + ? + query in onCreate.
     */
    private final String floatPath = "/v3/float/";
    /**
     * Pending WebView file callbacks: onActivityResult answers uploadMessage with a Uri array and
     * filePathCallback with a single Uri, then clears the one it used.
     */
    ValueCallback uploadMessage;
    ValueCallback filePathCallback;
    Map extraParams = new HashMap();
    Activity activity;
    WebView webView;
    boolean fromBindAccount;
    private LinearLayout outsideView;
    private String channelId;
    private SharedPreferences accountPrefs;
    private String mainUrl = null;

    private CookieManager cookieManager;

    /**
     * Adds accessToken to the caller's map, then joins each key except eventName (any case) as
     * key=value with UTF-8 encoding, a null value giving just key=. Values must be Strings or null
     * because of the cast. URLEncoder writes spaces as + and a literal plus as %2B, so the final
     * replace only turns spaces into %20: roleName "Red Fox" becomes roleName=Red%20Fox. Order
     * follows HashMap iteration.
     */
    private static String buildQueryString(Map params, String accessToken) {
        params.put("accessToken",accessToken);
        StringBuffer buffer = new StringBuffer();
        Set<String> keys = params.keySet();
        for (String k : keys) {
            if(k.equalsIgnoreCase("eventName")) continue;
            if (buffer.length() != 0)
                buffer.append("&");
            if (params.get(k) != null) {
                try {
                    buffer.append(k).append("=").append(URLEncoder.encode((String) params.get(k), "utf-8"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            } else {
                buffer.append(k).append("=");
            }
        }
        return buffer.toString().replaceAll("\\+", "%20");
    }

    // 打开图片选择器
    void openImageChooser() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        // Request code 10001 is the one onActivityResult accepts.
        startActivityForResult(Intent.createChooser(intent, "Image Chooser"), 10001);
    }

    static void launchFileChooser(XFCenterActivity activity) {
        activity.openImageChooser();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != 10001) return;
        // A cancelled pick or missing data still delivers null, so a pending callback is always
        // answered and then cleared.
        Uri result = (data == null || resultCode != RESULT_OK) ? null : data.getData();
        // uploadMessage takes precedence; one callback is answered per result.
        if (uploadMessage != null) {
            uploadMessage.onReceiveValue(result == null ? null : new Uri[]{result});
            uploadMessage = null;
        } else if (filePathCallback != null) {
            filePathCallback.onReceiveValue(result);
            filePathCallback = null;
        }
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, 1);
    }
    /**
     * Role fields come from the current channel's cache entries, while the token follows the
     * childId chain: with current channel 7 whose childId is 12 and no further link, the token is
     * read from userInfo.accessToken@12. The current channel's own token acts as a gate; when it
     * is empty, an empty token is sent and the chain is not consulted.
     */
    public String getXFData(){
        Map map = new HashMap();
        map.put("serverId", MLSDK.getInstance().getCache("roleInfo.serverId@" + MLSDK.getInstance().getCurrChannel()));
        map.put("serverName", MLSDK.getInstance().getCache("roleInfo.serverName@" + MLSDK.getInstance().getCurrChannel()));
        map.put("roleId", MLSDK.getInstance().getCache("roleInfo.roleId@" + MLSDK.getInstance().getCurrChannel()));
        map.put("roleName", MLSDK.getInstance().getCache("roleInfo.roleName@" + MLSDK.getInstance().getCurrChannel()));
        map.put("roleLevel", MLSDK.getInstance().getCache("roleInfo.roleLevel@" + MLSDK.getInstance().getCurrChannel()));
        String accessToken = MLSDK.getInstance().getCache("userInfo.accessToken@"+MLSDK.getInstance().getCurrChannel());
        if(accessToken!=null && accessToken.length()>0) { // 得取子渠道登录数据
            String currChannelId = MLSDK.getInstance().getCache("childId@" + MLSDK.getInstance().getCurrChannel());
            if (currChannelId!=null && currChannelId.length()>0) {
                String childChildId = MLSDK.getInstance().getCache("childId@" + currChannelId);
                if(childChildId!=null && childChildId.length()>0) {
                    accessToken = MLSDK.getInstance().getCache("userInfo.accessToken@" + childChildId);
                }else{
                    accessToken = MLSDK.getInstance().getCache("userInfo.accessToken@" + currChannelId);
                }

            } else {
                accessToken = MLSDK.getInstance().getCache("userInfo.accessToken@" + MLSDK.getInstance().getCurrChannel());
            }
        }else{
            accessToken = "";
        }
        return buildQueryString(map,accessToken);
    }

    @SuppressLint({"SetJavaScriptEnabled", "ClickableViewAccessibility"})
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        int id = ResourceHelper.getIdentifier(this, "R.layout.ml_float_web_view");
        setContentView(id);
        accountPrefs = getSharedPreferences("AccountVists", MODE_PRIVATE);
        webView = (WebView) this.findViewById(ResourceHelper.getIdentifier(this, "R.id.webview"));
        outsideView = (LinearLayout) this.findViewById(ResourceHelper.getIdentifier(this, "R.id.ml_outside_view"));
        //获取webview的设置对象
        WebSettings settings = webView.getSettings();
        webView.setHorizontalScrollBarEnabled(false);
        webView.setVerticalScrollBarEnabled(false);
        //web页面是否支持javascript
        settings.setJavaScriptEnabled(true);
        String ua = settings.getUserAgentString() + " OppoBrowser/4.6.5.3";
        Log.d(TAG, "agent:" + ua);

        //支持JavaScript弹窗
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        // 支持文件访问
        settings.setAllowFileAccess(true);
        // 设置布局算法
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        // 设置是否使用WideViewPort
        settings.setUseWideViewPort(true);
        // 设置是否支持多窗口
        settings.setSupportMultipleWindows(true);
        // 设置是否使用缓存
        settings.setAppCacheEnabled(true);
        // 设置是否支持DomStorage
        settings.setDomStorageEnabled(true);
        settings.setGeolocationEnabled(true);
        // 设置缓存大小
        settings.setAppCacheMaxSize(Long.MAX_VALUE);
        // 插件按需加载
        settings.setPluginState(WebSettings.PluginState.ON_DEMAND);
        // 设置为使用缓存
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        // 不显示缩放按钮
        settings.setBuiltInZoomControls(false);
        // 不支持缩放
        settings.setSupportZoom(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {//适配5.0不允许http和https混合使用情况
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        activity = this;

        // Text zoom 100 keeps page text at its own size regardless of the system font scale.
        settings.setTextZoom(100);

        //使用自己的客户端
        webView.setWebViewClient(new MLWebViewClient(this));
        webView.setWebChromeClient(new XFBridgeChromeClient(this));
        outsideView.setOnClickListener(new OutsideClickListener(this));
        // Device id is the MD5 of the IMEI plus a fixed suffix; the extra entry joins it to the
        // raw IMEI with @.
        String devId = MD5.toMD5(MLSDK.getInstance().getImei(MLSDK.getInstance().getContext()) + "@FACode");
        LogUtil.d("devId:" + devId);
        // Records the current channel under mlcore@channelId before the page loads.
        MLSDK.getInstance().setCache("mlcore@channelId",""+MLSDK.getInstance().getCurrChannel());
        extraParams.put("mlcore@FADevice", devId + "@" + MLSDK.getInstance().getImei(MLSDK.getInstance().getContext()));
        // Same childId chain as MLFloatingView: the deepest of up to two links decides both the
        // host and the channel id in the path, e.g. links 7 to 12 to 30 give mainHost@30 and
        // channel 30.
        String currChannelId = MLSDK.getInstance().getCache("childId@" + MLSDK.getInstance().getCurrChannel());
        Log.d("MLSDK","hasChildChannelId："+currChannelId);
        if (currChannelId!=null && currChannelId.length()>0) {
            String childChildId = MLSDK.getInstance().getCache("childId@" + currChannelId);
            Log.d("MLSDK","hasChild2ChannelId："+childChildId);
            if(childChildId!=null && childChildId.length()>0){
                mainUrl = MLSDK.getInstance().getCache("mainHost@" + childChildId);
                LogUtil.d("zMainUrl1：" + mainUrl);
                channelId = childChildId;
            }else{
                mainUrl = MLSDK.getInstance().getCache("mainHost@" + currChannelId);
                LogUtil.d("zMainUrl2：" + mainUrl);
                channelId = currChannelId;
            }
        } else {
            mainUrl = MLSDK.getInstance().getCache("mainHost@" + MLSDK.getInstance().getCurrChannel());
            LogUtil.d("zMainUrl：" + mainUrl);
            channelId = "" + MLSDK.getInstance().getCurrChannel();
        }
        // With host H, channel 30 and query q the page is H/v3/float/30?q.
        String url = mainUrl + floatPath + channelId + "?"+getXFData();
        Intent intent = this.getIntent();
        // Coming from the bind-account screen adds furl=/v3/uc/bind and keeps onDestroy and the
        // back key from reshowing the floating icon.
        if(intent!=null && intent.getStringExtra("fromActivity")!=null && intent.getStringExtra("fromActivity").equalsIgnoreCase("bindAccount")) {
            fromBindAccount = true;
            url = url + "&furl=/v3/uc/bind";
        }
        // 不记录带有accessToken的查询参数
        LogUtil.d("web:" + mainUrl + floatPath + channelId);
        webView.loadUrl(url);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(webView!=null) {
            // History is cleared and the view detached from its parent before destroy(), and the
            // field is nulled afterward.
            webView.clearHistory();
            ((ViewGroup) webView.getParent()).removeView(webView);
            webView.destroy();
            webView = null;
        }
        if(fromBindAccount){
            return;
        }else{
            // Relies on FloatingView already holding a view from add() or customView().
            FloatingView.get(this).getView().setVisibility(View.VISIBLE);
        }
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.d(TAG, "OnKeyDown:" + keyCode);
        // Back is consumed: the activity finishes and, outside the bind-account flow, the icon is
        // shown at once instead of waiting for onDestroy.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            if(fromBindAccount){
                
            }else{
                FloatingView.get(this).getView().setVisibility(View.VISIBLE);
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


    /**
     * Gets the CookieManager singleton on first use and reads the cookie string stored for the
     * url.
     */
    public void saveCookies(String url) {
        if (cookieManager == null) {
            cookieManager = CookieManager.getInstance();
        }
        String cookie = cookieManager.getCookie(url);
        if (cookie != null && cookie.length() > 0) {
            cookie.split(";");
        }
    }
    @Override
    protected void onPause() {
        super.onPause();
        // The WebView is paused and resumed together with the activity.
        webView.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        webView.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
