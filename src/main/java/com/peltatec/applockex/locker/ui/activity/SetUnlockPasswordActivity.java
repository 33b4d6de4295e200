/*
 * Sets a new unlock secret, either a 4-digit PIN or a pattern, chosen by the "password_type"
 * extra. Either mode needs two matching entries: the first is kept in firstEntry, and the second
 * is compared with it when Next is pressed. A match saves the secret and the lock type through
 * PrefUtils, starts AppLockService if it is not running and finishes. A mismatch clears firstEntry
 * and returns to the first step. In PIN mode, the listener callbacks feed trimPasswordToDots and
 * updateDots, which keep four dot images and the Next button in step with the typed length through
 * the shared dotCount.
 */
package com.peltatec.applockex.locker.ui.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.peltatec.applockex.locker.lock.AppLockService;
import com.peltatec.applockex.locker.lock.LockOptions;
import com.peltatec.applockex.locker.lock.PasswordView;
import com.peltatec.applockex.locker.lock.PatternView;
import com.peltatec.applockex.locker.util.AppUtils;
import com.peltatec.applockex.locker.util.PrefUtils;
import com.locktools.applocks.R;

public class SetUnlockPasswordActivity extends Activity implements View.OnClickListener {

    private PatternView patternView;
    private PasswordView passwordView;

    private Button cancelButton;
    private Button nextButton;
    private ImageView backButton;
    private View passwordHeaderLayout;
    private TextView passwordHeader;
    private TextView patternHeader;
    private TextView passwordHint;

    private PatternView.OnPatternListener patternListener;
    private PasswordView.Listener passwordListener;
    private LockOptions lockConfig;
    private ViewGroup lockContainer;
    private ImageView[] dots;
    /**
     * Number of dots currently filled; updateDots compares the new PIN length with it to choose
     * between filling one dot and redrawing all four.
     */
    private int dotCount;

