package com.melredor.sdk.ball;

import android.view.View;

/**
 * A tap on the area beside the page closes the account center.
 */
final class OutsideClickListener implements View.OnClickListener {
    final XFCenterActivity activity;

    OutsideClickListener(XFCenterActivity centerActivity) {
        this.activity = centerActivity;
    }

    @Override
    public final void onClick(View view) {
        this.activity.finish();
    }
}
