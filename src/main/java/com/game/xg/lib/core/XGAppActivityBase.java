/*
 * Game activity base on the Cocos2d-x activity; subclasses supply permission checks, provider path
 * and SDK wrapper.
 */
package com.game.xg.lib.core;

import org.cocos2dx.lib.Cocos2dxActivity;

public abstract class XGAppActivityBase extends Cocos2dxActivity {

    public abstract void checkAllPermission();

    public abstract String getDownloadFileProviderPath();

    public abstract XGSDKInterface getXGSDKWrapper();
}
