/*
 * Resolves each resource key to its string before reading or writing the default shared
 * preferences. Writes go through one editor per instance: put and putResString stage changes, and
 * save or apply writes everything staged. Reads go straight to the preferences, so they do not see
 * staged writes.
 */
package com.peltatec.applockex.locker.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.locktools.applocks.R;

import java.util.HashSet;
import java.util.Set;

/** The app's shared preferences, keyed by string resources. */
public class PrefUtils {

    private final Context context;
    private final SharedPreferences prefs;
    private final SharedPreferences.Editor editor;

    public PrefUtils(Context context) {
        this.context = context;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        editor = prefs.edit();
    }

    /** Stores a String, Boolean or set of Strings, or removes the key for null; save() or apply() writes it. */
    @SuppressWarnings("unchecked")
    public SharedPreferences.Editor put(int key, Object value) {
        String name = context.getString(key);
        if (value == null) {
            editor.remove(name);
        } else if (value instanceof Boolean) {
            editor.putBoolean(name, (Boolean) value);
        } else if (value instanceof Set) {
            editor.putStringSet(name, (Set<String>) value);
        } else {
            // Any value that is not null, Boolean or Set is cast to String, so other types throw
            // ClassCastException.
            editor.putString(name, (String) value);
        }
        return editor;
    }

    public SharedPreferences.Editor putResString(int key, int valueRes) {
        // Stores the text of a string resource as the value.
        return put(key, context.getString(valueRes));
    }

    public boolean save() {
        // commit writes synchronously and returns whether it succeeded.
        return editor.commit();
    }

    public static void apply(SharedPreferences.Editor editor) {
        editor.apply();
    }

    public String getString(int key) {
        return getString(key, null);
    }

    public String getString(int key, String defValue) {
        return prefs.getString(context.getString(key), defValue);
    }

    public boolean getBoolean(int key, int defBoolRes) {
        return prefs.getBoolean(context.getString(key), context.getResources().getBoolean(defBoolRes));
    }

    public Set<String> getStringSet(int key) {
        // Returns a copy, so callers may change it; when the key is absent the copy is empty.
        return new HashSet<String>(prefs.getStringSet(context.getString(key), new HashSet<String>()));
    }

    /** 1 when the stored lock type is the password, else 2, the pattern. */
    public int getLockType() {
        // The stored value is compared against the password constant, so an unset type also gives
        // 2.
        return context.getString(R.string.pref_val_lock_type_password)
                .equals(getString(R.string.pref_key_lock_type)) ? 1 : 2;
    }
}
