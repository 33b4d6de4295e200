/*
 * Drives the lock flow across MainActivity, SelectAppActivity, AppLockService and
 * LockScreenActivity, checking each through the intents it starts, the stored preferences and the
 * view states. Helpers register a launcher app, store a lock type, a secret and a locked-app set,
 * and add a fake usage event that the service reacts to on the main looper. The getNextStarted
 * reads consume their intents, so each assertion reads the next intent in order.
 */
package com.peltatec.applockex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.os.Process;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;

import com.locktools.applocks.R;
import com.peltatec.applockex.locker.adapter.AppItem;
import com.peltatec.applockex.locker.lock.AppLockService;
import com.peltatec.applockex.locker.lock.LockScreenActivity;
import com.peltatec.applockex.locker.lock.PatternView;
import com.peltatec.applockex.locker.ui.activity.GuideActivity;
import com.peltatec.applockex.locker.ui.activity.SelectAppActivity;
import com.peltatec.applockex.locker.ui.activity.SettingActivity;
import com.peltatec.applockex.locker.ui.main.MainActivity;
import com.peltatec.applockex.locker.util.PrefUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Collections;

/** Jobs 1, 9 and 10: opening the app, choosing apps, and locking them. */
@RunWith(RobolectricTestRunner.class)
public class AppLockTest {

    /**
     * Only MAIL is ever stored as locked, so NEWS stands for an app the service must let through.
     */
    private static final String MAIL = "com.example.mail";
    private static final String NEWS = "com.example.news";

    private final Application app = RuntimeEnvironment.getApplication();
    private final PrefUtils prefs = new PrefUtils(app);
    /**
     * Set only by the test that creates the service; stopService destroys it after each test so
     * that it does not outlive that test.
     */
    private ServiceController<AppLockService> service;

    @After
    public void stopService() {
        if (service != null) service.destroy();
    }

