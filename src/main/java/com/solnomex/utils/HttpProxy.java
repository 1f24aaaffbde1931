/*
 * Builds the account service URLs from the SDK's main URL and posts form data to them over
 * HttpURLConnection. sendPost returns only a success flag. The body of the last 200 answer is kept
 * in a static field that getResult reads, so a caller must read it right after its own post,
 * before another post replaces it.
 */
package com.solnomex.utils;

import com.melredor.sdk.MLSDK;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

public class HttpProxy {
    /**
     * Left unchanged when a post fails, so after a false return getResult gives an older body or
     * the empty string.
     */
    private static String result = "";

    public static String getLoginUrl() {
        return MLSDK.getInstance().getMainURL() + "/v3/uc";
    }

    public static String getCustomerV3SvcUrl() {
        return MLSDK.getInstance().getMainURL() + "/v3/uc/customer?channelId=" + MLSDK.getInstance().getCurrChannel();
    }

    public static String getResult() {
        return result;
    }

    /**
     * Posts the params form-encoded with the headers. True on HTTP 200, with the body kept for
     * getResult().
     */
    public static boolean sendPost(String url, Map params, Map headers) {
        HttpURLConnection conn = null;
        try {
            // Pairs are joined in the map's iteration order and URL-encoded as UTF-8; for example,
            // user=a b then pwd=1&2 gives user=a+b&pwd=1%262. A null key or value is sent as the
            // text null.
            StringBuilder body = new StringBuilder();
            for (Object o : params.entrySet()) {
                Map.Entry e = (Map.Entry) o;
                if (body.length() > 0)
                    body.append("&");
                body.append(URLEncoder.encode(String.valueOf(e.getKey()), "UTF-8")).append("=")
                        .append(URLEncoder.encode(String.valueOf(e.getValue()), "UTF-8"));
            }
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            for (Object o : headers.entrySet()) {
                Map.Entry e = (Map.Entry) o;
                conn.setRequestProperty(String.valueOf(e.getKey()), String.valueOf(e.getValue()));
            }
            OutputStream out = conn.getOutputStream();
            out.write(body.toString().getBytes("UTF-8"));
            out.close();
            // Any status other than 200, other 2xx codes included, returns false without reading
            // the body.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
                return false;
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] b = new byte[4096];
            int n;
            while ((n = in.read(b)) > 0)
                buf.write(b, 0, n);
            in.close();
            result = buf.toString("UTF-8");
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            if (conn != null)
                conn.disconnect();
        }
    }
}
