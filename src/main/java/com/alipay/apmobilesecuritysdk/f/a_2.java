/*
 * Stores and reads string values by name and key in two ways. The first pair of methods writes a
 * JSON object of all keys for a name to a system property and to a file under external storage,
 * and reads keys from JSON text obtained through b_2.a. The second pair goes through e.a with a
 * Context. Writers pass each value through c_2.a with the key from c_2.a(), and readers pass
 * stored text through c_2.b with that key. The file-based pair locks on the class, so one
 * read-modify-write of a name's JSON cannot interleave with another. Exceptions inside each try
 * are caught, so reads give null and writes leave things as they were.
 */
package com.alipay.apmobilesecuritysdk.f;

import android.content.Context;
import android.os.Environment;

import com.alipay.security.mobile.module.c.e;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class a_2 {

    /**
     * Returns null when the name or key fails the a_2.a check, when b_2.a gives text that fails
     * it, when the key is absent (getString throws and the catch turns that into null), or when
     * the stored value fails it. Otherwise the stored string goes through c_2.b with the key from
     * c_2.a().
     */
    public static String a(String fileName, String key) {
        synchronized (a_2.class) {
            String configValue = null;
            try {
                if (com.alipay.security.mobile.module.a.a_2.a(fileName) || com.alipay.security.mobile.module.a.a_2.a(key)) {
                    configValue = null;
                } else {
                    String jsonValue = com.alipay.security.mobile.module.c.b_2.a(fileName);
                    if (com.alipay.security.mobile.module.a.a_2.a(jsonValue)) {
                        configValue = null;
                    } else {
                        String value = new JSONObject(jsonValue).getString(key);
                        if (com.alipay.security.mobile.module.a.a_2.a(value)) {
                            configValue = null;
                        } else {
                            configValue = com.alipay.security.mobile.module.a.a.c_2.b(com.alipay.security.mobile.module.a.a.c_2.a(), value);
                        }
                    }
                }
            } catch (Throwable e) {
                configValue = null;
            }
            return configValue;
        }
    }

    /**
     * Does a read-modify-write: the existing JSON for the name is loaded first so other keys
     * survive. Text that is absent, fails a_2.b or does not parse starts an empty object. The
     * value goes through c_2.a before storage, and the reader above applies c_2.b to what it
     * finds.
     */
    public static void a(String fileName, String key, String value) {
        synchronized (a_2.class) {
            if (com.alipay.security.mobile.module.a.a_2.a(fileName) || com.alipay.security.mobile.module.a.a_2.a(key)) {
            } else {
                try {
                    String jsonValue = com.alipay.security.mobile.module.c.b_2.a(fileName);
                    JSONObject jsonObject = new JSONObject();
                    if (com.alipay.security.mobile.module.a.a_2.b(jsonValue)) {
                        try {
                            jsonObject = new JSONObject(jsonValue);
                        } catch (Exception e) {
                            jsonObject = new JSONObject();
                        }
                    }
                    jsonObject.put(key, com.alipay.security.mobile.module.a.a.c_2.a(com.alipay.security.mobile.module.a.a.c_2.a(), value));
                    String newJson = jsonObject.toString();
                    // Keeps the new text in system properties and on external storage, where the
                    // reader above looks
                    try {
                        // A failing setProperty is ignored so that the file write below still
                        // runs.
                        System.setProperty(fileName, newJson);
                    } catch (Throwable e1) {
                    }
                    if (com.alipay.security.mobile.module.c.c_2.a()) {
                        try {
                            if (com.alipay.security.mobile.module.c.c_2.a()) {
                                // The path is <external storage>/.SystemConfig/<fileName>. Only a
                                // regular file is written; a directory with that name is left in
                                // place.
                                File startPath = new File(Environment.getExternalStorageDirectory(), ".SystemConfig" + File.separator + fileName);
                                if (!startPath.isDirectory()) {
                                    // getParentFile() is never null here, because the path always
                                    // has .SystemConfig as its parent. The mkdirs result is not
                                    // checked, so a failure shows up as an exception from
                                    // Files.write, which the catch drops.
                                    startPath.getParentFile().mkdirs();
                                    Files.write(startPath.toPath(), newJson.getBytes(StandardCharsets.UTF_8));
                                }
                            }
                        } catch (Exception e2) {
                        }
                    }
                } catch (Throwable e3) {
                }
            }
        }
    }

    /**
     * Works with a Context. It returns null for a null context, a rejected name or key, a stored
     * value that fails a_2.a, or any thrown exception. Otherwise it returns the value read through
     * e.a after c_2.b.
     */
    public static String a(Context context, String fileName, String key) {
        String str = null;
        if (!(context == null || com.alipay.security.mobile.module.a.a_2.a(fileName) || com.alipay.security.mobile.module.a.a_2.a(key))) {
            try {
                String configValue = e.a(context, fileName, key, "");
                str = com.alipay.security.mobile.module.a.a_2.a(configValue) ? null : com.alipay.security.mobile.module.a.a.c_2.b(com.alipay.security.mobile.module.a.a.c_2.a(), configValue);
            } catch (Throwable t) {
            }
        }
        return str;
    }

    /**
     * Stores one key per call by handing e.a a single-entry map. A null context does nothing, and
     * value is not checked here before it goes to c_2.a.
     */
    public static void a(Context context, String fileName, String key, String value) {
        if (com.alipay.security.mobile.module.a.a_2.a(fileName) || com.alipay.security.mobile.module.a.a_2.a(key)) {
            return;
        }
        if (context != null) {
            try {
                String configValue = com.alipay.security.mobile.module.a.a.c_2.a(com.alipay.security.mobile.module.a.a.c_2.a(), value);
                Map<String, String> data = new HashMap<>();
                data.put(key, configValue);
                e.a(context, fileName, data);
            } catch (Throwable th) {
            }
        }
    }
}
