/*
 * Each method runs one account action for the page and ignores both string arguments. Logout and
 * switch finish the hosting activity afterward.
 */
package com.melredor.sdk.ball;

import android.app.Activity;
import android.content.Intent;

import com.melredor.sdk.log.LogUtil;
import com.melredor.sdk.plugin.UMLUser;
import com.solnomex.account.BindAccountActivity;

/**
 * The native actions that the account center page calls through its prompt bridge, each with two
 * string arguments.
 */
public class Webbridge {
    private final Activity activity;

    public Webbridge(Activity activity) {
        this.activity = activity;
    }

    public void logout(String arg0, String arg1) {
        LogUtil.d("webbridge logout");
        // The session ends and the game gets onLogout before the activity closes.
        UMLUser.getInstance().logout();
        activity.finish();
    }

    public void switchAccount(String arg0, String arg1) {
        LogUtil.d("webbridge switchAccount");
        UMLUser.getInstance().switchAccount();
        activity.finish();
    }

    public void bindAccount(String arg0, String arg1) {
        LogUtil.d("webbridge bindAccount");
        // Opens the binding screen on top and leaves this activity open underneath.
        activity.startActivity(new Intent(activity, BindAccountActivity.class));
    }
}
