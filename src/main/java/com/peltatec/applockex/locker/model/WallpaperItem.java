/*
 * A holder with no logic; sourceType decides whether path or resId applies.
 */
package com.peltatec.applockex.locker.model;

/** A tile of the wallpaper grid: a drawable (sourceType 0) or the user's image file (sourceType 1). */
public class WallpaperItem {
    public String path;
    public int sourceType;
    public int resId;
}
