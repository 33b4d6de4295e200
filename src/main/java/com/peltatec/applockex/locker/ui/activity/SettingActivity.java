/*
 * Settings screen that mirrors stored preferences and live system state onto switches and writes
 * changes back. onCreate sets the initial switch values and binds the listeners afterwards, so
 * that setup does not act as a user change. Toggles either save a preference through
 * PrefUtils.apply, start or stop AppLockService, or request or remove device admin rights for
 * DeviceReceiver. onResume re-reads the service state, the lock type and the admin state, because
 * other activities and the system activation screen can change them while this screen is hidden.
 */
package com.peltatec.applockex.locker.ui.activity;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.peltatec.applockex.locker.util.AppUtils;
import com.peltatec.applockex.locker.util.PrefUtils;
import com.peltatec.applockex.locker.lock.AppLockService;
import com.peltatec.applockex.locker.service.DeviceReceiver;
import com.peltatec.appuilib.view.SwitchView;
import com.locktools.applocks.R;
import com.sisfun.util.activity.ActivityUtils;

public class SettingActivity extends Activity implements View.OnClickListener, SwitchView.OnCheckedChangeListener {

    View changeLockTypeItem;
    View changeLockPasswordItem;
    View wallpaperItem;

    View rateButton;
    View shareButton;

    TextView currentLockType;

    SwitchView appLockSwitch;
    SwitchView vibrationSwitch;
    SwitchView lockOnScreenOffSwitch;
    SwitchView uninstallSwitch;

    private ImageView backButton;

    PrefUtils prefs;// shared preferences

