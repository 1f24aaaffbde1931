/*
 * Downloads an APK, shows a horizontal progress dialog meanwhile, and then hands the file to the
 * system package installer. init must run first with an activity: it stores the activity, sets up
 * AppUtils and DownloadManager, and builds the dialog. startToUpdate posts a start message and
 * begins the download. The download listener turns each callback into a Message for handler, which
 * maps it back to a Constant.MSG_ID and forwards it to mOnUpdateListener. That listener drives the
 * dialog and the toasts, and installs the APK on success. Failures, cancellations and exceptions
 * also clear the cached APK files through the download manager.
 */
package com.game.xg.lib.update;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.game.xg.lib.R;
import com.game.xg.lib.XGLogger;
import com.game.xg.lib.core.XGAppActivityBase;
import com.game.xg.lib.update.download.DownloadHelper;
import com.game.xg.lib.update.download.DownloadManager;
import com.game.xg.lib.update.utils.AppUtils;
import com.game.xg.lib.update.utils.StringUtils;

import java.io.File;

public class XGUpdateManager {

  private static XGAppActivityBase s_activity;
  /**
   * volatile makes the double-checked locking in getInstance publish a fully constructed instance.
   */
  private static volatile XGUpdateManager manager;

  /**
   * A Handler made without a Looper binds to the Looper of the thread that creates the manager,
   * and it throws if that thread has none. So every message here is handled on the thread that
   * first called getInstance.
   */
  private Handler handler = new Handler() {
    public void handleMessage(Message msg) {
      super.handleMessage(msg);
      // This reverses sendMessage, which stores the enum ordinal in what. For example,
      // MSG_ON_PROGRESS goes out as its ordinal and maps back here to the same constant.
      Constant.MSG_ID msgId = Constant.MSG_ID.values()[msg.what];
      switch (msgId) {
        case MSG_ON_START:
          if (mOnUpdateListener != null) {
            mOnUpdateListener.onStartUpdate();
          }
          break;
        case MSG_ON_PROGRESS:
          if (mOnUpdateListener != null) {
            // obj is the Integer boxed from the int progress passed to sendMessage in onProgress.
            mOnUpdateListener.onProgress((Integer) msg.obj);
          }
          break;
        case MSG_ON_DOWNLOAD_FINISH:
          if (mOnUpdateListener != null) {
            mOnUpdateListener.onApkDownloadFinish((String) msg.obj);
          }
          break;
        case MSG_ON_FAILED:
          if (mOnUpdateListener != null) {
            mOnUpdateListener.onUpdateFailed();
          }
          Log.w(XGLogger.Tag, "MSG_ON_FAILED");
          clearCacheApkFile();
          break;
        case MSG_ON_CANCLE:
          if (mOnUpdateListener != null) {
            mOnUpdateListener.onUpdateCanceled();
          }
          Log.w(XGLogger.Tag, "MSG_ON_CANCLE");
          clearCacheApkFile();
          break;
        case MSG_ON_UPDATE_EXCEPTION:
          if (mOnUpdateListener != null) {
            mOnUpdateListener.onUpdateException();
          }
          Log.w(XGLogger.Tag, "MSG_ON_UPDATE_EXCEPTION");
          clearCacheApkFile();
          break;
      }
    }
  };
  private DownloadManager mDownloadManager;
  private ProgressDialog mProgressDialog;
  /**
   * Runs on the handler's thread. It relies on init having created mProgressDialog, because every
   * callback touches the dialog.
   */
  private Constant.OnUpdateListener mOnUpdateListener = new Constant.OnUpdateListener() {
    @Override
    public void onStartUpdate() {
      mProgressDialog.show();
    }

    @Override
    public void onProgress(int progress) {
      mProgressDialog.setProgress(progress);
    }

    @Override
    public void onApkDownloadFinish(String apkPath) {
      Log.d(XGLogger.Tag, "newest apk download finish. apkPath: " + apkPath);
      dismissProgressDialog();
      installApk(apkPath);
    }

    @Override
    public void onUpdateFailed() {
      showToast("update failed.");
      dismissProgressDialog();
    }

    @Override
    public void onUpdateCanceled() {
      showToast("update cancled.");
      dismissProgressDialog();
    }

    @Override
    public void onUpdateException() {
      showToast("update exception.");
      dismissProgressDialog();
    }
  };

  public static XGUpdateManager getInstance() {
    if (manager == null) {
      synchronized (XGUpdateManager.class) {
        if (manager == null) {
          manager = new XGUpdateManager();
        }
      }
    }

    return manager;
  }

  /**
   * s_activity must be set before AppUtils.init and initProgressDialog, because the dialog reads
   * it. Calling init again replaces the stored activity and the dialog.
   */
  public void init(XGAppActivityBase activity) {
    s_activity = activity;

    AppUtils.init(s_activity);
    mDownloadManager = DownloadManager.getInstance();

    initProgressDialog();
    Log.d(XGLogger.Tag, "XGUpdateManager init");
  }

