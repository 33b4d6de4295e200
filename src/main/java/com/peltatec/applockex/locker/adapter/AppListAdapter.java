/*
 * Lists every launcher activity on the device along with whether its package is locked, and lets a
 * caller flip that lock. The locked set is read from preferences once, at construction. load fills
 * the list from the package manager and reports start and end to the listener. toggleLock changes
 * the in-memory set and writes it back. getView shows a lock tag or an unlock tag from each item's
 * flag.
 */
package com.peltatec.applockex.locker.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.locktools.applocks.R;
import com.peltatec.applockex.locker.util.PrefUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * The launchable apps with their lock state. The list loads on the main thread's next turn, so
 * that a listener set right after construction hears of it.
 */
public class AppListAdapter extends BaseAdapter {

    public interface OnLoadListener {
        void onLoadStart();

        void onLoadComplete(boolean hasData);
    }

    private final Context context;
    private final PrefUtils prefs;
    private final Set<String> lockedPackages;
    private final List<AppItem> apps = new ArrayList<AppItem>();
    private OnLoadListener onLoadListener;

    public AppListAdapter(Context context) {
        this.context = context;
        prefs = new PrefUtils(context);
        // getStringSet returns a copy, so toggleLock can change this set in place before storing
        // it.
        lockedPackages = prefs.getStringSet(R.string.pref_key_locked_apps);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                load();
            }
        });
    }

    public void setOnLoadListener(OnLoadListener listener) {
        onLoadListener = listener;
    }

    private void load() {
        if (onLoadListener != null) onLoadListener.onLoadStart();
        PackageManager pm = context.getPackageManager();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // There is one item per launcher activity, so a package with two launcher activities
        // appears twice.
        for (ResolveInfo info : pm.queryIntentActivities(launcher, 0)) {
            AppItem item = new AppItem();
            item.packageName = info.activityInfo.packageName;
            item.label = info.loadLabel(pm);
            item.icon = info.loadIcon(pm);
            item.locked = lockedPackages.contains(item.packageName);
            item.self = item.packageName.equals(context.getPackageName());
            apps.add(item);
        }
        notifyDataSetChanged();
        // hasData is false only when the query found no launcher activities.
        if (onLoadListener != null) onLoadListener.onLoadComplete(!apps.isEmpty());
    }

    /** Flips the item's lock and stores the set of locked packages. */
    public void toggleLock(AppItem item) {
        item.locked = !item.locked;
        if (item.locked) {
            lockedPackages.add(item.packageName);
        } else {
            lockedPackages.remove(item.packageName);
        }
        // apply writes in the background. A running AppLockService keeps the set it read in
        // onCreate and sees the change only once restarted. The row's tags change only when the
        // list is next refreshed, since nothing here calls notifyDataSetChanged.
        PrefUtils.apply(prefs.put(R.string.pref_key_locked_apps, lockedPackages));
    }

    @Override
    public int getCount() {
        return apps.size();
    }

    @Override
    public Object getItem(int position) {
        return apps.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // A view is inflated only when none is recycled. The lines below set every shown
            // field, so a reused row keeps nothing of its old item.
            convertView = LayoutInflater.from(context).inflate(R.layout.item_app, parent, false);
        }
        AppItem item = apps.get(position);
        ((ImageView) convertView.findViewById(R.id.icon)).setImageDrawable(item.icon);
        ((TextView) convertView.findViewById(R.id.name)).setText(item.label);
        // Exactly one of the two tags is visible for each row.
        convertView.findViewById(R.id.lock_tag).setVisibility(item.locked ? View.VISIBLE : View.GONE);
        convertView.findViewById(R.id.unlock_tag).setVisibility(item.locked ? View.GONE : View.VISIBLE);
        return convertView;
    }
}
