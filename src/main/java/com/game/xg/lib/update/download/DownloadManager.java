/*
 * A process-wide singleton that downloads one file over HTTP on a new thread to savePath/fileName,
 * reporting progress and the outcome through OnDownloadListener on that thread. The cancel flag
 * and the last save path are shared fields, so cancelDownload affects whichever download is
 * running and clearAllCacheFile works on the directory of the most recent startDownload.
 */
package com.game.xg.lib.update.download;

import android.util.Log;

import com.game.xg.lib.XGLogger;
import com.game.xg.lib.update.Constant;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 下载apk文件: 在子线程中下载到 savePath/fileName, 通过 OnDownloadListener 回报进度和结果
 */
public class DownloadManager {

    /**
     * volatile so the double-checked locking in getInstance never hands out a half-built instance.
     */
    private static volatile DownloadManager instance;

    /**
     * volatile because the worker thread reads what cancelDownload writes from another thread.
     */
    private volatile boolean mCanceled;
    private String mDownloadFilePath;
    private String mSavePath;

    public static DownloadManager getInstance() {
        if (instance == null) {
            synchronized (DownloadManager.class) {
                if (instance == null) {
                    instance = new DownloadManager();
                }
            }
        }
        return instance;
    }

    public void startDownload(final String url, final String savePath, final String fileName,
            final Constant.OnDownloadListener listener) {
        // Reset before the thread starts so an earlier cancel does not stop this download.
        mCanceled = false;
        mSavePath = savePath;
        mDownloadFilePath = new File(savePath, fileName).getPath();
        // Copied into a local so the worker keeps its own path even if another startDownload
        // changes the field.
        final String filePath = mDownloadFilePath;
        new Thread(new Runnable() {
            @Override
            public void run() {
                download(url, filePath, listener);
            }
        }).start();
    }

    private void download(String url, String filePath, Constant.OnDownloadListener listener) {
        File file = new File(filePath);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(30000);
            // Any status other than 200 counts as failure before any file is created.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.w(XGLogger.Tag, "download failed, http code: " + connection.getResponseCode());
                listener.onFailed();
                return;
            }
            // getContentLength gives -1 when the server sends no length; then no progress is
            // reported.
            long total = connection.getContentLength();
            File parent = file.getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                long done = 0;
                int lastProgress = -1;
                int len;
                while ((len = in.read(buffer)) != -1) {
                    // Checked after each read, so the chunk just read is dropped and the loop ends
                    // at the next chunk after a cancel.
                    if (mCanceled) {
                        break;
                    }
                    out.write(buffer, 0, len);
                    done += len;
                    if (total > 0) {
                        // For example 4096 bytes done of 8192 gives 50; a callback fires only when
                        // the whole percent changes, so at most 101 calls.
                        int progress = (int) (done * 100 / total);
                        if (progress != lastProgress) {
                            lastProgress = progress;
                            listener.onProgress(progress);
                        }
                    }
                }
            } finally {
                // Closing here releases the file even when a read or write throws; that error then
                // reaches the outer catch, which deletes the partial file.
                out.close();
                in.close();
            }
            if (mCanceled) {
                file.delete();
                listener.onCanceled();
            } else {
                listener.onSuccess();
            }
        } catch (IOException e) {
            Log.w(XGLogger.Tag, "download failed: " + e);
            // The partial file is deleted so no truncated file stays at the path.
            file.delete();
            listener.onFailed();
        } catch (Exception e) {
            Log.w(XGLogger.Tag, "download exception: " + e);
            file.delete();
            listener.onException();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    public String getDownloadFilePath() {
        return mDownloadFilePath;
    }

    public void cancelDownload() {
        mCanceled = true;
    }

    // 删除下载目录中所有的apk文件
    public void clearAllCacheFile() {
        // Nothing happens before the first startDownload sets the save path; only plain files
        // directly in that folder whose names end in ".apk" are removed.
        if (mSavePath == null) {
            return;
        }
        File[] files = new File(mSavePath).listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isFile() && file.getName().endsWith(".apk")) {
                file.delete();
            }
        }
    }
}
