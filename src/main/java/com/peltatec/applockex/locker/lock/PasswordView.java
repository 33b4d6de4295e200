/*
 * Builds on a keypad base view. Digit presses arrive in onKeyInput and are appended to the held
 * text. The two bottom keys share one click handler that either reports completion or deletes the
 * last digit. The listener hears of start, each input, deletion, clearing and completion, and any
 * comparison with a stored PIN is left to it.
 */
package com.peltatec.applockex.locker.lock;

import android.content.Context;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.widget.Button;

/**
 * PIN entry: the digit keypad with a delete key and an OK key beside 0, holding the typed text.
 * setPassword and clearPassword change the text without telling the listener of any input.
 */
public class PasswordView extends com.peltatec.appuilib.view.PasswordView {

    public interface Listener {
        void onPasswordStart();

        void onPasswordChanged();

        void onPasswordDeleted();

        void onPasswordInput(String password);

        void onPasswordCleared();

        void onPasswordComplete();
    }

    private Listener listener;
    private String password = "";
    private boolean tactileFeedback;
    private int okVisibility = VISIBLE;
    private Button deleteButton;
    private Button okButton;

    public PasswordView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // One handler serves both bottom keys and tells them apart by reference to okButton, so it
        // follows whatever setSwitchButtons last assigned.
        View.OnClickListener bottomListener = new View.OnClickListener() {
            @Override
            public void onClick(View key) {
                feedback();
                if (key == okButton) {
                    if (listener != null) listener.onPasswordComplete();
                } else if (password.length() > 0) {
                    password = password.substring(0, password.length() - 1);
                    if (listener != null) listener.onPasswordDeleted();
                }
            }
        };
        bottomKeys[0].setOnClickListener(bottomListener);
        bottomKeys[1].setOnClickListener(bottomListener);
        // Gives delete and OK their labels and starts with the default order.
        setSwitchButtons(false);
    }

    @Override
    protected void onKeyInput(int digit) {
        feedback();
        password += digit;
        if (listener != null) {
            // onPasswordStart fires on the first digit of each entry, including after a clear or
            // after deleting every digit. Example: typing 5 then 7 gives start, input "5", then
            // input "57".
            if (password.length() == 1) listener.onPasswordStart();
            listener.onPasswordInput(password);
        }
    }

    private void feedback() {
        if (tactileFeedback) {
            performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        }
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void clearPassword() {
        password = "";
        if (listener != null) listener.onPasswordCleared();
    }

    public void setTactileFeedbackEnabled(boolean enabled) {
        tactileFeedback = enabled;
    }

    /** false puts delete left of 0 and OK right of it; true swaps them. */
    public void setSwitchButtons(boolean switchButtons) {
        deleteButton = bottomKeys[switchButtons ? 1 : 0];
        okButton = bottomKeys[switchButtons ? 0 : 1];
        deleteButton.setText("Del");
        deleteButton.setVisibility(VISIBLE);
        okButton.setText("OK");
        // okVisibility is kept so a later switch puts the stored visibility on the new OK key;
        // delete is always shown.
        okButton.setVisibility(okVisibility);
    }

    public void setOkButtonVisibility(int visibility) {
        okVisibility = visibility;
        // okButton is set by the constructor's setSwitchButtons call, so it is not null here.
        okButton.setVisibility(visibility);
    }
}
