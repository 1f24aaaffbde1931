/*
 * Callback for a tap on the float ball; it receives the ball's magnet view.
 */
package com.melredor.sdk.ball;

public interface MLFloatClickListener {
    void onClick(FloatingMagnetView magnetView);
}
