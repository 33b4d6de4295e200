/*
 * Static helpers for the theme the activities set, for opening a package's store page and for
 * sharing text.
 */
package com.peltatec.applockex.locker.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.locktools.applocks.R;

public class AppUtils {

    public static int getThemeResId() {
        return R.style.AppTheme;
    }

    /** Opens the store page of the package, or its web page when no store app answers. */
    public static void openMarket(Context context, String packageName) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            // If no app handles the web page either, this second startActivity throws to the
            // caller.
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    public static void share(Context context, String title, String text) {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_TEXT, text);
        // The chooser shows the title above the apps that accept plain text.
        context.startActivity(Intent.createChooser(send, title));
    }
}
