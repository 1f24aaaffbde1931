/*
 * Returns a named config text, checking a JVM system property first and falling back to a hidden
 * file under external storage. The file is read whole into one buffer sized from its length,
 * looping because a single read may return fewer bytes than asked.
 */
package com.alipay.security.mobile.module.c;

import android.os.Environment;

import com.alipay.security.mobile.module.a.a_2;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class b_2 {

    /**
     * The stored text of fileName: the system property of that name, else the file
     * <external storage>/.SystemConfig/<fileName>; null when neither holds any.
     */
    public static String a(String fileName) {
        String value = System.getProperty(fileName);
        // A property that is null, empty or only whitespace does not count, so the file is tried
        // next.
        if (a_2.b(value)) {
            return value;
        }
        File file = new File(Environment.getExternalStorageDirectory(), ".SystemConfig" + File.separator + fileName);
        if (!file.isFile()) {
            return null;
        }
        try (FileInputStream in = new FileInputStream(file)) {
            byte[] data = new byte[(int) file.length()];
            int read = 0;
            while (read < data.length) {
                int n = in.read(data, read, data.length - read);
                if (n < 0) {
                    break;
                }
                read += n;
            }
            // Only the bytes actually read are decoded, so a file that shrank during reading
            // yields its shorter text.
            return new String(data, 0, read, StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }
}
