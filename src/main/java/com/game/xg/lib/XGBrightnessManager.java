/*
 * Holds the game's chosen screen brightness on a 0 to 255 scale and dims the window to zero after
 * an idle delay. init must run first: it stores the activity, creates a main-looper Handler and
 * reads the current brightness. Each brightness change is converted to the window's 0 to 1 scale
 * and posted to the UI thread through BrightnessSetter. _startSleepTask restores the saved
 * brightness and restarts the countdown, so repeated calls act as a reset.
 */
package com.game.xg.lib;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.game.xg.lib.core.XGAppActivityBase;

public class XGBrightnessManager {
    private static XGBrightnessManager instance;

    public static XGBrightnessManager getInstance()
    {
        if(instance == null)
            instance = new XGBrightnessManager();
        return instance;
    }

    private XGAppActivityBase context;
    int gameBrightness;

    public static void setBrightness(int value)
    {
        getInstance().setLight(value);
    }

    public static void setSleepTime(int value)
    {
        getInstance()._setSleepTime(value);
    }

    public static void startSleepTask()
    {
        getInstance()._startSleepTask();
    }

    public void _setSleepTime(int value)
    {
        sleepDelay = value;
    }

    public void _startSleepTask()
    {
        setLight(gameBrightness);
        // Removing before posting keeps at most one pending dim; the delay is in milliseconds,
        // 5000 unless changed.
        handler.removeCallbacks(sleepWindowTask);
        handler.postDelayed(sleepWindowTask, sleepDelay);
        Log.i("cocos", "_startSleepTask sleepDelay="+sleepDelay);
    }

    Handler handler;
    int sleepDelay = 5000;

    int getLightness(XGAppActivityBase activity)
    {
        // Code ranges from 0 to 255.
        return (int)(activity.getWindow().getAttributes().screenBrightness*255.0f);
    }
    public void init(XGAppActivityBase activity)
    {
        context = activity;
        handler = new Handler(Looper.getMainLooper());
        gameBrightness = getLightness(activity);
    }

    void setLight(final int value)
    {
        gameBrightness = value;

        // Example: 128 becomes 128/255f, about 0.502.
        context.runOnUiThread(new BrightnessSetter(context, value/255f));
    }

    Runnable sleepWindowTask = new Runnable() {
        @Override
        public void run() {

            context.runOnUiThread(new BrightnessSetter(context, 0));
        }
    };

    void stopSleepTask()
    {
        handler.removeCallbacks(sleepWindowTask);
    }
}
