/*
 * A horizontal linear layout built in code: the constructor adds a square image button and then a
 * text view, so they sit in that order.
 */
package com.peltatec.applockex.locker.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.locktools.applocks.R;

/** A title bar: a left button and the title. */
public class TitleView extends LinearLayout {

    private final ImageView leftButton;
    private final TextView title;

    public TitleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The button is a square the size of the platform's app icon dimension, with its image
        // centred and unscaled.
        int side = getResources().getDimensionPixelSize(android.R.dimen.app_icon_size);
        leftButton = new ImageView(context);
        leftButton.setScaleType(ImageView.ScaleType.CENTER);
        addView(leftButton, new LayoutParams(side, side));
        // The four-argument constructor takes the style as its default style resource.
        title = new TextView(context, null, 0, R.style.TitleText);
        addView(title);
    }

    public void setTitle(CharSequence text) {
        title.setText(text);
    }

    public void setLeftButton(int drawableRes, View.OnClickListener listener) {
        leftButton.setImageResource(drawableRes);
        leftButton.setOnClickListener(listener);
    }

    public View getLeftView() {
        return leftButton;
    }
}
