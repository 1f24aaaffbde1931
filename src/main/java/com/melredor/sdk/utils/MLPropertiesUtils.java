/*
 * Returns true only when the SDK param isSLMoGuang equals "true", ignoring case.
 */
package com.melredor.sdk.utils;

import com.melredor.sdk.MLSDK;

public class MLPropertiesUtils {

    public static boolean getIsSLMoGuang() {
        return "true".equalsIgnoreCase(MLSDK.getInstance().getSDKParams().getString("isSLMoGuang"));
    }
}
