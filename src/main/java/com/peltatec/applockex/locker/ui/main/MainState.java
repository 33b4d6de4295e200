package com.peltatec.applockex.locker.ui.main;

/** State shared by the screens of the app. */
public class MainState {
    /** Whether the last visit to the app list changed which apps are locked. */
    public static boolean selectionChanged = false;
}
