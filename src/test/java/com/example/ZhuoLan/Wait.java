package com.example.ZhuoLan;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.Spinner;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Lets background network threads run while the main looper handles what they post; the looper's
 * clock moves on with the wall clock, so layout passes and delayed messages run too.
 */
public final class Wait {
    private Wait() {
    }

    public static void until(String what, BooleanSupplier condition) {
        // The deadline is wall time: up to 5 s of steps, and the condition is checked after each
        // step before the time limit is.
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            step();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
        }
    }

    /** Selects a spinner item and lets the layout pass that reports the selection run. */
    public static void select(Spinner spinner, int position) {
        spinner.setSelection(position);
        // The selection is reported by a layout pass, so the listener has not run until the looper
        // gets this time.
        idleFor(50);
    }

    private static void step() {
        // The sleep gives background threads time to post, and the looper then moves its clock by
        // the same 20 ms so delayed messages stay in step.
        pause(20);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /** Runs the main looper for a while, for checks that something does not happen. */
    public static void idleFor(long millis) {
        long end = System.currentTimeMillis() + millis;
        // At least one step runs, even for 0 ms.
        do {
            step();
        } while (System.currentTimeMillis() < end);
    }

    private static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // An interrupt fails the test, so a wait can never be silently cut short.
            throw new AssertionError(e);
        }
    }
}
