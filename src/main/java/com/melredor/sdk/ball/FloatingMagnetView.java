/*
 * Turns raw touch events on the floating icon into window moves on the FloatingView singleton. A
 * touch-down cancels queued snaps and any running snap animator, restores full alpha and pushes
 * the window inward when the finger lands within half an icon of the left, right or top edge;
 * moves recentre the window under the finger inside clamped bounds. A release caches Y and posts a
 * delayed snap, firing the click listener only for quick, short taps that began away from an edge.
 */
package com.melredor.sdk.ball;

import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.melredor.menusdk.UiUtil;
import com.melredor.sdk.MLSDK;
import com.melredor.sdk.ball.utils.SystemUtils;

public class FloatingMagnetView extends FrameLayout {
    /**
     * Handler on the constructing thread's looper that queues the snap runnables; touch-down
     * clears everything queued on it.
     */
    private final Handler handler;
    private float viewX, viewY;
    float downRawX;
    float downRawY;
    private long touchDownTime;
    protected int screenWidth;
    int maxHeight;
    int statusBarHeight;
    /**
     * Icon size in pixels for 45 dp; half of it is the edge margin tested on touch-down.
     */
    int iconSize;
    int screenHeight;
    int navigationBarHeight;
    protected int mScreenWidth;
    private MLFloatClickListener clickListener;

    public FloatingMagnetView(Context context) {
        this(context, null);
    }

    public FloatingMagnetView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FloatingMagnetView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        handler = new Handler();
        statusBarHeight = SystemUtils.getStatusBarHeight(MLSDK.getInstance().getContext());
        navigationBarHeight = UiUtil.getNavigationBarHeight(MLSDK.getInstance().getContext());
        iconSize = UiUtil.dp2px(MLSDK.getInstance().getContext(), 45);
        this.setClickable(true);
        updateSize();
    }

    /**
     * Time half of the click test: released under 300 ms after touch-down; onTouchEvent further
     * rejects moves over 8 dp.
     */
    protected boolean isOnClickEvent() {
        return System.currentTimeMillis() - touchDownTime < 300;
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateSize();
    }

    TimeInterpolator interpolator;
    ValueAnimator snapAnimator;
    float rawX;
    float rawY;

    public static final int MARGIN_EDGE = 13;
    /**
     * 0 when the touch-down was near an edge and the window was pushed inward, 1 otherwise; only 1
     * lets a tap reach the click listener.
     */
    int clickState;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getRawX();
        float y = event.getRawY();
        viewX = getX();
        viewY = getY();
        rawX = event.getRawX();
        rawY = event.getRawY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downRawX = x;
                downRawY = y;
                handler.removeCallbacksAndMessages(null);
                if (snapAnimator != null && snapAnimator.isRunning()) {
                    snapAnimator.cancel();
                }
                updateSize();
                FloatingView.get(MLSDK.getInstance().getContext()).setAlpha(1.0f);
                touchDownTime = System.currentTimeMillis();
                // With iconSize 90 the margin is 45: a down at rawY 40 moves Y to 80 first,
                // otherwise rawX 30 moves X to 80, and a point within 45 of the right edge moves X
                // to screenWidth minus 135.
                if (rawX <= iconSize / 2 || Math.abs(SystemUtils.getMaxWidth(this.getContext()) - rawX) < iconSize / 2
                        || rawY <= iconSize / 2) {
                    clickState = 0;
                    if (rawY <= iconSize / 2) {
                        FloatingView.get(MLSDK.getInstance().getContext()).updateY(80);
                    } else {
                        if (rawX <= iconSize / 2)
                            FloatingView.get(MLSDK.getInstance().getContext()).updateX(80);
                        else
                            FloatingView.get(MLSDK.getInstance().getContext()).updateX(screenWidth - iconSize / 2 * 3);
                    }
                } else {
                    clickState = 1;
                }
                Log.d("sdf001", "clickTime：" + clickState);
                break;
            case MotionEvent.ACTION_MOVE:
                //移动icon
                int nx = (int) (event.getRawX() - (getWidth() / 2));
                int ny = (int) (event.getRawY() - (getHeight() / 2));
                // The clamps substitute fixed values rather than edges: negative Y becomes the
                // status bar height, Y past screenHeight minus the status bar becomes screenHeight
                // minus 90, X past mScreenWidth minus half the width becomes mScreenWidth,
                // negative X becomes 40.
                if (ny < 0) ny = statusBarHeight;
                if (ny > screenHeight - statusBarHeight) ny = screenHeight - 90;
                if (nx > mScreenWidth - (getWidth() / 2)) nx = mScreenWidth;
                if (nx < 0) nx = 40;

                FloatingView.get(MLSDK.getInstance().getContext()).updateXY(nx, ny);

                break;
            case MotionEvent.ACTION_UP:
                int releaseX = (int) event.getRawX();
                // Only Y is cached here; FloatingView.add reuses a saved position only when both
                // int_floatview_x and int_floatview_y are present.
                MLSDK.getInstance().setCache("int_floatview_y", (int) event.getRawY() + "");
                boolean isClick = isOnClickEvent();
                // 8 dp converts with the display density, e.g. 24 px at density 3.0; moving
                // farther on either axis makes it a drag even inside 300 ms.
                if (Math.abs(x - downRawX) > TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                        8, MLSDK.getInstance().getContext().getResources().getDisplayMetrics())
                        || Math.abs(y - downRawY) > TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                        8, MLSDK.getInstance().getContext().getResources().getDisplayMetrics())) {
                    // 不是点击事件
                    isClick = false;
                }
                if (!isClick) {
                    handler.postDelayed(new DragSnapRunnable(this, releaseX), 500);
                } else {
                    // Edge taps wait 1500 ms before snapping, other taps 200 ms.
                    long delay = 1500L;
                    if (clickState == 0) {
                        delay = 1500L;
                    } else delay = 200L;
                    // 开启定时任务，靠边缘移动动画
                    handler.postDelayed(new TapSnapRunnable(this, releaseX), delay);
                    if (clickState == 1) {
                        dealClickEvent();
                    }
                }
                break;
        }
        return false;
    }

    private void dealClickEvent() {
        if (clickListener != null) {
            Log.e("test", "dealClickEvent");
            clickListener.onClick(this);
        } else {
            Log.e("test", "dealClickEvent is null");
        }
    }

    static void onSnapCancelled(FloatingMagnetView view) {
        view.snapAnimator = null;
    }

    static void onSnapFinished(FloatingMagnetView view) {
        view.snapAnimator = null;
    }

    public void setMagnetViewListener(MLFloatClickListener magnetViewListener) {
        this.clickListener = magnetViewListener;
    }

    /**
     * Runs from the constructor, onConfigurationChanged and each touch-down, so the bounds follow
     * rotation.
     */
    protected void updateSize() {
        screenWidth = SystemUtils.getMaxWidth(this.getContext());
        maxHeight = SystemUtils.getMaxHeight(this.getContext());
        mScreenWidth = UiUtil.getScreenSize(MLSDK.getInstance().getContext())[0];
        screenHeight = UiUtil.getScreenSize(MLSDK.getInstance().getContext())[1];
    }
}
