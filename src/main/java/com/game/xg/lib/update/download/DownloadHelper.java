/*
 * Finds or creates the download root directory and turns a URL into a file name.
 */
package com.game.xg.lib.update.download;

import android.util.Log;

import com.game.xg.lib.XGAndroidHelper;

import java.io.File;

public class DownloadHelper {
    // 获取下载文件的根目录, 不存在时创建
    public static File getDownloadParentFile() {
        File file = new File(XGAndroidHelper.getExternalStorateDir());
        Log.d("tag", "DownloadHelper.getDownloadParentFile:" + file.getPath());
        if (!file.exists()) {
            file.mkdir();
        }
        return file;
    }

    public static String getDownloadParentFilePath() {
        File parentFile = getDownloadParentFile();
        return parentFile.getPath();
    }

    public static String getUrlFileName(String url) {
        // Keeps the text after the last slash: "a/b/c.apk" gives "c.apk"; with no slash,
        // lastIndexOf is -1 and the whole URL is returned.
        return url.substring(url.lastIndexOf("/") + 1);
    }
}
