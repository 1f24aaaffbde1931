/*
 * Builds the dialog shown after registering, which cannot be cancelled. Its save button first
 * draws the current window into a bitmap and stores it in the device's image gallery, then calls
 * the caller's save listener. The other button calls the skip listener. The Builder holds the
 * context and both listeners until create() assembles the AlertDialog.
 */
package com.solnomex.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.provider.MediaStore;
import android.view.View;

public class CustomDialog {

    /**
     * The dialog after registering: its first button saves an image of the screen, which shows the new
     * account, to the gallery.
     */
    public static class Builder {
        private final Context context;
        private DialogInterface.OnClickListener saveListener;
        private DialogInterface.OnClickListener skipListener;

        /**
         * The context must be an Activity, because saveScreen casts it to reach the window.
         */
        public Builder(Context context) {
            this.context = context;
        }

        public Builder setPositiveButton(DialogInterface.OnClickListener saveListener,
                                         DialogInterface.OnClickListener skipListener) {
            this.saveListener = saveListener;
            this.skipListener = skipListener;
            return this;
        }

        public Dialog create() {
            // Being non-cancelable, back and outside taps cannot close it, so the user must pick a
            // button. A null skip listener still closes the dialog when its button is tapped.
            return new AlertDialog.Builder(context)
                    .setTitle("注册成功")
                    .setMessage("是否保存账号截图到相册，以免忘记账号和密码？")
                    .setCancelable(false)
                    .setPositiveButton("保存截图", new DialogInterface.OnClickListener() {
                        // The capture runs before the caller's listener, so the image shows the
                        // screen as it was at the tap.
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            saveScreen();
                            if (saveListener != null)
                                saveListener.onClick(dialog, which);
                        }
                    })
                    .setNegativeButton("不保存", skipListener)
                    .create();
        }

        private void saveScreen() {
            View view = ((Activity) context).getWindow().getDecorView();
            // createBitmap rejects a zero width or height, so a view that has not been laid out
            // yet gives a 1×1 image instead of an exception.
            Bitmap bitmap = Bitmap.createBitmap(Math.max(view.getWidth(), 1), Math.max(view.getHeight(), 1),
                    Bitmap.Config.ARGB_8888);
            view.draw(new Canvas(bitmap));
            // The picture's title carries the current time in milliseconds, so repeated saves get
            // distinct titles.
            MediaStore.Images.Media.insertImage(context.getContentResolver(), bitmap,
                    "account_" + System.currentTimeMillis(), "账号截图");
        }
    }
}
