/*
 * Decides on each creation between the first-run guide and the usage-access check, depending on
 * whether a lock type is stored. The guide is started for a result. onActivityResult goes on to
 * the access check on OK and finishes otherwise. The two buttons share one click handler.
 */
package com.peltatec.applockex.locker.ui.main;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Process;
import android.provider.Settings;
import android.view.View;

import com.locktools.applocks.R;
import com.peltatec.applockex.locker.ui.activity.GuideActivity;
import com.peltatec.applockex.locker.ui.activity.SelectAppActivity;
import com.peltatec.applockex.locker.ui.activity.SettingActivity;
import com.peltatec.applockex.locker.util.AppUtils;
import com.peltatec.applockex.locker.util.PrefUtils;

/**
 * The launcher. On a first run, with no lock type stored, it opens GuideActivity and closes the
 * app when that is cancelled; otherwise it shows the locked apps and settings entries.
 */
public class MainActivity extends Activity implements View.OnClickListener {

    private static final int REQUEST_GUIDE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the window uses it.
        setTheme(AppUtils.getThemeResId());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        findViewById(R.id.btn_locked_apps).setOnClickListener(this);
        findViewById(R.id.btn_settings).setOnClickListener(this);
        if (new PrefUtils(this).getString(R.string.pref_key_lock_type) == null) {
            startActivityForResult(new Intent(this, GuideActivity.class), REQUEST_GUIDE);
        } else {
            askUsageAccess();
        }
    }

    /** The lock service sees the app in front only with usage access. */
    private void askUsageAccess() {
        AppOpsManager appOps = (AppOpsManager) getSystemService(APP_OPS_SERVICE);
        // checkOpNoThrow returns a mode rather than throwing. Anything but MODE_ALLOWED, including
        // the default mode, sends the user to the system's usage access page. Nothing waits for
        // the answer, so the check repeats on each creation.
        if (appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), getPackageName())
                != AppOpsManager.MODE_ALLOWED) {
            startActivity(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_GUIDE) {
            if (resultCode == RESULT_OK) {
                askUsageAccess();
            } else {
                finish();
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btn_locked_apps) {
            startActivity(new Intent(this, SelectAppActivity.class));
        } else {
            startActivity(new Intent(this, SettingActivity.class));
        }
    }
}
