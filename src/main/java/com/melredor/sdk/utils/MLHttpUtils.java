package com.melredor.sdk.utils;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class MLHttpUtils {

    /**
     * A new map of request headers holding X-App-Timestamp.
     */
    public static Map<String, String> getHeaderParams() {
        Map<String, String> header = new HashMap<String, String>();
        header.put("X-App-Timestamp", String.valueOf(System.currentTimeMillis()));
        return header;
    }

    /**
     * MD5 of the params sorted by key as k=v joined by &amp;, then &amp;, the headers the same way,
     * then &amp;key=appKey.
     */
    public static String Sign(Map params, Map headers, String appKey) {
        StringBuilder sb = new StringBuilder();
        sb.append(join(params)).append("&").append(join(headers)).append("&key=").append(appKey);
        return MD5.toMD5(sb.toString());
    }

    private static String join(Map map) {
        StringBuilder sb = new StringBuilder();
        for (Object e : new TreeMap<Object, Object>(map).entrySet()) {
            Map.Entry entry = (Map.Entry) e;
            if (sb.length() > 0)
                sb.append("&");
            sb.append(entry.getKey()).append("=").append(entry.getValue());
        }
        return sb.toString();
    }
}
