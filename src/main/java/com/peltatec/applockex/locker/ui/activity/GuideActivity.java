/*
 * Guides the user through choosing a four-digit passcode, then offers device admin protection
 * against uninstall. Digits from the PasswordView collect in the key listener, and every fourth
 * digit is handled according to step. setStep updates the prompt, the dot indicators and the step
 * image. When the same code is confirmed twice, it is saved as the password, the lock type
 * switches to password, AppLockService starts and the prevent-uninstall panel appears. States for
 * checking a stored passcode exist too, with operate_type deciding what a correct entry does.
 */
package com.peltatec.applockex.locker.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.peltatec.applockex.admin.DeviceAdminHelper;
import com.peltatec.applockex.locker.util.AppUtils;
import com.peltatec.applockex.locker.util.PrefUtils;
import com.peltatec.applockex.locker.lock.AppLockService;
import com.peltatec.applockex.locker.service.DeviceReceiver;
import com.peltatec.appuilib.view.PasswordView;
import com.locktools.applocks.R;

public class GuideActivity extends Activity implements View.OnClickListener {

    /**
     * Values of the operate_type extra; a missing extra reads as OPERATE_TYPE_DISABLED.
     */
    static final int OPERATE_TYPE_DISABLED = 0;
    static final int OPERATE_TYPE_LOCK_TYPE = 2;

    /**
     * Steps of the entry flow. STEP_INPUT_ERROR and STEP_INPUT_NEW_AGAIN_ERROR are passed to
     * setStep, which plays the error shake and then stores STEP_INPUT_SAVED or
     * STEP_INPUT_NEW_FIRST in their place.
     */
    static final int STEP_INPUT_SAVED = 0;
    static final int STEP_INPUT_NEW_FIRST = 1;
    static final int STEP_INPUT_NEW_AGAIN = 2;
    static final int STEP_INPUT_ERROR = 3;
    static final int STEP_INPUT_NEW_AGAIN_ERROR = 4;
    static final int STEP_INPUT_NEW_SUCCESS = 5;

    private int operateType;

    private TextView tipsView;
    private PasswordView passwordView;
    private LinearLayout indexLayout;
    private ImageView stepImage;
    private Button uninstallButton;
    private Button ignoreButton;
    /**
     * Code entered on the first pass, kept so the second pass can be compared against it.
     */
    private String newPassword = "";
    /**
     * Stored passcode, or null when none is stored; String.equals returns false against null, so
     * any entry then counts as a mismatch.
     */
    private String savedPassword;
    private PrefUtils settings;

