/*
 * Checks SettingActivity, ChangeLockTypeActivity and the guide's uninstall protection by tapping
 * their views and reading back preferences, started or stopped services, and started intents. The
 * app-lock switch follows whether AppLockService is running. The uninstall switch follows whether
 * DeviceReceiver is an active device admin and is refreshed each time the screen resumes.
 */
package com.peltatec.applockex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.locktools.applocks.R;
import com.peltatec.applockex.locker.lock.AppLockService;
import com.peltatec.applockex.locker.service.DeviceReceiver;
import com.peltatec.applockex.locker.ui.activity.ChangeLockTypeActivity;
import com.peltatec.applockex.locker.ui.activity.GuideActivity;
import com.peltatec.applockex.locker.ui.activity.SetUnlockPasswordActivity;
import com.peltatec.applockex.locker.ui.activity.SettingActivity;
import com.peltatec.applockex.locker.util.PrefUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Jobs 3, 6 and 7: uninstall protection, the lock type and the settings screen. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final PrefUtils prefs = new PrefUtils(app);
    /**
     * The component that admin requests must name, and the one the shadow policy manager is told
     * is active.
     */
    private final ComponentName admin = new ComponentName(app, DeviceReceiver.class);

    /**
     * Consumes and returns the next activity that the given activity started, or null.
     */
    private static Intent next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Stores only the lock type and leaves every other setting at its default.
     */
    private void storeLockType(int valueRes) {
        prefs.putResString(R.string.pref_key_lock_type, valueRes);
        prefs.save();
    }

    @Test
    public void settingsShowAndStoreTheirValues() {
        storeLockType(R.string.pref_val_lock_type_password);
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // The stored password type shows as "Password". No service runs in this test, so the
        // app-lock switch is off.
        assertEquals("Password", ((TextView) settings.findViewById(R.id.setting_curr_lock_type)).getText().toString());
        assertFalse(((android.widget.Switch) settings.findViewById(R.id.setting_switch_app_lock)).isChecked());

        // One tap on each of these switches leaves both stored flags false.
        settings.findViewById(R.id.setting_switch_vibration).performClick();
        settings.findViewById(R.id.setting_switch_lock_when_screen_off).performClick();
        assertFalse(prefs.getBoolean(R.string.pref_key_vibrate, R.bool.pref_def_vibrate));
        assertFalse(prefs.getBoolean(R.string.pref_key_relock_after_screenoff, R.bool.pref_def_relock_after_screenoff));

        // Turning app lock on starts the service, and turning it off stops it.
        settings.findViewById(R.id.setting_switch_app_lock).performClick();
        assertEquals(AppLockService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        settings.findViewById(R.id.setting_switch_app_lock).performClick();
        assertEquals(AppLockService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

        // With a password lock stored, changing the password opens the setup screen with type 1,
        // the PIN screen.
        settings.findViewById(R.id.setting_change_lock_pw).performClick();
        Intent change = next(settings);
        assertEquals(SetUnlockPasswordActivity.class.getName(), change.getComponent().getClassName());
        assertEquals(1, change.getIntExtra("password_type", 0));

        // Rating records a flag in the default shared preferences and opens a details page for the
        // app's package.
        settings.findViewById(R.id.btn_rate).performClick();
        assertTrue(android.preference.PreferenceManager.getDefaultSharedPreferences(app).getBoolean("pref_key_has_rate", false));
        assertEquals("market://details?id=com.locktools.applocks", next(settings).getDataString());

        settings.findViewById(R.id.btn_share).performClick();
        // The started intent wraps the share intent in EXTRA_INTENT, and the share text ends with
        // the app's details path.
        Intent share = next(settings).getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("details?id=com.locktools.applocks"));
    }

    @Test
    public void settingsShowRunningServiceAndOpenLockTypeScreen() {
        // A created service is enough for the settings screen to show app lock as on. The service
        // is destroyed in finally so that it does not carry into other tests.
        org.robolectric.android.controller.ServiceController<AppLockService> service =
                Robolectric.buildService(AppLockService.class).create();
        try {
            SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
            assertTrue(((android.widget.Switch) settings.findViewById(R.id.setting_switch_app_lock)).isChecked());
            // No lock type is stored in this test, and the screen shows "Pattern" for that case.
            assertEquals("Pattern", ((TextView) settings.findViewById(R.id.setting_curr_lock_type)).getText().toString());
            settings.findViewById(R.id.setting_change_lock_type).performClick();
            assertEquals(ChangeLockTypeActivity.class.getName(), next(settings).getComponent().getClassName());
        } finally {
            service.destroy();
        }
    }

    @Test
    public void lockTypeTilesMarkStoredTypeAndOpenSetup() {
        storeLockType(R.string.pref_val_lock_type_pattern);
        ActivityController<ChangeLockTypeActivity> controller = Robolectric.buildActivity(ChangeLockTypeActivity.class).setup();
        ChangeLockTypeActivity activity = controller.get();
        GridView grid = (GridView) activity.findViewById(R.id.gv_lock_type);
        // Tiles are new views from the adapter. Tile 0 is the pattern type, and it carries the
        // selected mark because a pattern lock is stored.
        View pattern = grid.getAdapter().getView(0, null, grid);
        assertEquals("Pattern", ((TextView) pattern.findViewById(R.id.wallpaper_name)).getText().toString());
        assertEquals(View.VISIBLE, pattern.findViewById(R.id.wallpaper_selected_tag).getVisibility());
        assertEquals(View.GONE, grid.getAdapter().getView(1, null, grid).findViewById(R.id.wallpaper_selected_tag).getVisibility());

        // Tapping tile 1 opens setup with type 1, and tapping tile 0 opens it with type 2, so tile
        // position and type number run in opposite order.
        grid.performItemClick(null, 1, 1);
        assertEquals(1, next(activity).getIntExtra("password_type", 0));
        grid.performItemClick(null, 0, 0);
        assertEquals(2, next(activity).getIntExtra("password_type", 0));

        storeLockType(R.string.pref_val_lock_type_password);
        // After the stored type changes, a pause and resume move the mark to tile 1, which shows
        // that the screen rereads the type on resume.
        controller.pause().resume();
        assertEquals(View.VISIBLE, grid.getAdapter().getView(1, null, grid).findViewById(R.id.wallpaper_selected_tag).getVisibility());
        assertEquals(View.GONE, grid.getAdapter().getView(0, null, grid).findViewById(R.id.wallpaper_selected_tag).getVisibility());
    }

    @Test
    public void uninstallProtectionAsksForDeviceAdminAndRemovesIt() {
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
        // The guide's confirm button asks the system to add DeviceReceiver as a device admin.
        guide.findViewById(R.id.btn_show_uninstall_confirm).performClick();
        Intent request = next(guide);
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, request.getAction());
        assertEquals(admin, request.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));

        ActivityController<SettingActivity> controller = Robolectric.buildActivity(SettingActivity.class).setup();
        SettingActivity settings = controller.get();
        android.widget.Switch uninstall = (android.widget.Switch) settings.findViewById(R.id.setting_switch_lock_uninstall);
        uninstall.performClick();
        request = next(settings);
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, request.getAction());
        assertEquals(admin, request.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));
        // The user cancels the system screen: the switch goes back off.
        controller.pause().resume();
        // While the admin is still inactive, resuming, as happens after the user cancels the
        // system screen, sets the switch back off.
        assertFalse(uninstall.isChecked());

        DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // Once the admin is active, resuming turns the switch on without a new request, and a tap
        // then removes the admin.
        shadowOf(dpm).setActiveAdmin(admin);
        controller.pause().resume();
        assertTrue(uninstall.isChecked());
        assertEquals(null, next(settings));
        uninstall.performClick();
        assertFalse(dpm.isAdminActive(admin));
    }
}
