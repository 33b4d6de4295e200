/*
 * Builds twelve equal key buttons into four horizontal rows and passes each digit tap, through
 * onKeyInput, to the listener last given to setKeyInputListener. With no listener set, a tap does
 * nothing.
 */
package com.peltatec.appuilib.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * A keypad of the digits 0 to 9 in four rows of three. The places left and right of 0 are left
 * to subclasses, in bottomKeys, and stay hidden here.
 */
public class PasswordView extends LinearLayout implements View.OnClickListener {

    public interface OnKeyInputListener {
        int onKeyInput(int key);
    }

    protected final Button[] bottomKeys = new Button[2];

    private OnKeyInputListener keyInputListener;

    public PasswordView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        LinearLayout row = null;
        // Index i runs over the grid cells in reading order, so a new row starts at 0, 3, 6 and 9.
        // A height or width of zero with weight 1 gives every row and every key an equal share.
        for (int i = 0; i < 12; i++) {
            if (i % 3 == 0) {
                row = new LinearLayout(context);
                addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
            }
            Button key = new Button(context);
            row.addView(key, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
            // Cells 9 and 11 flank the 0 key, and i / 10 puts them at bottomKeys[0] and
            // bottomKeys[1]. Cell 10 shows 0 and every other cell shows i + 1, so cell 0 shows 1
            // and cell 8 shows 9.
            if (i == 9 || i == 11) {
                bottomKeys[i / 10] = key;
                key.setVisibility(INVISIBLE);
            } else {
                int digit = i == 10 ? 0 : i + 1;
                key.setText(String.valueOf(digit));
                key.setTag(digit);
                key.setOnClickListener(this);
            }
        }
    }

    public void setKeyInputListener(OnKeyInputListener listener) {
        keyInputListener = listener;
    }

    @Override
    public void onClick(View key) {
        // The Integer tag is set only on digit keys, and these are also the only keys this
        // listener is attached to here.
        onKeyInput((Integer) key.getTag());
    }

    protected void onKeyInput(int digit) {
        if (keyInputListener != null) {
            keyInputListener.onKeyInput(digit);
        }
    }
}
