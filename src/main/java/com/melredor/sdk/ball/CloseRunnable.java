package com.melredor.sdk.ball;

final class CloseRunnable implements Runnable {
    final XFBridgeChromeClient chromeClient;

    CloseRunnable(XFBridgeChromeClient client) {
        super();
        this.chromeClient = client;
    }

    @Override
    public final void run() {
        this.chromeClient.activity.finish();
    }
}
