/*
 * Static helpers that drive Robolectric's paused main looper from a test. waitFor polls a
 * condition in real time while draining queued main-thread work, advance moves the looper clock,
 * and swipeUp feeds a fixed touch sequence; RunScreen and SampleData use them.
 */
package com.cynorix.iptvsmarterstvbox;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Lets a Robolectric test wait for what the libVLC stand-in reports from its opening thread, and
 * move the clock for the screens' delayed work.
 */
public final class PlayerTestSupport {

    private PlayerTestSupport() {
    }

    /** Runs the main looper until the condition holds; the stand-in opens media on its own thread. */
    public static void waitFor(BooleanSupplier condition) {
        // Ten-second real-time deadline, checked before each sleep, so a condition that stays
        // false ends in an AssertionError instead of a hang.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            // Idling after the sleep runs whatever the background thread posted meanwhile, which
            // the condition may depend on.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Moves the clock by ms, running what falls due on the main looper. */
    public static void advance(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Drags a finger up the view at x, from y 300 to 100: a volume swipe on its right half. */
    public static void swipeUp(View view, float x) {
        long t = SystemClock.uptimeMillis();
        // All four events share down time t; each later event is 50 ms on and 100 pixels higher.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 300, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, 200, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, x, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, x, 100, 0));
    }
}
