package com.melredor.sdk.ball;

/**
 * The float ball's window: add it, listen to taps on it, reach its view and remove it.
 */
public interface IFloatingView {
    FloatingView add();

    FloatingView remove();

    FloatingView listener(MLFloatClickListener magnetViewListener);

    FloatingMagnetView getView();
}
