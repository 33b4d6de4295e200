/*
 * Wraps the platform switch's change callback so that listeners receive the SwitchView itself
 * instead of a plain CompoundButton.
 */
package com.peltatec.appuilib.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CompoundButton;
import android.widget.Switch;

/** A labelled on/off switch that tells its listener, as a SwitchView, when its state changes. */
public class SwitchView extends Switch {

    public interface OnCheckedChangeListener {
        void onCheckedChanged(SwitchView switchView, boolean isChecked);
    }

    public SwitchView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnCheckedChangeListener(final OnCheckedChangeListener listener) {
        super.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                // SwitchView.this is passed instead of button, so the listener gets this view
                // already typed as a SwitchView. Each call replaces the listener set before it.
                listener.onCheckedChanged(SwitchView.this, isChecked);
            }
        });
    }
}
