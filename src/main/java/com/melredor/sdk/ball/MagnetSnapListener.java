/*
 * Listens to the snap animation of the floating icon and, when it ends, picks a resting position
 * from the release point held in the view's rawX and rawY. It pushes that position to the floating
 * window through updateX and updateY, and stores it in the SDK cache under int_floatview_x and
 * int_floatview_y. Landscape docks the icon to the left or right side, to the top edge, or to a
 * left fallback. Portrait docks it to a side, or else to the top edge. A cancelled animation
 * clears the animator's listeners and hands off to the view's cancel handler.
 */
package com.melredor.sdk.ball;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;

import com.melredor.sdk.MLSDK;
import com.melredor.sdk.log.LogUtil;

final class MagnetSnapListener extends AnimatorListenerAdapter {
    final FloatingMagnetView magnetView;

    MagnetSnapListener(FloatingMagnetView view) {
        this.magnetView = view;
    }

    @Override
    public final void onAnimationCancel(Animator animator) {
        // Clears every update and state listener from the snap animator, this one included, so
        // none of them is carried into a later run of the same animator.
        this.magnetView.snapAnimator.removeAllUpdateListeners();
        this.magnetView.snapAnimator.removeAllListeners();
        FloatingMagnetView.onSnapCancelled(this.magnetView);
    }

