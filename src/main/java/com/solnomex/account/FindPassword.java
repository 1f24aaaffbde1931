/*
 * Opens the server's find-password web page for the current channel in the base web-message
 * screen, passing the title and URL as intent extras. Closing it returns to Login.
 */
package com.solnomex.account;

import android.content.Intent;
import android.os.Bundle;

import com.melredor.NetMessageActivity;
import com.melredor.sdk.MLSDK;

/**
 * The server's find-password page; closing it goes back to Login.
 */
public class FindPassword extends NetMessageActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The extras are set before super.onCreate, so they are already in the intent when the
        // base class's onCreate runs.
        getIntent().putExtra("title", "找回密码");
        getIntent().putExtra("url", MLSDK.getInstance().getMainURL() + "/v3/uc/findpwd?channelId=" + MLSDK.getInstance().getCurrChannel());
        super.onCreate(savedInstanceState);
    }

    @Override
    public void finish() {
        Intent intent = new Intent(FindPassword.this, Login.class);
        // SINGLE_TOP reuses a Login that is already on top of the task instead of stacking a new
        // one.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        super.finish();
        // Zero transitions make the switch back to Login happen without animation.
        overridePendingTransition(0, 0);
    }
}