    /**
     * Set true right after removing the admin and false when activation is requested. While true,
     * updateUninstallSwitch shows the switch as off whatever isAdminActive returns.
     */
    private boolean deviceAdminRemoved;
    public static boolean needsRefresh = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(AppUtils.getThemeResId());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        findViews();
        // Runs before bindListeners, so the initial setChecked calls happen while no listener is
        // attached.
        initValues();
        bindListeners();
 
    }
 

    protected void findViews() {
        changeLockTypeItem = findViewById(R.id.setting_change_lock_type);
        changeLockPasswordItem = findViewById(R.id.setting_change_lock_pw);
        wallpaperItem = findViewById(R.id.setting_lock_wallpaper);

        rateButton = findViewById(R.id.btn_rate);
        shareButton = findViewById(R.id.btn_share);

        currentLockType = (TextView) findViewById(R.id.setting_curr_lock_type);

        appLockSwitch = (SwitchView) findViewById(R.id.setting_switch_app_lock);
        vibrationSwitch = (SwitchView) findViewById(R.id.setting_switch_vibration);
        lockOnScreenOffSwitch = (SwitchView) findViewById(R.id.setting_switch_lock_when_screen_off);
        uninstallSwitch = (SwitchView) findViewById(R.id.setting_switch_lock_uninstall);

        backButton = (ImageView) findViewById(R.id.iv_back);

    }

    protected void initValues() {
        prefs = new PrefUtils(this);

        appLockSwitch.setChecked(AppLockService.isRunning(this));

        lockOnScreenOffSwitch.setChecked(prefs.getBoolean(R.string.pref_key_relock_after_screenoff,
                R.bool.pref_def_relock_after_screenoff));

        vibrationSwitch.setChecked(prefs.getBoolean(R.string.pref_key_vibrate, R.bool.pref_def_vibrate));

        // Lock type 1 is shown as "Password"; every other value is shown as "Pattern".
        String lockTypeName = prefs.getLockType() == 1 ? "Password" : "Pattern";
        currentLockType.setText(lockTypeName);

        updateUninstallSwitch();

    }

    protected void bindListeners() {

        changeLockTypeItem.setOnClickListener(this);
        changeLockPasswordItem.setOnClickListener(this);

        rateButton.setOnClickListener(this);
        shareButton.setOnClickListener(this);
        wallpaperItem.setOnClickListener(this);

        appLockSwitch.setOnCheckedChangeListener(this);
        vibrationSwitch.setOnCheckedChangeListener(this);
        lockOnScreenOffSwitch.setOnCheckedChangeListener(this);
        uninstallSwitch.setOnCheckedChangeListener(this);
        backButton.setOnClickListener(this);

    }

    @Override
    public void onClick(View view) {

        if (view == changeLockTypeItem)
            ActivityUtils.start(this, ChangeLockTypeActivity.class, null);

        else if (view == changeLockPasswordItem) {
            // Passes the stored lock type as password_type, so the PIN or pattern entry screen
            // opens to match the current lock.
            startActivity(new Intent(this, SetUnlockPasswordActivity.class)
                    .putExtra("password_type", prefs.getLockType()));
        } else if (view == wallpaperItem) {
            startActivity(new Intent(this, LockWallpaperSelectActivity.class));
        } else if (view == rateButton) {
            // The has-rate flag is stored before the market opens, whether or not the user
            // actually rates.
            PrefUtils.apply(prefs.put(R.string.pref_key_has_rate, true));
            AppUtils
                    .openMarket(this, getPackageName());
        } else if (view == shareButton) {
            // The share text is the configured content followed directly by this app's package
            // name.
            AppUtils.share(this, getResources().getString(R.string.str_share_title),
                    getResources().getString(R.string.str_share_content) + getPackageName());
        } else if (view == backButton) {
            finish();
        }
    }

    @Override
    public void onCheckedChanged(SwitchView switchView, boolean isChecked) {

        if (switchView == vibrationSwitch)
            PrefUtils.apply(prefs.put(R.string.pref_key_vibrate, isChecked));
        else if (switchView == lockOnScreenOffSwitch) {
            PrefUtils.apply(prefs.put(R.string.pref_key_relock_after_screenoff, isChecked));
        } else if (switchView == appLockSwitch) {
            // The service is started or stopped at once; no preference is written for it, and its
            // running state is read back in initValues and refreshLockType.
            if (isChecked)
                AppLockService.start(this);
            else
                AppLockService.stop(this);
        } else if (switchView == uninstallSwitch) {
            // The switch's new state decides: on opens the system activation screen, off removes
            // the admin.
            if (isChecked)
                requestDeviceAdmin();
            else
                removeDeviceAdmin();
        }
    }

    @Override
    public void onResume() {

        super.onResume();
        // The service state, lock type and admin state are re-read each time the screen returns,
        // e.g. after ChangeLockTypeActivity changes the type or the activation screen is
        // cancelled. The uninstall switch is set without its listener, so this asks nothing.
        refreshLockType();
        // The cast only picks which setOnCheckedChangeListener overload receives null.
        uninstallSwitch.setOnCheckedChangeListener((android.widget.CompoundButton.OnCheckedChangeListener) null);
        updateUninstallSwitch();
        uninstallSwitch.setOnCheckedChangeListener(this);
    }

    /**
     * Also called from onResume, so a type chosen in ChangeLockTypeActivity shows up when the user
     * returns.
     */
    public void refreshLockType() {
        appLockSwitch.setChecked(AppLockService.isRunning(this));
        String lockTypeName = prefs.getLockType() == 1 ? "Password" : "Pattern";
        currentLockType.setText(lockTypeName);
    }

    private void requestDeviceAdmin() {
        deviceAdminRemoved = false;
        Intent activateDeviceAdminIntent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
        // The activation screen gets DeviceReceiver as the admin component. Its outcome is not
        // read here; onResume checks isAdminActive instead.
        ComponentName deviceAdmin = new ComponentName("com.locktools.applocks",
                "com.peltatec.applockex.locker.service.DeviceReceiver");
        activateDeviceAdminIntent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, deviceAdmin);
        startActivity(activateDeviceAdminIntent);
    }

    private void removeDeviceAdmin() {
        ComponentName deviceAdminReceiver = new ComponentName(this, DeviceReceiver.class);
        DevicePolicyManager dpm = (DevicePolicyManager) getSystemService(DEVICE_POLICY_SERVICE); 
        // The flag is set after the removal call so the next updateUninstallSwitch shows the
        // switch as off.
        dpm.removeActiveAdmin(deviceAdminReceiver);
        deviceAdminRemoved = true;
    }

    private void updateUninstallSwitch() {
        // Skipped while the activity is finishing, so a closing screen does not touch the switch.
        if (!isFinishing()) {
            // Example: after a cancelled activation the flag is false and isAdminActive is false,
            // so onResume sets the switch back to off.
            uninstallSwitch.setChecked(!deviceAdminRemoved && isDeviceAdminActive());
        }
    }

    private boolean isDeviceAdminActive() {
        ComponentName deviceAdminReceiver = new ComponentName(this, DeviceReceiver.class);
        DevicePolicyManager dpm = (DevicePolicyManager) getApplicationContext().getSystemService(DEVICE_POLICY_SERVICE);
        return dpm.isAdminActive(deviceAdminReceiver);
    }

}
