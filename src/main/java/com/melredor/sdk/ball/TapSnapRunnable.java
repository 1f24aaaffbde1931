/*
 * Posted by FloatingMagnetView after a release counted as a click, 1500 ms later for edge taps and
 * 200 ms for others; it starts the same 500 ms decelerating animator from the release X to 0 and
 * keeps it on the view for cancellation.
 */
package com.melredor.sdk.ball;

import android.animation.ObjectAnimator;
import android.view.animation.DecelerateInterpolator;

final class TapSnapRunnable implements Runnable {
    final FloatingMagnetView magnetView;
    final int startValue;


    TapSnapRunnable(FloatingMagnetView magnetView, int startValue) {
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
