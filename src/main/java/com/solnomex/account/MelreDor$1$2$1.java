package com.solnomex.account;

/**
 * Posted by AutoLoginThread after 2 s: dismisses the loading dialog and, when auto login is off,
 * opens the login screen.
 */
class MelreDor$1$2$1 implements Runnable {
    final AutoLoginThread thread;

    MelreDor$1$2$1(AutoLoginThread thread) {
        this.thread = thread;
    }

    public void run() {
        if (MelreDor.loadingDialog != null) {
            MelreDor.loadingDialog.dismiss();
            MelreDor.loadingDialog = null;
        }
        if (!MelreDor.autoLogin) {
            MelreDor.startActivity(thread.owner.activity);
        }
    }
}
