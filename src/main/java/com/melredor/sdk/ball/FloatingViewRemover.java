package com.melredor.sdk.ball;

final class FloatingViewRemover implements Runnable {
    final FloatingView floatingView;
    // The icon shown when remove() was called; a later add() puts up a new one that stays.
    final FloatingMagnetView magnetView;

    FloatingViewRemover(FloatingView view) {
        this.floatingView = view;
        this.magnetView = view.magnetView;
    }

    @Override
    public final void run() {
        try {
            this.floatingView.windowManager.removeView(this.magnetView);
        } catch (IllegalArgumentException e) {
            // Already removed, or never added to the window
        }
    }
}