    private int step = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(AppUtils.getThemeResId());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide);
        initViews();
        initData();
        initListeners();
    }

    private void initViews() {
        tipsView = (TextView) findViewById(R.id.curr_tips);
        passwordView = (PasswordView) findViewById(R.id.password_view);
        indexLayout = (LinearLayout) findViewById(R.id.password_key_index);
        stepImage = (ImageView) findViewById(R.id.iv_step);
        uninstallButton = (Button) findViewById(R.id.btn_show_uninstall_confirm);
        ignoreButton = (Button) findViewById(R.id.btn_ignore);
    }

    private void initData() {
        settings = new PrefUtils(this);
        operateType = getIntent().getIntExtra("operate_type", 0);
        savedPassword = settings.getString(R.string.pref_key_password, null);

        // The flow starts by choosing a new code, not by checking a stored one.
        step = STEP_INPUT_NEW_FIRST;

        setStep(step);
        drawIndicators(newPassword.length());
    }

    private void initListeners() {
        uninstallButton.setOnClickListener(this);
        ignoreButton.setOnClickListener(this);
        passwordView.setKeyInputListener(new PasswordView.OnKeyInputListener() {

            // Digits typed since the last four-digit entry; it is reset after each entry is
            // handled, so the next entry starts empty.
            String input = "";

            @Override
            public int onKeyInput(int key) {
                // Each key is appended as decimal text, so four keys give a four-character string
                // such as "1234".
                input += key;
                // Draws the filled dots before the entry is handled; on the fourth digit, most
                // steps then redraw them empty through setStep.
                drawIndicators(input.length());
                if (newPassword != null && input.length() == 4) {
                    switch (step) {
                        case STEP_INPUT_SAVED:
                            if (input.equals(savedPassword)) {
                                // With OPERATE_TYPE_DISABLED, a correct stored code clears both
                                // the pattern and the password preferences, which turns the lock
                                // off.
                                if (operateType == OPERATE_TYPE_DISABLED) {
                                    settings.put(R.string.pref_key_pattern, null);
                                    settings.put(R.string.pref_key_password, null);
                                    settings.save();
                                    Toast.makeText(getApplicationContext()
                                            , R.string.str_passcode_setting_turn_off_success
                                            , Toast.LENGTH_LONG).show();
                                    finish();
                                } else if (operateType == OPERATE_TYPE_LOCK_TYPE) {
                                    Intent goPatternSetting = new Intent();
                                    goPatternSetting.setClass(getApplicationContext(), SetUnlockPasswordActivity.class);
                                    startActivity(goPatternSetting);
                                    finish();
                                } else {
                                    // Any other operate_type lets the user go on to choose a new
                                    // code.
                                    setStep(STEP_INPUT_NEW_FIRST);
                                }
                            } else {
                                setStep(STEP_INPUT_ERROR);
                            }
                            break;
                        case STEP_INPUT_NEW_FIRST:
                            // The first pass is accepted without checks; only the second pass
                            // decides success.
                            newPassword = input;
                            setStep(STEP_INPUT_NEW_AGAIN);
                            break;
                        case STEP_INPUT_NEW_AGAIN:
                            if (input.equals(newPassword)) {
                                setStep(STEP_INPUT_NEW_SUCCESS);
                            } else {
                                // A mismatch sends the user back to the first pass, where
                                // newPassword is overwritten.
                                setStep(STEP_INPUT_NEW_AGAIN_ERROR);
                            }
                            break;
                        case STEP_INPUT_ERROR:
                            if (input.equals(savedPassword)) {
                                setStep(STEP_INPUT_NEW_FIRST);
                            } else {
                                setStep(STEP_INPUT_ERROR);
                            }
                            break;
                    }
                    input = "";
                }

                return 0;
            }
        });
    }

    /**
     * Rebuilds the four dots from scratch: the first selectedNum dots are filled, the rest are
     * empty, and every dot but the last gets a 30 dp right margin. For selectedNum 2, the inner
     * loop adds filled dots at i 0 and 1, and empty dots follow at i 2 and 3. For 4 or more, the
     * inner loop fills all four and the empty-dot branch is skipped.
     */
    private void drawIndicators(int selectedNum) {
        indexLayout.removeAllViews();
        int indexWidth = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 17,
                getResources().getDisplayMetrics());
        int indexSpace = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 30,
                getResources().getDisplayMetrics());
        int i = 0;
        while (i < 4) {
            while (selectedNum > 0 && i < 4) {
                ImageView index = new ImageView(this);
                LinearLayout.LayoutParams gridsParam = new LinearLayout.LayoutParams(
                        indexWidth, indexWidth);
                if (i < 3) {
                    gridsParam.rightMargin = indexSpace;
                }
                index.setImageResource(R.drawable.white_point_sel);
                indexLayout.addView(index, gridsParam);
                i++;
                selectedNum--;
            }
            if (i < 4) {
                ImageView index = new ImageView(this);
                LinearLayout.LayoutParams gridsParam = new LinearLayout.LayoutParams(
                        indexWidth, indexWidth);
                if (i < 3) {
                    gridsParam.rightMargin = indexSpace;
                }
                index.setImageResource(R.drawable.white_point_nor);
                indexLayout.addView(index, gridsParam);
            }
            i++;
            selectedNum--;
        }
    }

    public void setStep(int step) {
        this.step = step;
        switch (step) {
            case STEP_INPUT_SAVED:
                tipsView.setText(R.string.str_passcode_setting_enter_old);
                drawIndicators(0);
                break;
            case STEP_INPUT_NEW_FIRST:
                tipsView.setText(R.string.str_passcode_setting_choose_pc);
                drawIndicators(0);
                break;
            case STEP_INPUT_NEW_AGAIN:
                tipsView.setText(R.string.str_passcode_setting_confirm_pc);
                drawIndicators(0);
                stepImage.setImageResource(R.drawable.step_2);
                break;
            case STEP_INPUT_ERROR:
                // The step is rewritten so the next four digits are checked against the saved code
                // again.
                this.step = STEP_INPUT_SAVED;
                drawIndicators(0);
                playErrorAnimation();
                tipsView.setText(R.string.str_passcode_setting_enter_old);
                break;
            case STEP_INPUT_NEW_AGAIN_ERROR:
                // After a failed confirmation the flow returns to the first pass, and the step
                // image goes back to step 1.
                this.step = STEP_INPUT_NEW_FIRST;
                drawIndicators(0);
                playErrorAnimation();
                tipsView.setText(R.string.str_passcode_setting_choose_pc);
                stepImage.setImageResource(R.drawable.step_1);
                break;
            case STEP_INPUT_NEW_SUCCESS:
                Toast.makeText(getApplicationContext(),
                        R.string.str_passcode_setting_success, Toast.LENGTH_LONG).show();

                // The pattern key is set to the empty-lock value and the lock type to password, so
                // the password is the active lock before the service starts.
                settings.put(R.string.pref_key_password, newPassword);
                settings.putResString(R.string.pref_key_pattern,
                        R.string.pref_val_lock_empty);
                settings.putResString(R.string.pref_key_lock_type,
                        R.string.pref_val_lock_type_password);
                settings.save();
                // Start service
                AppLockService.start(this);
                stepImage.setImageResource(R.drawable.step_3);
                // Replaces the keypad area with the prevent-uninstall choice; its two buttons are
                // handled in onClick.
                findViewById(R.id.ll_password).setVisibility(View.GONE);
                findViewById(R.id.ll_prevent_uninstall).setVisibility(View.VISIBLE);
                break;
        }
    }

    public void playErrorAnimation() {
        Animation shake = AnimationUtils.loadAnimation(this,
                R.anim.input_error_anim);
        indexLayout.startAnimation(shake);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_show_uninstall_confirm:
                DeviceAdminHelper adminHelper = new DeviceAdminHelper(GuideActivity.this);
                // Requests device admin activation, with DeviceReceiver as the admin component and
                // the prevent_uninstall text as the explanation. The activity then finishes with
                // RESULT_OK right after the call.
                adminHelper.activate(getString(R.string.prevent_uninstall), getPackageName(), DeviceReceiver.class);
                setResult(Activity.RESULT_OK);
                finish();
                break;
            case R.id.btn_ignore:
                setResult(Activity.RESULT_OK);
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Backing out before a code is confirmed reports RESULT_CANCELED; after success, or from
        // the saved-code steps, it reports RESULT_OK.
        if (step == STEP_INPUT_NEW_FIRST || step == STEP_INPUT_NEW_AGAIN) {
            setResult(Activity.RESULT_CANCELED);
        } else {
            setResult(Activity.RESULT_OK);
        }
        finish();
    }
}
