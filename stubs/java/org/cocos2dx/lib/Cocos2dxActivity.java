package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * Stand-in for the Cocos2d-x engine's activity (org.cocos2dx.lib.Cocos2dxActivity). There is no GL
 * view here: the engine thread is the main looper, and the engine's run state is a flag that the
 * game activity resumes and pauses.
 */
public class Cocos2dxActivity extends Activity {
    private static final String TAG = "Cocos2dxActivity";

    private final Handler mGLThreadHandler = new Handler(Looper.getMainLooper());
    private boolean mEngineRunning = false;

    public void runOnGLThread(Runnable runnable) {
        mGLThreadHandler.post(runnable);
    }

    public void resumeEngine() {
        mEngineRunning = true;
        Log.d(TAG, "engine resumed");
    }

    public void pauseEngine() {
        mEngineRunning = false;
        Log.d(TAG, "engine paused");
    }

    /** The engine resumes when the window gains focus, as the real engine's view does. */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            resumeEngine();
        }
    }

    public boolean isEngineRunning() {
        return mEngineRunning;
    }
}
