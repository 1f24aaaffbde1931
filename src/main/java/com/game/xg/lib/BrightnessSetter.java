/*
 * Applies one screen brightness to the activity's window by reading its attributes, setting
 * screenBrightness and writing them back; run it on the UI thread.
 */
package com.game.xg.lib;

import android.util.Log;
import android.view.WindowManager;

import com.game.xg.lib.core.XGAppActivityBase;

class BrightnessSetter implements Runnable{
    private float brightness;
    /**
     * Shared by all instances; each constructor call replaces it.
     */
    public static XGAppActivityBase activity;

    BrightnessSetter(XGAppActivityBase activity, float brightness) {
        BrightnessSetter.activity = activity;
        this.brightness = brightness;
    }

    @Override
    public void run() {
        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        lp.screenBrightness = brightness;
        activity.getWindow().setAttributes(lp);
        Log.i("cocos", "setBrightness:"+lp.screenBrightness);
    }
}
