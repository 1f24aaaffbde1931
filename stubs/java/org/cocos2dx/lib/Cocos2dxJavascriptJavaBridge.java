package org.cocos2dx.lib;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the Cocos2d-x JS bridge (org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge). It runs no
 * JavaScript: each script handed to the engine is kept in order, logged and printed.
 */
public class Cocos2dxJavascriptJavaBridge {
    private static final String TAG = "Cocos2dxJsBridge";

    /** Every script evaluated so far, oldest first. */
    public static final List<String> scripts = Collections.synchronizedList(new ArrayList<String>());

    public static int evalString(String value) {
        scripts.add(value);
        Log.d(TAG, "evalString: " + value);
        System.out.println("evalString: " + value);
        return 0;
    }
}