    /**
     * Adds a MAIN/LAUNCHER resolve entry whose label, package and activity name all come from
     * packageName, so the app list built from launcher queries includes it.
     */
    private void install(String packageName) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".Main";
        info.activityInfo.applicationInfo = new ApplicationInfo();
        info.activityInfo.applicationInfo.packageName = packageName;
        info.nonLocalizedLabel = packageName;
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), info);
    }

    /**
     * Writes the lock type, its secret under key, and a locked set that holds only MAIL, then
     * commits them with save before any screen reads them.
     */
    private void storeLock(int typeRes, int key, String value) {
        prefs.putResString(R.string.pref_key_lock_type, typeRes);
        prefs.put(key, value);
        prefs.put(R.string.pref_key_locked_apps, Collections.singleton(MAIL));
        prefs.save();
    }

    /** Brings the app to the front and lets the service look; gives the lock screen it opened, if any. */
    private Intent bringToFront(String packageName) throws InterruptedException {
        UsageStatsManager usage = (UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE);
        shadowOf(usage).addEvent(packageName, System.currentTimeMillis(), UsageEvents.Event.MOVE_TO_FOREGROUND);
        Thread.sleep(2); // the service reads the events stamped before its own time
        // Running the main looper for one second of fake time lets the service check the new event
        // and start any lock screen.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent started = shadowOf(app).getNextStartedActivity();
        // Any other started activity is consumed and dropped, so null means no lock screen was
        // opened.
        return started != null && started.getComponent().getClassName().equals(LockScreenActivity.class.getName())
                ? started : null;
    }

    @Test
    public void firstRunOpensGuideAndCancellingClosesApp() {
        // With nothing stored, the first screen starts the guide for a result, and a canceled
        // result must finish the main screen.
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        ShadowActivity.IntentForResult guide = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(GuideActivity.class.getName(), guide.intent.getComponent().getClassName());
        shadowOf(main).receiveResult(guide.intent, Activity.RESULT_CANCELED, null);
        assertTrue(main.isFinishing());
    }

    @Test
    public void laterRunShowsHomeAndAsksForUsageAccess() {
        // A stored PIN lock makes this a later run. Ignoring the usage-stats op makes the main
        // screen send the user to the usage access settings first.
        storeLock(R.string.pref_val_lock_type_password, R.string.pref_key_password, "1234");
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_IGNORED);
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        // That intent is consumed here so that the next two reads return the intents started by
        // the home buttons.
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
        main.findViewById(R.id.btn_locked_apps).performClick();
        assertEquals(SelectAppActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.findViewById(R.id.btn_settings).performClick();
        assertEquals(SettingActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void tapsLockAndUnlockAppAndBackRestartsService() {
        install(MAIL);
        SelectAppActivity activity = Robolectric.setupActivity(SelectAppActivity.class);
        ListView list = (ListView) activity.findViewById(R.id.lvAppList);
        // MAIL's position among the installed apps is looked up rather than assumed.
        int position = 0;
        while (!MAIL.equals(((AppItem) list.getAdapter().getItem(position)).packageName)) position++;
        View row = list.getAdapter().getView(position, null, list);
        assertEquals(View.VISIBLE, row.findViewById(R.id.unlock_tag).getVisibility());

        // The tap switches the row's tag from unlocked to locked and stores MAIL as the only
        // locked app.
        list.performItemClick(row, position, position);
        assertEquals(View.VISIBLE, row.findViewById(R.id.lock_tag).getVisibility());
        assertEquals(Collections.singleton(MAIL), prefs.getStringSet(R.string.pref_key_locked_apps));
        // The stored choice shows on the next visit, and a second tap unlocks.
        activity = Robolectric.setupActivity(SelectAppActivity.class);
        list = (ListView) activity.findViewById(R.id.lvAppList);
        // The fresh screen reads the locked state back from the stored set. The tap below reuses
        // the old row view and position, since the list is rebuilt from the same installed apps.
        assertTrue(((AppItem) list.getAdapter().getItem(position)).locked);
        list.performItemClick(row, position, position);
        assertTrue(prefs.getStringSet(R.string.pref_key_locked_apps).isEmpty());

        // Leaving the chooser stops the service and then starts it again, as the two service reads
        // in that order show.
        activity.onBackPressed();
        assertEquals(AppLockService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(AppLockService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void lockedAppInFrontIsLockedUntilRightPatternAndAgainAfterScreenOff() throws Exception {
        storeLock(R.string.pref_val_lock_type_pattern, R.string.pref_key_pattern, "0367");
        // The service is only created here, and that is enough for it to react to the foreground
        // events below.
        service = Robolectric.buildService(AppLockService.class).create();
        // NEWS is not in the locked set, so it opens nothing, while MAIL yields a lock screen
        // intent that names MAIL.
        assertNull(bringToFront(NEWS));
        Intent lock = bringToFront(MAIL);
        assertEquals(MAIL, lock.getStringExtra(LockScreenActivity.EXTRA_PACKAGE));

        LockScreenActivity screen = Robolectric.buildActivity(LockScreenActivity.class, lock).setup().get();
        PatternView pattern = (PatternView) screen.findViewById(R.id.patternView);
        // Dots 0, 1, 2 form a wrong pattern. Dots 0, 3, 6, 7 match the stored "0367" and close the
        // screen.
        Input.draw(pattern, 0, 1, 2);
        assertFalse(screen.isFinishing());
        Input.draw(pattern, 0, 3, 6, 7);
        assertTrue(screen.isFinishing());
        // The lock screen reports the unlock by starting the service. That intent is handed to the
        // service, which then leaves MAIL alone in front, as the next null shows.
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 1);

        assertNull(bringToFront(MAIL));
        // Turning the screen off makes the service lock MAIL again without a new foreground event,
        // so the lock screen intent is read directly rather than through bringToFront.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(MAIL, shadowOf(app).getNextStartedActivity().getStringExtra(LockScreenActivity.EXTRA_PACKAGE));
    }

    @Test
    public void pinLockScreenRefusesWrongPinAndBackGoesHome() {
        storeLock(R.string.pref_val_lock_type_password, R.string.pref_key_password, "1234");
        // The lock screen is built straight from an intent that names MAIL, without the service.
        Intent lock = new Intent(app, LockScreenActivity.class).putExtra(LockScreenActivity.EXTRA_PACKAGE, MAIL);
        LockScreenActivity screen = Robolectric.buildActivity(LockScreenActivity.class, lock).setup().get();
        View keypad = screen.getWindow().getDecorView();
        // Keys are found by their labels. Entering 1235 is refused with a toast, while 1234, the
        // stored PIN, finishes the screen and tells the service which package was unlocked.
        Input.press(keypad, "1", "2", "3", "5", "OK");
        assertEquals("Wrong password", ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
        Input.press(keypad, "1", "2", "3", "4", "OK");
        assertTrue(screen.isFinishing());
        assertEquals(MAIL, shadowOf(app).getNextStartedService().getStringExtra(AppLockService.EXTRA_UNLOCKED_PACKAGE));

        screen = Robolectric.buildActivity(LockScreenActivity.class, lock).setup().get();
        // Back from a lock screen goes to the home screen rather than to the locked app.
        screen.onBackPressed();
        assertTrue(shadowOf(screen).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
    }
}
