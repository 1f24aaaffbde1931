package org.cocos2dx.javascript;

import com.game.xg.lib.core.XGAppActivityBase;

public abstract class AppActivity extends XGAppActivityBase {

    /**
     * Resumes the engine only while the window has focus; otherwise it resumes when focus comes.
     */
    public void focusResume() {
        if (hasWindowFocus()) {
            resumeEngine();
        }
    }

    public void forcePause() {
        pauseEngine();
    }
}
