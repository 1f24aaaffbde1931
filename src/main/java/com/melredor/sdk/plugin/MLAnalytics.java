/*
 * Keeps one lazily created session that records the logged-in user id and its start time, and logs
 * when it starts and ends. A login while a session is open closes the old session first, so
 * sessions never overlap.
 */
package com.melredor.sdk.plugin;

import android.util.Log;

/**
 * The channel's analytics session: started by a login, ended by logout.
 */
public class MLAnalytics {
    private static final String TAG = "MLSDK";
    private static MLAnalytics instance;
    private String userId;
    private long startTime;

    private MLAnalytics() {
    }

    public static MLAnalytics getInstance() {
        if (instance == null) {
            instance = new MLAnalytics();
        }
        return instance;
    }

    public void login(String userId) {
        if (this.userId != null) {
            logout();
        }
        this.userId = userId;
        this.startTime = System.currentTimeMillis();
        Log.d(TAG, "analytics session start:" + userId);
    }

    public void logout() {
        // With no open session this returns without logging, so a second logout prints nothing.
        if (userId == null) {
            return;
        }
        // If the login was at 1000 ms and the logout at 4500 ms, this logs 3500ms.
        Log.d(TAG, "analytics session end:" + userId + " " + (System.currentTimeMillis() - startTime) + "ms");
        userId = null;
    }
}