    private int passwordType;
    /**
     * An empty string marks the first entry step; any other value is the entry waiting to be
     * confirmed.
     */
    private String firstEntry = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(AppUtils.getThemeResId());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_pattern);
        dots = new ImageView[4];
        dotCount = 0;

        patternListener = new PatternListener();

        lockConfig = new LockOptions(this);

        lockContainer = (ViewGroup) findViewById(R.id.lock_lockview);

        cancelButton = (Button) findViewById(R.id.btn_cancel);
        nextButton = (Button) findViewById(R.id.btn_next);
        backButton = (ImageView) findViewById(R.id.iv_back);
        passwordHint = (TextView) findViewById(R.id.lock_tv_password);

        passwordHeaderLayout = findViewById(R.id.ll_password_header);
        passwordHeader = (TextView) findViewById(R.id.tv_password_header);
        patternHeader = (TextView) findViewById(R.id.tv_pattern_header);
        dots[0] = (ImageView) findViewById(R.id.iv_dot1);
        dots[1] = (ImageView) findViewById(R.id.iv_dot2);
        dots[2] = (ImageView) findViewById(R.id.iv_dot3);
        dots[3] = (ImageView) findViewById(R.id.iv_dot4);

        cancelButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        backButton.setOnClickListener(this);

        // 1 = PIN, 2 = pattern
        passwordType = getIntent().getIntExtra("password_type", 2);

        // Any value other than 2, not only 1, builds the PIN screen.
        if (passwordType == 2) {
            setupPatternMode();
        } else {
            setupPasswordMode();
        }
    }

    private void setupPasswordMode() {
        passwordHeaderLayout.setVisibility(View.VISIBLE);

        passwordListener = new PasswordListener();

        // The view is inflated without a parent and then added to the container by hand.
        passwordView = (PasswordView) LayoutInflater.from(this).inflate(R.layout.view_lock_number, null);
        lockContainer.addView(passwordView);
        passwordView.setListener(passwordListener);
        passwordView.setTactileFeedbackEnabled(lockConfig.vibrate);
        passwordView.setSwitchButtons(lockConfig.switchButtons);

        passwordView.setVisibility(View.VISIBLE);
        // The view's own OK button is hidden because the activity's Next button drives
        // confirmation.
        passwordView.setOkButtonVisibility(View.INVISIBLE);
        lockConfig.type = 1;

        // Next stays disabled until updateDots sees four characters.
        nextButton.setEnabled(false);
    }

    private void setupPatternMode() {
        // 只显示图形密码的设置文字
        patternHeader.setVisibility(View.VISIBLE);
        // Passing true attaches the inflated layout to lockContainer, so the pattern view is then
        // looked up inside that container.
        LayoutInflater.from(this).inflate(R.layout.view_lock_pattern, lockContainer, true);
        patternView = (PatternView) lockContainer.findViewById(R.id.patternView);
        patternView.setOnPatternListener(patternListener);
        patternView.setSelectedBitmap(lockConfig.selectedBitmap);
        patternView.setSize(lockConfig.patternSize);
        patternView.setTactileFeedbackEnabled(lockConfig.vibrate);
        patternView.setInStealthMode(lockConfig.stealthMode);
        patternView.setInErrorStealthMode(lockConfig.errorStealthMode);

        patternView.enableInput();

        patternView.setVisibility(View.VISIBLE);

        lockConfig.type = 2;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_cancel:
                finish();
                break;
            case R.id.btn_next:
                if (passwordType == 1) {
                    onPasswordNext();
                } else {
                    onPatternNext();
                }
                break;
            case R.id.iv_back:
                finish();
                break;
        }
    }

    private void onPatternNext() {
        String currentPattern = patternView.getPatternString();
        // An empty pattern makes Next do nothing.
        if (!"".equals(currentPattern)) {
            if ("".equals(firstEntry)) {
                firstEntry = currentPattern;
                cancelButton.setText("Back");
                nextButton.setText("Confirm");
                patternView.clearPattern();
                patternHeader.setText("Draw a new unlock pattern again.");
            } else {
                // When the second drawing differs, the mismatch branch flashes the pattern as
                // wrong, clears it after 600 ms and restarts from the first step.
                if (firstEntry.equals(currentPattern)) {
                    PrefUtils prefs = new PrefUtils(this);
                    prefs.put(R.string.pref_key_pattern, firstEntry);
                    prefs.putResString(R.string.pref_key_lock_type, R.string.pref_val_lock_type_pattern);
                    prefs.save();
                    Toast.makeText(this, R.string.password_change_saved, Toast.LENGTH_SHORT).show();
                    // The service is started only when it is not already running, so an active
                    // lock service is left as it is.
                    if (!AppLockService.isRunning(getApplicationContext()))
                        AppLockService.start(getApplicationContext());
                    finish();
                } else {
                    firstEntry = "";
                    patternHeader.setText("Draw a new unlock pattern.");
                    patternView.setDisplayMode(PatternView.DisplayMode.Wrong);
                    patternView.clearPatternDelayed(600L);
                    nextButton.setText("Next");
                }
            }
        }
    }

    private void onPasswordNext() {
        String currentPass = passwordView.getPassword();
        // Next acts only on exactly four characters; any other length leaves the screen unchanged.
        if (!"".equals(currentPass) && currentPass.length() == 4) {
            if ("".equals(firstEntry)) {
                firstEntry = currentPass;
                passwordHeader.setText("Input your PIN again.");
                nextButton.setText("Confirm");
                passwordView.clearPassword();
                // After clearPassword the password is empty, so updateDots sees length 0, which is
                // not above dotCount 4. It then empties all four dots and disables Next again.
                trimPasswordToDots();
            } else {
                if (firstEntry.equals(currentPass)) {
                    PrefUtils prefs = new PrefUtils(this);
                    prefs.put(R.string.pref_key_password, firstEntry);
                    prefs.putResString(R.string.pref_key_lock_type, R.string.pref_val_lock_type_password);
                    prefs.save();
                    Toast.makeText(this, R.string.password_change_saved, Toast.LENGTH_SHORT).show();
                    if (!AppLockService.isRunning(getApplicationContext()))
                        AppLockService.start(getApplicationContext());
                    finish();
                } else {
                    firstEntry = "";
                    passwordHeader.setText("Input your PIN.");
                    passwordView.clearPassword();
                    trimPasswordToDots();
                    nextButton.setText("Next");
                    Toast.makeText(this, R.string.locker_invalid_password, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Clamps the PIN view's text to four characters and then redraws the dots. For example,
     * "12345" becomes "1234" and updateDots receives length 4.
     */
    private void trimPasswordToDots() {
        String currentPass = passwordView.getPassword();
        if (currentPass.length() >= 4) {
            passwordView.setPassword(currentPass.substring(0, 4));
        }
        updateDots(passwordView.getPassword());
    }

    /**
     * Expects a length of at most 4, since it indexes dots by length minus one; the callers clamp
     * first. A growth of more than one character fills only the last dot. For example, going from
     * 0 to 4 fills only dots[3].
     */
    private void updateDots(String currentPass) {
        int updatedCount = currentPass.length();
        // Only the dot at the new length is filled. Any length that does not grow, such as a
        // delete from 3 to 2, redraws all four dots for the new length and disables Next.
        if (updatedCount > dotCount) {
            dots[updatedCount - 1].setBackgroundResource(R.drawable.ic_dot_p);
            dotCount = updatedCount;
            if (dotCount == 4) {
                nextButton.setEnabled(true);
            }
        } else {
            for (int i = 0; i < dots.length; i++)
                dots[i].setBackgroundResource(i < updatedCount ? R.drawable.ic_dot_p : R.drawable.ic_dot_n);
            dotCount = updatedCount;
            nextButton.setEnabled(false);
        }
    }

    /**
     * Only the start of a drawing is handled. It cancels a pending delayed clear left from a
     * mismatch and switches from the wrong display back to the normal one, so the new drawing is
     * not wiped or shown as an error.
     */
    private class PatternListener implements PatternView.OnPatternListener {
        private long startTime;

        @Override
        public void onPatternBegin() {
            startTime = System.nanoTime();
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

        }
    }

    /**
     * Edits and deletions go through trimPasswordToDots. Raw input longer than four characters is
     * cut back with setPassword; otherwise it updates the dots directly.
     */
    private class PasswordListener implements PasswordView.Listener {
        private long startTime;

        @Override
        public void onPasswordStart() {
            startTime = System.nanoTime();
        }

        @Override
        public void onPasswordChanged() {
            trimPasswordToDots();
        }

        @Override
        public void onPasswordDeleted() {
            trimPasswordToDots();
        }

        @Override
        public void onPasswordInput(String passWord) {
            if (passWord.length() > 4) {
                passwordView.setPassword(passWord.substring(0, 4));
            } else
                updateDots(passWord);

        }

        @Override
        public void onPasswordCleared() {

        }

        @Override
        public void onPasswordComplete() {

        }
    }
}
