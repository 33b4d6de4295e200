// Stand-in for the outside library's logger, which no registry serves: it writes to the Android log.
package com.sisfun.util.log;

import android.util.Log;

public class LogUtils {

    private static final String TAG = "AppLock";

    public static void debug(String text) {
        Log.d(TAG, text);
    }
}
