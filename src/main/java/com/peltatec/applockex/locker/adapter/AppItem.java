/*
 * A plain holder filled by AppListAdapter.load, which sets self when the package is this app's
 * own, so isLockable turns false for that entry.
 */
package com.peltatec.applockex.locker.adapter;

import android.graphics.drawable.Drawable;

/** A launchable app and whether it is locked. */
public class AppItem {
    public String packageName;
    public CharSequence label;
    public Drawable icon;
    public boolean locked;
    /** True for this app's own entry, which cannot be locked. */
    boolean self;

    public boolean isLockable() {
        return !self;
    }
}
