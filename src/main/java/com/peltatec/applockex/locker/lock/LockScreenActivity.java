/*
 * Builds either the pattern grid or the PIN pad from LockOptions, then waits for its listener to
 * report a finished entry. A finished entry is compared with the stored string for that lock type.
 * A match calls unlock; a miss resets the input. The locked package arrives in the launching
 * intent's EXTRA_PACKAGE.
 */
package com.peltatec.applockex.locker.lock;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.locktools.applocks.R;
import com.peltatec.applockex.locker.util.AppUtils;
import com.peltatec.applockex.locker.util.PrefUtils;

/**
 * Stands in front of a locked app until the stored pattern or PIN is entered. The right one tells
 * AppLockService that the app may pass and closes this screen; back goes to the home screen.
 */
public class LockScreenActivity extends Activity {

    public static final String EXTRA_PACKAGE = "package";

    private PrefUtils prefs;
    private PatternView patternView;
    private PasswordView passwordView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate so the window is built with it.
        setTheme(AppUtils.getThemeResId());
        super.onCreate(savedInstanceState);
        prefs = new PrefUtils(this);
        LockOptions options = new LockOptions(this);
        // Any type other than 2, the pattern, gets the PIN pad.
        if (options.type == 2) {
            setContentView(R.layout.view_lock_pattern);
            patternView = (PatternView) findViewById(R.id.patternView);
            patternView.setOnPatternListener(new PatternListener());
            patternView.setSelectedBitmap(options.selectedBitmap);
            patternView.setSize(options.patternSize);
            patternView.setTactileFeedbackEnabled(options.vibrate);
            patternView.setInStealthMode(options.stealthMode);
            patternView.setInErrorStealthMode(options.errorStealthMode);
            // Input stays off until this call, and onTouchEvent ignores touches before it.
            patternView.enableInput();
        } else {
            passwordView = (PasswordView) getLayoutInflater().inflate(R.layout.view_lock_number, null);
            setContentView(passwordView);
            passwordView.setListener(new PasswordListener());
            passwordView.setTactileFeedbackEnabled(options.vibrate);
            passwordView.setSwitchButtons(options.switchButtons);
        }
    }

    private void unlock() {
        // startService reaches the running service's onStartCommand with the extra; the package
        // taken from the launching intent is the one passed through.
        startService(new Intent(this, AppLockService.class).putExtra(AppLockService.EXTRA_UNLOCKED_PACKAGE,
                getIntent().getStringExtra(EXTRA_PACKAGE)));
        finish();
    }

    @Override
    public void onBackPressed() {
        startActivity(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        // Back is replaced by a trip to the home screen, so finishing does not reveal the locked
        // app behind this screen.
        finish();
    }

    private class PatternListener implements PatternView.OnPatternListener {
        @Override
        public void onPatternBegin() {
            // Without the cancel, a new stroke started within 600 ms of a wrong one would be wiped
            // by the pending clear. The mode also returns to the normal look.
            patternView.cancelPendingClear();
            patternView.setDisplayMode(PatternView.DisplayMode.Correct);
        }

        @Override
        public void onPatternCleared() {
        }

        @Override
        public void onPatternStarted() {
        }

        @Override
        public void onPatternComplete() {
            // getString gives null when no pattern is stored, and no drawn pattern equals null.
            if (patternView.getPatternString().equals(prefs.getString(R.string.pref_key_pattern))) {
                unlock();
            } else {
                patternView.setDisplayMode(PatternView.DisplayMode.Wrong);
                // The wrong pattern stays on screen in the wrong colour for 600 ms before it
                // clears.
                patternView.clearPatternDelayed(600L);
            }
        }
    }

    private class PasswordListener implements PasswordView.Listener {
        @Override
        public void onPasswordStart() {
        }

        @Override
        public void onPasswordChanged() {
        }

        @Override
        public void onPasswordDeleted() {
        }

        @Override
        public void onPasswordInput(String password) {
        }

        @Override
        public void onPasswordCleared() {
        }

        @Override
        public void onPasswordComplete() {
            // Reached from the OK key. The stored PIN is compared as a string, and a missing one
            // never matches.
            if (passwordView.getPassword().equals(prefs.getString(R.string.pref_key_password))) {
                unlock();
            } else {
                passwordView.clearPassword();
                Toast.makeText(LockScreenActivity.this, R.string.locker_invalid_password, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