  public void startToUpdate(String downloadUrl, String savePath) {
    Log.d(XGLogger.Tag, "startToUpdate: " + downloadUrl);
    Log.d(XGLogger.Tag, "startToUpdate: " + savePath);
    downloadNewestApkFile(downloadUrl, savePath);
  }

  private void cancelUpdate() {
    mDownloadManager.cancelDownload();
  }

  private void clearCacheApkFile() {
    Log.d(XGLogger.Tag, "清除所有的apk文件");
    mDownloadManager.clearAllCacheFile();
  }

  private void initProgressDialog() {
    mProgressDialog = new ProgressDialog(s_activity, R.style.DialogTheme);
    mProgressDialog.setTitle(s_activity.getString(R.string.xg_update_title));
    mProgressDialog.setMessage(s_activity.getString(R.string.xg_update_content));
    // With a maximum of 100, the values given to setProgress are read on a 0–100 scale.
    mProgressDialog.setMax(100);

    try {
      String packageName = s_activity.getPackageName();
      Drawable d = s_activity.getPackageManager().getApplicationIcon(packageName);
      mProgressDialog.setIcon(d);
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    }

    mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
    // The user can't dismiss the dialog. Only dismissProgressDialog closes it.
    mProgressDialog.setCancelable(false);
    mProgressDialog.setCanceledOnTouchOutside(false);
  }

  private void dismissProgressDialog() {
    // Progress is reset to 0 so the next show starts empty. dismiss is called only while the
    // dialog is showing.
    mProgressDialog.setProgress(0);
    if (mProgressDialog.isShowing()) {
      mProgressDialog.dismiss();
    }
  }

  private void installApk(String apkPath) {
    // When StringUtils.isEmpty reports the path as empty, the method logs and returns without
    // starting the installer.
    if (StringUtils.isEmpty(apkPath)) {
      Log.e(XGLogger.Tag, "apkPath is null.");
      return;
    }
    File apkFile = new File(apkPath);

    Intent intent = new Intent(Intent.ACTION_VIEW);
    // NEW_TASK allows the installer activity to be started from this context.
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    Uri apkUri;

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      Log.d(XGLogger.Tag, "installApk: " + AppUtils.getContext());
      Log.d(XGLogger.Tag, "s_activity.getPackageName: " + s_activity.getPackageName());
      apkUri = FileProvider.getUriForFile(s_activity, s_activity.getPackageName() + ".fileProvider", apkFile);
      Log.d(XGLogger.Tag, "apkUri: " + apkUri.toString() + "   " + apkUri.getPath());
      // This grants the installer read access to the content URI.
      intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    } else {
      apkUri = Uri.fromFile(apkFile);
    }

    intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
    s_activity.startActivity(intent);
  }

  private void downloadNewestApkFile(String downloadUrl, String savePath) {
    // The start message is queued before the download begins, so the dialog is shown first.
    sendMessage(Constant.MSG_ID.MSG_ON_START, null);
    String fileName = DownloadHelper.getUrlFileName(downloadUrl);
    mDownloadManager.startDownload(downloadUrl, savePath,
        fileName, new Constant.OnDownloadListener() {

          @Override
          public void onSuccess() {
            // The file path is read from the download manager when the download succeeds and
            // travels as the message object.
            sendMessage(Constant.MSG_ID.MSG_ON_DOWNLOAD_FINISH,
                mDownloadManager.getDownloadFilePath());
          }

          @Override
          public void onPaused() {
            // A pause is reported as a cancellation, so it also dismisses the dialog and clears
            // the cached files.
            sendMessage(Constant.MSG_ID.MSG_ON_CANCLE, null);
          }

          @Override
          public void onFailed() {
            sendMessage(Constant.MSG_ID.MSG_ON_FAILED, null);
          }

          @Override
          public void onCanceled() {
            sendMessage(Constant.MSG_ID.MSG_ON_CANCLE, null);
          }

          @Override
          public void onProgress(int progress) {
            sendMessage(Constant.MSG_ID.MSG_ON_PROGRESS, progress);
          }

          @Override
          public void onException() {
            sendMessage(Constant.MSG_ID.MSG_ON_UPDATE_EXCEPTION, null);
          }
        });
  }

  private void sendMessage(Constant.MSG_ID what, Object obj) {
    // Message.obtain reuses a pooled message. Encoding the enum by ordinal means the handler needs
    // the MSG_ID order to stay the same.
    Message msg = Message.obtain();
    msg.what = what.ordinal();
    msg.obj = obj;
    handler.sendMessage(msg);
  }

  public void showToast(final String info) {
    // The toast is wrapped in a Runnable and passed to AppUtils.runOnUIThread, so showToast can be
    // called from any thread.
    AppUtils.runOnUIThread(new Runnable() {
      @Override
      public void run() {
        Toast.makeText(AppUtils.getContext(), info, Toast.LENGTH_LONG)
            .show();
      }
    });
  }
}
