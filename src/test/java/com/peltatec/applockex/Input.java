/*
 * Simulates touch input for the tests. press finds buttons by their visible text and clicks them,
 * and draw sends a single touch gesture across the pattern dots.
 */
package com.peltatec.applockex;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.peltatec.applockex.locker.lock.PatternView;

/** What a user's finger does: pressing labelled keys and drawing over a pattern grid. */
final class Input {

    static void press(View root, String... labels) {
        for (String label : labels) {
            find(root, label).performClick();
        }
    }

    /**
     * Searches depth-first in child order and returns the first Button whose text equals label, or
     * null. press then fails with a NullPointerException, so every label must be on screen.
     */
    private static Button find(View view, String label) {
        if (view instanceof Button && label.equals(((Button) view).getText().toString())) {
            return (Button) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = find(((ViewGroup) view).getChildAt(i), label);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Drags a finger through the centres of the given dots of a 3 by 3 grid. */
    static void draw(PatternView view, int... dots) {
        float cell = view.getWidth() / 3f;
        // Sends one event per dot plus a closing UP at the last dot: for 0, 3, 6, 7 that is DOWN
        // at 0, MOVE at 3, 6 and 7, then UP at 7. At least one dot is needed, since an empty array
        // would make it read dots[-1].
        for (int i = 0; i < dots.length + 1; i++) {
            int dot = dots[Math.min(i, dots.length - 1)];
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == dots.length ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            long now = SystemClock.uptimeMillis();
            // The column is dot % 3 and the row is dot / 3, and the width is used for both, so the
            // grid is taken as square. With a width of 300 pixels, dot 7 lands at x 150, y 250.
            view.dispatchTouchEvent(MotionEvent.obtain(now, now, action,
                    (dot % 3 + 0.5f) * cell, (dot / 3 + 0.5f) * cell, 0));
        }
    }
}
