package com.solnomex.account;

import android.app.Activity;

import com.solnomex.utils.LoadingDialog;
import com.solnomex.utils.ResourceHelper;

/**
 * Shows the loading dialog and starts the auto login thread.
 */
class MelreDor$1 implements Runnable {
    final Activity activity;

    MelreDor$1(Activity activity) {
        this.activity = activity;
    }

    public void run() {
        MelreDor.loadingDialog = LoadingDialog.createLoadingDialog(activity,
                activity.getString(ResourceHelper.getIdentifier(activity, "R.string.ml_tt_login_1")), null, null);
        MelreDor.loadingDialog.show();
        new AutoLoginThread(this).start();
    }
}
