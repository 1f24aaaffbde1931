/*
 * Static helpers for screen geometry and display cutout detection, plus one static slot holding an
 * Activity through setActivity and getActivity. On Android P and later, cutout detection uses the
 * platform DisplayCutout API. On older releases it branches on Build.MANUFACTURER to vendor probes
 * that use reflection, a system feature or a framework resource; each probe reports false when it
 * throws. getStatusBarHeight builds on isHasCutOut and returns the status bar dimension only when
 * a cutout is found. Other helpers convert between dp and px, read the real display size, set the
 * short-edges cutout mode, and add a private window flag by reflection.
 */
package com.melredor.sdk.ball.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.DisplayCutout;
import android.view.Window;
import android.view.WindowManager;

import com.melredor.sdk.log.Log;
import com.melredor.sdk.log.LogUtil;
import com.melredor.sdk.utils.StringUtils;

import java.lang.reflect.Field;
import java.util.List;

public class SystemUtils {
    /**
     * Holds whatever was last passed to setActivity, and null until then.
     */
    private static Activity currentActivity = null;

    private static boolean hasCutoutResource(Activity activity) {
        boolean hasCutout = false;
        try {
            Resources resources = activity.getResources();
            // getIdentifier returns 0 for a missing resource, so only an existing, non-empty
            // framework string counts as a cutout.
            int identifier = resources.getIdentifier("config_mainBuiltInDisplayCutout", "string", "android");
            String string = identifier > 0 ? resources.getString(identifier) : null;
            if (string != null && !TextUtils.isEmpty(string)) {
                hasCutout = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return hasCutout;
    }

    public static int dip2px(Context context, float dp) {
        // Adding 0.5 before truncation rounds to the nearest pixel: 10 dp at density 2.75 is 27.5
        // + 0.5, giving 28.
        return (int) ((dp * context.getResources().getDisplayMetrics().density) + 0.5f);
    }

    public static void enableDisplayCutoutMode(Window window) {
        // Does nothing below API 28; setAttributes is needed for the window to apply the changed
        // mode.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams attributes = window.getAttributes();
            attributes.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            window.setAttributes(attributes);
        }
    }

    public static void enableDisplayCutoutMode(WindowManager.LayoutParams layoutParams) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Only edits the params; the caller must still apply them to a window.
            layoutParams.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }
    }

    public static Activity getActivity() {
        return currentActivity;
    }

    public static int getMaxHeight(Context context) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealMetrics(displayMetrics);
        return displayMetrics.heightPixels;
    }

    public static int getMaxWidth(Context context) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealMetrics(displayMetrics);
        return displayMetrics.widthPixels;
    }

    public static int getStatusBarHeight(Activity activity) {
        // Returns 0 when there is no cutout, when activity is null, or when the dimension resource
        // is missing.
        if (isHasCutOut(activity)) {
            Log.d("sdf001", "有刘海");
            if (activity != null) {
                int identifier = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
                if (identifier > 0) {
                    return activity.getResources().getDimensionPixelSize(identifier);
                }
            }
        }
        return 0;
    }

    public static boolean hwCutout(Activity activity) {
        boolean hasNotch = false;
        try {
            // Loads the vendor class through the activity's class loader and calls its static
            // method; a missing class or method leaves false.
            Class notchUtilClass = activity.getClassLoader().loadClass("com.huawei.android.util.HwNotchSizeUtil");
            hasNotch = (Boolean) notchUtilClass.getMethod("hasNotchInScreen").invoke(notchUtilClass);
        } catch (Exception e) {
        }
        return hasNotch;
    }

    public static boolean isFullScreen(Context context) {
        // Only an Activity can be reported full screen; any other context gives false.
        return (context instanceof Activity) && (((Activity) context).getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
    }

    public static boolean isHasCutOut(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try {
                LogUtil.d("VERSION_CODES.P");
                // If the decor view is not attached yet, the insets are null and the exception
                // path returns false.
                DisplayCutout displayCutout = activity.getWindow().getDecorView().getRootWindowInsets().getDisplayCutout();
                if (displayCutout != null) {
                    List<Rect> boundingRects = displayCutout.getBoundingRects();
                    if (boundingRects != null && boundingRects.size() > 0) {
                        return true;
                    }
                }
            } catch (Exception e) {
            }
            LogUtil.d("VERSION_CODES.P false");
            return false;
        }
        // Pre-P path: the manufacturer is compared ignoring case, and unknown or empty values give
        // false.
        String manufacturer = Build.MANUFACTURER;
        if (StringUtils.isNullOrEmpty(manufacturer)) {
            return false;
        }
        if (manufacturer.equalsIgnoreCase("HUAWEI")) {
            return hwCutout(activity);
        }
        if (manufacturer.equalsIgnoreCase("xiaomi")) {
            return xiaomiCutout(activity);
        }
        if (manufacturer.equalsIgnoreCase("oppo")) {
            return oppoCutout(activity);
        }
        if (manufacturer.equalsIgnoreCase("vivo")) {
            return vivoCutout(activity);
        }
        return manufacturer.equalsIgnoreCase("samsung") ? hasCutoutResource(activity) : false;
    }

    public static boolean isHuawei(Activity activity) {
        boolean isHuawei = false;
        try {
            // Reads only Build.MANUFACTURER, compared ignoring case.
            if (Build.MANUFACTURER.equalsIgnoreCase("huawei")) {
                isHuawei = true;
            }
        } catch (Exception e) {
        }
        return isHuawei;
    }

    public static boolean oppoCutout(Activity activity) {
        try {
            // Relies on a vendor system feature flag; any exception gives false.
            return activity.getPackageManager().hasSystemFeature("com.oppo.feature.screen.heteromorphism");
        } catch (Exception e) {
            return false;
        }
    }

    public static int px2dip(Context context, float px) {
        // Inverse of dip2px, with the same round-to-nearest step.
        return (int) ((px / context.getResources().getDisplayMetrics().density) + 0.5f);
    }

    public static void setActivity(Activity activity) {
        currentActivity = activity;
    }

    public static void setCenter(WindowManager.LayoutParams layoutParams) {
        try {
            Class cls = Class.forName("android.view.WindowManager$LayoutParams");
            Field field = cls.getField("privateFlags");
            // ORs the named private flag into privateFlags via reflection; if either field is
            // missing, the params stay unchanged and no error is raised.
            field.setInt(layoutParams, field.getInt(layoutParams) | cls.getField("PRIVATE_FLAG_NO_MOVE_ANIMATION").getInt(layoutParams));
        } catch (Exception e) {
        }
    }

    public static boolean vivoCutout(Activity activity) {
        boolean hasNotch = false;
        try {
            Class cls = Class.forName("android.util.FtFeature");
            // Calls the static vendor method with the class as receiver; a missing class or method
            // leaves false.
            hasNotch = (Boolean) cls.getMethod("isFeatureSupport", int.class).invoke(cls, 32);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return hasNotch;
    }

    public static boolean xiaomiCutout(Activity activity) {
        boolean hasNotch = false;
        try {
            Class cls = Class.forName("android.os.SystemProperties");
            // Reads the property through the hidden SystemProperties.getInt with default 0, and
            // only the value 1 counts as a cutout.
            if ((Integer) cls.getMethod("getInt", String.class, int.class).invoke(cls, "ro.miui.notch", 0) == 1) {
                hasNotch = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return hasNotch;
    }
}
