/*
 * Process-wide owner of the floating icon window: a lazily created singleton holding the
 * WindowManager and one reused LayoutParams object. add() fills those params, picks a start
 * position from cached coordinates or the screen width, detaches any previous icon and attaches a
 * new MLFloatingView at half alpha. The update methods then move that window by mutating the same
 * params and calling updateViewLayout, remembering the last coordinates for getX and getY, while
 * remove() hands detachment to the main looper.
 */
package com.melredor.sdk.ball;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.melredor.menusdk.UiUtil;
import com.melredor.sdk.MLSDK;
import com.melredor.sdk.ball.utils.GetApplication;
import com.melredor.sdk.ball.utils.SystemUtils;
import com.melredor.sdk.utils.ResourceHelper;
import com.melredor.sdk.utils.StringUtils;

public class FloatingView implements IFloatingView {
    @SuppressLint("StaticFieldLeak")
    private static FloatingView instance;
    final WindowManager windowManager;
    private final WindowManager.LayoutParams layoutParams;
    FloatingMagnetView magnetView;
    private MLFloatingView floatIconView;
    /**
     * Last coordinates passed to an update method; add() does not set them, so they stay 0 until
     * the first move.
     */
    private int xPos, yPos;

    private FloatingView(Context context) {
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        layoutParams = new WindowManager.LayoutParams();
    }

    public static FloatingView get(Context context) {
        if (instance == null) {
            synchronized (FloatingView.class) {
                if (instance == null) {
                    instance = new FloatingView(context);
                }
            }
        }
        return instance;
    }

    public FloatingView add() {
        Log.e("test", "add...");
        WindowManager.LayoutParams params = layoutParams;
        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // Not focusable and not touch-modal, so key input and touches outside the icon reach the
        // app underneath; no-limits lets the window extend past the screen, so negative offsets
        // can place it partly off-screen.
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        params.type = WindowManager.LayoutParams.TYPE_APPLICATION;
        params.gravity = Gravity.TOP | Gravity.START;
        String cachedX = MLSDK.getInstance().getCache("int_floatview_x");
        String cachedY = MLSDK.getInstance().getCache("int_floatview_y");
        Log.d("sdf001","int_floatview_x:"+cachedX+" int_floatview_y:"+cachedY);
        // Both cached values must be non-empty; one that fails to parse, such as "12a", drops to
        // the fallback of half an icon past the left edge at Y 80.
        if(!StringUtils.isNullOrEmpty(cachedY) && !StringUtils.isNullOrEmpty(cachedX)) {
            try {
                layoutParams.x = Integer.valueOf(cachedX);
                layoutParams.y = Integer.valueOf(cachedY);
            } catch (Exception ex) {
                layoutParams.x = -UiUtil.dp2px(MLSDK.getInstance().getContext(), 45) / 2;
                layoutParams.y = 80;
            }
        } else {
            // Without a cache the icon starts at a sixth of the max width in portrait (180 px on
            // 1080) or a quarter in landscape (480 px on 1920), half an icon above the top.
            if (MLSDK.getInstance().getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT || MLSDK.getInstance().getContext().getResources().getConfiguration().orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT) {
                layoutParams.x = SystemUtils.getMaxWidth(GetApplication.get()) / 6;
            } else {
                layoutParams.x = SystemUtils.getMaxWidth(GetApplication.get()) / 4;
            }
            layoutParams.y = - UiUtil.dp2px(MLSDK.getInstance().getContext(), 45) / 2;
        }

        if (SystemUtils.isFullScreen(MLSDK.getInstance().getContext())) {
            layoutParams.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            SystemUtils.enableDisplayCutoutMode(layoutParams);
        }
        if ((layoutParams.gravity & Gravity.CENTER) == Gravity.CENTER) {
            SystemUtils.setCenter(layoutParams);
        }
        layoutParams.format = PixelFormat.RGBA_8888;
        // 移除已存在的view
        synchronized (this) {
            try {
                // 移除已存在的view
                if (magnetView != null) {
                    windowManager.removeView(magnetView);
                    magnetView = null;
                }
            } catch (Exception e) {
            }
            // 添加悬浮View
            floatIconView = new MLFloatingView(GetApplication.get(), ResourceHelper.getIdentifier(GetApplication.get().getApplicationContext(), "R.layout.ml_float_icon_view"));
            // Both fields point at the new view: setAlpha goes through floatIconView, while
            // listener, getView and the updates use magnetView.
            magnetView = floatIconView;
            floatIconView.setImageAlpha(0.5f);
            Log.d("test", "addViewToWindow..."+layoutParams.x);
            windowManager.addView(magnetView, layoutParams);
        }

        return this;
    }

    public FloatingView customView(int id) {
        return this;
    }

    /**
     * Only swaps the reference used by listener, getView and the updates; the given view is not
     * attached to the window.
     */
    public FloatingView customView(FloatingMagnetView root) {
        magnetView = root;
        return this;
    }

    public FloatingView icon(int id) {
        return this;
    }

    public FloatingView layoutParams(ViewGroup.LayoutParams params) {
        return this;
    }

    public FloatingView listener(MLFloatClickListener magnetViewListener) {
        if (magnetView != null) {
            magnetView.setMagnetViewListener(magnetViewListener);
        } else {
            Log.e("MLSDK", "mEnFloatingView is null");
        }
        return this;
    }

    public int getX() {
        return xPos;
    }

    public int getY() {
        return yPos;
    }

    public FloatingMagnetView getView() {
        return magnetView;
    }

    public FloatingView remove() {
        // The removal runs on the main thread whatever thread calls remove().
        new Handler(Looper.getMainLooper()).post(new FloatingViewRemover(this));
        return this;
    }

    /**
     * Each update needs a view attached by add(); the params are the same object given to addView,
     * so changes accumulate.
     */
    public void updateX(int x) {
        WindowManager.LayoutParams params = layoutParams;
        xPos = x;
        params.x = xPos;
        windowManager.updateViewLayout(magnetView, params);
    }

    public void updateXY(int x, int y) {
        WindowManager.LayoutParams params = layoutParams;
        xPos = x;
        params.x = xPos;
        yPos = y;
        params.y = yPos;
        windowManager.updateViewLayout(magnetView, params);
    }

    public void updateY(int y) {
        WindowManager.LayoutParams params = layoutParams;
        yPos = y;
        params.y = yPos;
        windowManager.updateViewLayout(magnetView, params);
    }
    public void setAlpha(float alpha){
        if(floatIconView!=null)
        {
            floatIconView.setImageAlpha(alpha);
        }
    }
}