    @Override
    public final void onAnimationEnd(Animator animator) {
        super.onAnimationEnd(animator);
        // Runs the view's own finish step before the final position is chosen below.
        FloatingMagnetView.onSnapFinished(this.magnetView);
        LogUtil.d("imgHeight:" + this.magnetView.iconSize);
        LogUtil.d("mStatusBarHeight:" + this.magnetView.statusBarHeight);
        LogUtil.d("navigationHeight:" + this.magnetView.navigationBarHeight);
        LogUtil.d("mScreenWidth:" + this.magnetView.mScreenWidth);
        LogUtil.d("mScreenHeight:" + this.magnetView.screenHeight);
        LogUtil.d("screenWidth:" + this.magnetView.screenWidth);
        LogUtil.d("screenHeight:" + this.magnetView.maxHeight);
        // Reads the orientation from the SDK context's current configuration each time, so a
        // rotation since the drag began is taken into account.
        int orientation = MLSDK.getInstance().getContext().getResources().getConfiguration().orientation;
        // Fallback x used when the ball is dropped near a side edge at the top of the screen
        int x = 80;
        int y;
        // Orientation values 1 and 7 are treated as portrait, everything else as landscape
        if (orientation != Configuration.ORIENTATION_PORTRAIT && orientation != ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT) {
            // Landscape left side: a release left of mid-width and more than 80 below the status
            // bar. For example, with mScreenWidth 2000 and statusBarHeight 60, a release at (600,
            // 500) passes 600 < 1000 and 500 > 140, so x becomes minus half the icon and the icon
            // sits partly past the left edge.
            if (this.magnetView.rawX < this.magnetView.mScreenWidth / 2 && this.magnetView.rawY > this.magnetView.statusBarHeight + 80) {
                x = -this.magnetView.iconSize / 2;
                y = (int) this.magnetView.rawY;
                // A drop in the middle third of screenHeight moves up to one quarter, and rawY is
                // overwritten so the stored release point agrees. With screenHeight 1080, y 500
                // lies between 360 and 720, so it becomes 270.
                if (y > this.magnetView.screenHeight / 3 && y < this.magnetView.screenHeight * 2 / 3) {
                    this.magnetView.rawY = y = this.magnetView.screenHeight / 4;
                    FloatingView.get(MLSDK.getInstance().getContext()).updateY((int) this.magnetView.rawY);
                }
                // This check sees y after the quarter rule. With screenHeight 1080, status bar 60
                // and icon 120 the limit is 900, so a drop at 950 moves to 1080 * 4 / 5 = 864.
                if (y > this.magnetView.screenHeight - this.magnetView.statusBarHeight - this.magnetView.iconSize) {
                    y = this.magnetView.screenHeight * 4 / 5;
                    FloatingView.get(MLSDK.getInstance().getContext()).updateY(y);
                }
                FloatingView.get(MLSDK.getInstance().getContext()).updateX(x);
            } else if (this.magnetView.rawX > this.magnetView.mScreenWidth / 2 && this.magnetView.rawY > this.magnetView.statusBarHeight + 80) {
                // The right side is measured from screenWidth, not mScreenWidth, so half an icon
                // width is left short of it.
                x = this.magnetView.screenWidth - this.magnetView.iconSize / 2;
                y = (int) this.magnetView.rawY;
                if (y > this.magnetView.screenHeight / 3 && y < this.magnetView.screenHeight * 2 / 3) {
                    this.magnetView.rawY = y = this.magnetView.screenHeight / 4;
                    FloatingView.get(MLSDK.getInstance().getContext()).updateY((int) this.magnetView.rawY);
                }
                // Unlike the left side, this bottom limit also subtracts navigationBarHeight, so
                // the four-fifths rule starts higher up.
                if (y > this.magnetView.screenHeight - this.magnetView.statusBarHeight - this.magnetView.iconSize - this.magnetView.navigationBarHeight) {
                    y = this.magnetView.screenHeight * 4 / 5;
                    FloatingView.get(MLSDK.getInstance().getContext()).updateY(y);
                }
                FloatingView.get(MLSDK.getInstance().getContext()).updateX(x);
            } else if (this.magnetView.rawY < this.magnetView.statusBarHeight + 120) {
                // rawX is kept only when it is at least 40 from both sides of mScreenWidth;
                // otherwise the fallback x of 80 stays.
                if (!(this.magnetView.rawX < 40.0f) && !(this.magnetView.rawX > this.magnetView.mScreenWidth - 40)) {
                    x = (int) this.magnetView.rawX;
                }
                // Uses the view's measured height rather than iconSize, so half the view sits
                // above the top.
                y = -this.magnetView.getHeight() / 2;
                FloatingView.get(MLSDK.getInstance().getContext()).updateX(x);
                FloatingView.get(MLSDK.getInstance().getContext()).updateY(y);
            } else {
                // Reached when neither side rule nor the top rule matched, for example a release
                // exactly at mid-width well below the top. The icon docks left with an extra
                // offset of statusBarHeight.
                x = -this.magnetView.iconSize / 2 - this.magnetView.statusBarHeight;
                y = (int) this.magnetView.rawY;
                if (y > this.magnetView.screenHeight / 3 && y < this.magnetView.screenHeight * 2 / 3) {
                    this.magnetView.rawY = y = this.magnetView.screenHeight / 4;
                    FloatingView.get(MLSDK.getInstance().getContext()).updateY((int) this.magnetView.rawY);
                }
                if (y > this.magnetView.screenHeight - this.magnetView.statusBarHeight - this.magnetView.iconSize) {
                    y = this.magnetView.screenHeight * 4 / 5;
                    FloatingView.get(MLSDK.getInstance().getContext()).updateY(y);
                }
                FloatingView.get(MLSDK.getInstance().getContext()).updateX(x);
            }
        } else {
            if (this.magnetView.rawX < this.magnetView.mScreenWidth / 2 && this.magnetView.rawY > this.magnetView.statusBarHeight + 80) {
                x = -this.magnetView.iconSize / 2;
                y = (int) this.magnetView.rawY;
                // Portrait has no middle-third rule; only the bottom limit, including the
                // navigation bar, moves y to four fifths.
                if (y > this.magnetView.screenHeight - this.magnetView.statusBarHeight - this.magnetView.iconSize - this.magnetView.navigationBarHeight) {
                    y = this.magnetView.screenHeight * 4 / 5;
                }
            } else if (this.magnetView.rawX > this.magnetView.mScreenWidth / 2 && this.magnetView.rawY > this.magnetView.statusBarHeight + 80) {
                // Portrait measures the right side from mScreenWidth.
                x = this.magnetView.mScreenWidth - this.magnetView.iconSize / 2;
                y = (int) this.magnetView.rawY;
                if (y > this.magnetView.screenHeight - this.magnetView.statusBarHeight - this.magnetView.iconSize - this.magnetView.navigationBarHeight) {
                    y = this.magnetView.screenHeight * 4 / 5;
                }
            } else {
                x = (int) this.magnetView.rawX;
                // Portrait top edge: a release in the middle third is pulled left. With
                // mScreenWidth 1080 and icon 120, rawX 500 lies between 360 and 720, so x becomes
                // 240. Releases within one icon of either side are clamped to iconSize or
                // mScreenWidth - iconSize.
                if (this.magnetView.rawX > this.magnetView.mScreenWidth / 3 && this.magnetView.rawX < this.magnetView.mScreenWidth * 2 / 3) {
                    x = this.magnetView.mScreenWidth / 3 - this.magnetView.iconSize;
                } else if (this.magnetView.rawX < this.magnetView.iconSize || this.magnetView.rawX > this.magnetView.mScreenWidth - this.magnetView.iconSize) {
                    if (this.magnetView.rawX < this.magnetView.iconSize) {
                        x = this.magnetView.iconSize;
                    }
                    if (this.magnetView.rawX > this.magnetView.mScreenWidth - this.magnetView.iconSize) {
                        x = this.magnetView.mScreenWidth - this.magnetView.iconSize;
                    }
                }
                y = -this.magnetView.iconSize / 2;
                FloatingView.get(MLSDK.getInstance().getContext()).updateX(x);
                FloatingView.get(MLSDK.getInstance().getContext()).updateY(y);
            }
            // The side branches above set no position themselves, so the portrait result is
            // applied here for each branch.
            FloatingView.get(MLSDK.getInstance().getContext()).updateX(x);
            FloatingView.get(MLSDK.getInstance().getContext()).updateY(y);
        }
        LogUtil.d("int_floatview_x:" + String.valueOf(x));
        LogUtil.d("int_floatview_y:" + String.valueOf(y));
        // Dims the floating window to half opacity once it has come to rest.
        FloatingView.get(MLSDK.getInstance().getContext()).setAlpha(0.5f);
        // Stores the position as strings. A page can read the same values through the getCache
        // prompt action when extraParams lacks the key.
        MLSDK.getInstance().setCache("int_floatview_x", String.valueOf(x));
        MLSDK.getInstance().setCache("int_floatview_y", String.valueOf(y));
    }
}
