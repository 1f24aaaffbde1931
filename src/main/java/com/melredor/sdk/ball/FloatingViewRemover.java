package com.melredor.sdk.ball;

final class FloatingViewRemover implements Runnable {
    final FloatingView floatingView;

    FloatingViewRemover(FloatingView view) {
        super();
        this.floatingView = view;
    }

    @Override
    public final void run() {
        this.floatingView.windowManager.removeView(this.floatingView.magnetView);
    }
}
