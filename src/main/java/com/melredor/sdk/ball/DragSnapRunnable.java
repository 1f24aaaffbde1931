/*
 * Posted by FloatingMagnetView 500 ms after a release that is not a click; it builds a 500 ms
 * decelerating integer animator from the release X down to 0 and keeps it on the view, where the
 * next touch-down cancels it.
 */
package com.melredor.sdk.ball;

import android.animation.ObjectAnimator;
import android.view.animation.DecelerateInterpolator;

final class DragSnapRunnable implements Runnable {
    final FloatingMagnetView magnetView;
    final int startValue;

    DragSnapRunnable(FloatingMagnetView magnetView, int startValue) {
        this.magnetView = magnetView;
        this.startValue = startValue;
    }

    public final void run() {
        if (magnetView.interpolator == null) {
            magnetView.interpolator = new DecelerateInterpolator();
        }
        magnetView.snapAnimator = ObjectAnimator.ofInt(startValue, 0);
        magnetView.snapAnimator.setInterpolator(magnetView.interpolator);
        magnetView.snapAnimator.addListener(new MagnetSnapListener(magnetView));
        magnetView.snapAnimator.setDuration(500).start();
    }
}
