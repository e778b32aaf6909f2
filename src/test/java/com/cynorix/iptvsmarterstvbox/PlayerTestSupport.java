package com.cynorix.iptvsmarterstvbox;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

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
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Moves the clock by ms, running what falls due on the main looper. */
    public static void advance(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
