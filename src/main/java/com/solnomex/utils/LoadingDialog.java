/*
 * Builds, but does not show, a small untitled dialog with a spinning progress bar above a message,
 * laid out in code.
 */
package com.solnomex.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class LoadingDialog {

    /**
     * A progress wheel with the message; the listeners may be null.
     */
    public static Dialog createLoadingDialog(Activity activity, String msg,
                                             DialogInterface.OnCancelListener cancelListener,
                                             DialogInterface.OnDismissListener dismissListener) {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        // Padding is in pixels, so it looks smaller on denser screens.
        layout.setPadding(40, 40, 40, 40);
        layout.addView(new ProgressBar(activity));
        TextView text = new TextView(activity);
        text.setText(msg);
        layout.addView(text);

        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Back and outside taps cannot close it, so the cancel listener runs only if code calls
        // cancel(); the caller must also call show().
        dialog.setCancelable(false);
        dialog.setContentView(layout);
        dialog.setOnCancelListener(cancelListener);
        dialog.setOnDismissListener(dismissListener);
        return dialog;
    }
}
