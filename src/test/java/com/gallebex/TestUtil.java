/*
 * Polling helpers for Robolectric tests. waitFor alternates advancing the main looper's clock with
 * real sleeps, so background threads can post their results. showsText searches a view tree for
 * visible text.
 */
package com.gallebex;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.concurrent.Callable;

/** Waits for work that the app does on background threads and hands back to the main looper. */
public final class TestUtil {

    private TestUtil() {
    }

    /** Runs the main looper, its clock going on, until the condition holds; fails after five seconds. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500; i++) {
            // Advancing the clock by 10 ms on each pass gives the 500 passes five seconds of
            // looper time and runs any delayed posts that fall due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.call()) {
                return;
            }
            // A real sleep lets background threads make progress between passes.
            Thread.sleep(10);
        }
        assertTrue("timed out", condition.call());
    }

    /** Whether a shown view under root has this text, such as a Snackbar's, once the main looper is idle. */
    public static boolean showsText(View root, String text) {
        shadowOf(Looper.getMainLooper()).idle();
        // isShown is false when the view or any ancestor is hidden, so text in a hidden view never
        // counts.
        if (root instanceof TextView && root.isShown() && text.equals(((TextView) root).getText().toString())) {
            return true;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                if (showsText(((ViewGroup) root).getChildAt(i), text)) return true;
            }
        }
        return false;
    }
}
