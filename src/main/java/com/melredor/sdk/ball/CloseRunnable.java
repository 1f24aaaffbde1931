/*
 * When run, finishes the activity held by the given XFBridgeChromeClient, which closes that
 * screen.
 */
package com.melredor.sdk.ball;

final class CloseRunnable implements Runnable {
    final XFBridgeChromeClient chromeClient;

    CloseRunnable(XFBridgeChromeClient client) {
        this.chromeClient = client;
    }

    @Override
    public final void run() {
        this.chromeClient.activity.finish();
    }
}
