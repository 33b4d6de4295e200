/*
 * A started, sticky service that repeats checkForeground on a main-thread handler and launches
 * LockScreenActivity when a locked package arrives in front. Three fields carry state between
 * polls: the package last seen in front, the one last acted on, and the one the lock screen passed
 * through. The lock screen reports a pass by starting the service again with
 * EXTRA_UNLOCKED_PACKAGE, and a screen-off broadcast may wipe it. The locked set is read only in
 * onCreate.
 */
package com.peltatec.applockex.locker.lock;

import android.app.Service;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;

import com.locktools.applocks.R;
import com.peltatec.applockex.locker.util.PrefUtils;

import java.util.Set;

/**
 * Locks the chosen apps. Every half second it reads the app in front from the usage events; when
 * a locked app comes to the front it opens the lock screen for it. An app unlocked there stays
 * unlocked while it stays in front, and, with lock-when-screen-off on, until the screen goes off.
 */
public class AppLockService extends Service {

    /** The package that the lock screen has let through, sent back with start. */
    public static final String EXTRA_UNLOCKED_PACKAGE = "unlocked_package";
    private static final long CHECK_INTERVAL = 500;

    private static boolean running;

    /**
     * Built while the service is created on the main thread, so the checker and the screen-off
     * receiver run on one thread and never interleave.
     */
    private final Handler handler = new Handler();
    private final Runnable checker = new Runnable() {
        @Override
        public void run() {
            checkForeground();
            // Re-posting after each check keeps one pending run at a time; removeCallbacks in
            // onDestroy ends the loop.
            handler.postDelayed(this, CHECK_INTERVAL);
        }
    };
    private final BroadcastReceiver screenOffReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The setting is read on each broadcast, so changing it needs no restart. Clearing
            // handledPackage as well makes the next poll act on the app still in front and lock it
            // again.
            if (prefs.getBoolean(R.string.pref_key_relock_after_screenoff, R.bool.pref_def_relock_after_screenoff)) {
                unlockedPackage = null;
                handledPackage = null;
            }
        }
    };

    private PrefUtils prefs;
    private UsageStatsManager usageStats;
    private Set<String> lockedPackages;
    private long lastQueryTime;
    private String foregroundPackage;
    private String handledPackage;
    private String unlockedPackage;

    public static void start(Context context) {
        context.startService(new Intent(context, AppLockService.class));
    }

    public static void stop(Context context) {
        context.stopService(new Intent(context, AppLockService.class));
    }

    /** Stops and starts the service, so that it reads the locked apps again. */
    public static void restart(Context context) {
        stop(context);
        start(context);
    }

    public static boolean isRunning(Context context) {
        return running;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        running = true;
        prefs = new PrefUtils(this);
        lockedPackages = prefs.getStringSet(R.string.pref_key_locked_apps);
        usageStats = (UsageStatsManager) getSystemService(USAGE_STATS_SERVICE);
        // Starting ten seconds back lets the first poll see a move to the front from up to ten
        // seconds before the service started.
        lastQueryTime = System.currentTimeMillis() - 10000;
        registerReceiver(screenOffReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
        handler.post(checker);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A START_STICKY restart can deliver a null intent, hence the check.
        if (intent != null && intent.hasExtra(EXTRA_UNLOCKED_PACKAGE)) {
            unlockedPackage = intent.getStringExtra(EXTRA_UNLOCKED_PACKAGE);
        }
        return START_STICKY;
    }

    private void checkForeground() {
        long now = System.currentTimeMillis();
        UsageEvents events = usageStats.queryEvents(lastQueryTime, now);
        lastQueryTime = now;
        UsageEvents.Event event = new UsageEvents.Event();
        while (events != null && events.hasNextEvent()) {
            events.getNextEvent(event);
            if (event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                // The last move to the front in the window wins; with no new event, the package
                // from an earlier poll stays.
                foregroundPackage = event.getPackageName();
            }
        }
        String top = foregroundPackage;
        // The lock screen is this app: while it is in front, nothing changes.
        if (top == null || top.equals(handledPackage) || top.equals(getPackageName())) {
            return;
        }
        // Recording the package means the lock screen opens once per arrival, not on every poll
        // while the app stays in front.
        handledPackage = top;
        // A pass holds only while its package is the one arriving. Example: X passes, then Y comes
        // to the front and clears the pass, so X coming back is locked again. X leaving only for
        // this app's own screens keeps the pass, since those are skipped above.
        if (!top.equals(unlockedPackage)) {
            unlockedPackage = null;
            if (lockedPackages.contains(top)) {
                startActivity(new Intent(this, LockScreenActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        .putExtra(LockScreenActivity.EXTRA_PACKAGE, top));
            }
        }
    }

    @Override
    public void onDestroy() {
        running = false;
        handler.removeCallbacks(checker);
        unregisterReceiver(screenOffReceiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
