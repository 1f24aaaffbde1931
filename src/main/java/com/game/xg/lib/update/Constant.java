/*
 * Shared types of the update flow: message ids for update events and two callback interfaces, one
 * for the whole update and one for the file download.
 */
package com.game.xg.lib.update;

public class Constant {

    public enum MSG_ID {
        MSG_ON_START,
        MSG_ON_PROGRESS,
        MSG_ON_DOWNLOAD_FINISH,
        MSG_ON_FAILED,
        MSG_ON_CANCLE,
        MSG_ON_UPDATE_EXCEPTION
    }

    public interface OnUpdateListener {
        void onStartUpdate();

        void onProgress(int progress);

        void onApkDownloadFinish(String apkPath);

        void onUpdateFailed();

        void onUpdateCanceled();

        void onUpdateException();
    }

    /**
     * DownloadManager calls these from its worker thread.
     */
    public interface OnDownloadListener {
        void onSuccess();

        void onPaused();

        void onFailed();

        void onCanceled();

        void onProgress(int progress);

        void onException();
    }
}
