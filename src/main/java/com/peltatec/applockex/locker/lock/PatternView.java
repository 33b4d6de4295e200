/*
 * Tracks a touch from down to up, adding each dot the finger passes near to an ordered list with
 * no repeats, and reports begin, first dot and completion to a listener. onDraw paints lines
 * between the dots in order, plus a trailing line to the finger while drawing, then all the dots.
 * The display mode picks the colour. Stealth hides the pattern, and error stealth hides the wrong
 * colour. The pattern is read back as a string, and a wrong one can be cleared after a delay.
 */
package com.peltatec.applockex.locker.lock;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A square grid of size by size dots on which a finger draws a pattern. A dot is chosen when the
 * finger comes within a third of a cell of its centre; the pattern is the chosen dots in order.
 */
public class PatternView extends View {

    public enum DisplayMode {
        Correct, Wrong
    }

    public interface OnPatternListener {
        void onPatternBegin();

        void onPatternCleared();

        void onPatternStarted();

        void onPatternComplete();
    }

    /**
     * Dot indexes count row by row: index = row * size + column.
     */
    private final List<Integer> pattern = new ArrayList<Integer>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Runnable clearRunnable = new Runnable() {
        @Override
        public void run() {
            clearPattern();
        }
    };

    private OnPatternListener listener;
    private DisplayMode displayMode = DisplayMode.Correct;
    private Bitmap selectedBitmap;
    private int size = 3;
    private boolean inputEnabled;
    /**
     * True between down and up; only then does onDraw add the line to the finger.
     */
    private boolean drawing;
    private boolean stealthMode;
    private boolean errorStealthMode;
    private boolean tactileFeedback;
    private float fingerX;
    private float fingerY;

    public PatternView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void setOnPatternListener(OnPatternListener listener) {
        this.listener = listener;
    }

    public void setSize(int size) {
        this.size = size;
        invalidate();
    }

    public void setSelectedBitmap(Bitmap bitmap) {
        selectedBitmap = bitmap;
    }

    public void setInStealthMode(boolean stealthMode) {
        this.stealthMode = stealthMode;
    }

    public void setInErrorStealthMode(boolean errorStealthMode) {
        this.errorStealthMode = errorStealthMode;
    }

    public void setTactileFeedbackEnabled(boolean enabled) {
        tactileFeedback = enabled;
    }

    public void enableInput() {
        inputEnabled = true;
    }

    public void setDisplayMode(DisplayMode mode) {
        displayMode = mode;
        invalidate();
    }

    /** The chosen dots in drawn order, each as one character: its index in base 36. */
    public String getPatternString() {
        StringBuilder text = new StringBuilder();
        for (int dot : pattern) {
            // Example: on a 3 by 3 grid, top-left, centre, bottom-right gives dots 0, 4, 8 and the
            // string "048". From index 10 on, the digits continue as letters, so one character per
            // dot holds indexes up to 35, which is a 6 by 6 grid.
            text.append(Character.forDigit(dot, Character.MAX_RADIX));
        }
        return text.toString();
    }

    public void clearPattern() {
        pattern.clear();
        // Resetting to Correct means a Wrong display ends with the clear.
        displayMode = DisplayMode.Correct;
        invalidate();
        if (listener != null) listener.onPatternCleared();
    }

    public void clearPatternDelayed(long delayMillis) {
        // The same Runnable is posted each time, so cancelPendingClear removes every pending clear
        // at once.
        postDelayed(clearRunnable, delayMillis);
    }

    public void cancelPendingClear() {
        removeCallbacks(clearRunnable);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The view is a square with the smaller of the two offered sizes, so the cell size can
        // come from the width alone.
        int side = Math.min(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
        setMeasuredDimension(side, side);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!inputEnabled) {
            return false;
        }
        fingerX = event.getX();
        fingerY = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                pattern.clear();
                drawing = true;
                if (listener != null) listener.onPatternBegin();
                addDotAt(fingerX, fingerY);
                break;
            case MotionEvent.ACTION_MOVE:
                addDotAt(fingerX, fingerY);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                drawing = false;
                // A stroke that touched no dot reports nothing.
                if (!pattern.isEmpty() && listener != null) listener.onPatternComplete();
                break;
        }
        invalidate();
        return true;
    }

    private void addDotAt(float x, float y) {
        // Example: width 300 with size 3 gives a cell of 100. A touch at (160, 140) falls in
        // column 1, row 1, about 14 px from that centre (150, 150) and within 33.3, so dot 4 is
        // chosen. A touch at (100, 150) is 50 px from its cell's centre and chooses nothing.
        float cell = getWidth() / (float) size;
        int column = (int) (x / cell);
        int row = (int) (y / cell);
        if (column < 0 || row < 0 || column >= size || row >= size
                || Math.hypot(x - (column + 0.5f) * cell, y - (row + 0.5f) * cell) > cell / 3) {
            return;
        }
        int dot = row * size + column;
        // A dot already in the pattern is passed over, and dots lying between two chosen ones are
        // not added.
        if (!pattern.contains(dot)) {
            pattern.add(dot);
            if (tactileFeedback) {
                performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            }
            // onPatternStarted marks the first dot of a stroke, while onPatternBegin marked the
            // touch down.
            if (pattern.size() == 1 && listener != null) listener.onPatternStarted();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cell = getWidth() / (float) size;
        // Error stealth keeps the normal colour and bitmap even in Wrong mode.
        boolean wrong = displayMode == DisplayMode.Wrong && !errorStealthMode;
        paint.setColor(wrong ? 0xFFE53935 : 0xFF1E88E5);
        paint.setStrokeWidth(cell / 12);
        if (!stealthMode) {
            for (int i = 0; i < pattern.size(); i++) {
                float x = centre(pattern.get(i) % size, cell);
                float y = centre(pattern.get(i) / size, cell);
                if (i + 1 < pattern.size()) {
                    canvas.drawLine(x, y, centre(pattern.get(i + 1) % size, cell),
                            centre(pattern.get(i + 1) / size, cell), paint);
                } else if (drawing) {
                    canvas.drawLine(x, y, fingerX, fingerY, paint);
                }
            }
        }
        // Saved because the dot loop below overwrites the paint colour for unchosen dots.
        int selectedColor = paint.getColor();
        for (int dot = 0; dot < size * size; dot++) {
            float x = centre(dot % size, cell);
            float y = centre(dot / size, cell);
            boolean selected = !stealthMode && pattern.contains(dot);
            float radius = cell / (selected ? 6 : 10);
            // When a bitmap is set, it replaces the circle for chosen dots outside a wrong
            // display, with a radius of a sixth of a cell.
            if (selected && selectedBitmap != null && !wrong) {
                canvas.drawBitmap(selectedBitmap, null, new Rect((int) (x - radius), (int) (y - radius),
                        (int) (x + radius), (int) (y + radius)), null);
            } else {
                paint.setColor(selected ? selectedColor : 0xFF9E9E9E);
                canvas.drawCircle(x, y, radius, paint);
            }
        }
    }

    private static float centre(int index, float cell) {
        return (index + 0.5f) * cell;
    }
}
