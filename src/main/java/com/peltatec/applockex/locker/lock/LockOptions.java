/*
 * Built once per lock screen. The constructor reads vibration and the lock type and decodes the
 * chosen-dot bitmap afresh each time; every other field keeps its initial value, which gives a 3
 * by 3 grid.
 */
package com.peltatec.applockex.locker.lock;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.locktools.applocks.R;
import com.peltatec.applockex.locker.util.PrefUtils;

/** How the PIN and pattern views are set up: the stored settings, and defaults for the rest. */
public class LockOptions {

    public boolean vibrate;
    /** 1 = PIN, 2 = pattern */
    public int type;
    public int patternSize = 3;
    public boolean switchButtons = false;
    public boolean stealthMode = false;
    public boolean errorStealthMode = false;
    public Bitmap selectedBitmap;

    public LockOptions(Context context) {
        PrefUtils prefs = new PrefUtils(context);
        vibrate = prefs.getBoolean(R.string.pref_key_vibrate, R.bool.pref_def_vibrate);
        // getLockType gives 2 when no type is stored, so an unset type means the pattern.
        type = prefs.getLockType();
        selectedBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_dot_p);
    }
}
