/*
 * Returns the Application of the activity that MLSDK holds as its context.
 */
package com.melredor.sdk.ball.utils;

import android.app.Application;

import com.melredor.sdk.MLSDK;

public class GetApplication {

    public static Application get() {
        return MLSDK.getInstance().getContext().getApplication();
    }
}
