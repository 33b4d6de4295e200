/*
 * Shows the installed apps in a list and lets the user toggle which ones are locked. Each tap on a
 * lockable row flips its lock through the adapter and redraws that row's lock and unlock tags. The
 * tap also records the package in a set of net changes. On leaving, the screen publishes whether
 * anything changed through MainState.selectionChanged and restarts AppLockService.
 */
package com.peltatec.applockex.locker.ui.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.peltatec.applockex.locker.adapter.AppItem;
import com.peltatec.applockex.locker.adapter.AppListAdapter;
import com.peltatec.applockex.locker.lock.AppLockService;
import com.peltatec.applockex.locker.ui.main.MainState;
import com.locktools.applocks.R;

import java.util.Vector;

public class SelectAppActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener, AppListAdapter.OnLoadListener {

    private ListView appList;
    private ImageView backButton;
    private ProgressBar loadingBar;
    private AppListAdapter adapter;
    /**
     * Holds the packages tapped an odd number of times; a package tapped twice is added and then
     * removed, so it leaves no net change.
     */
    private Vector<String> selectedPackages = new Vector<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.actvity_select_app);
        // Must run before bindListeners, which calls a method on the adapter created here.
        initViews();
        bindListeners();
    }
   

    private void bindListeners() {
        adapter.setOnLoadListener(this);
        appList.setOnItemClickListener(this);
        backButton.setOnClickListener(this);
    }

    private void initViews() {
        appList = (ListView) findViewById(R.id.lvAppList);
        backButton = (ImageView) findViewById(R.id.iv_back);
        loadingBar = (ProgressBar) findViewById(R.id.pb_loading);

        appList.setVisibility(View.VISIBLE);
        loadingBar.setVisibility(View.GONE);

        adapter = new AppListAdapter(this);
        appList.setAdapter(adapter);
        
    }

    @Override
    public void onLoadStart() {

    }

    @Override
    public void onLoadComplete(boolean hasData) {
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        AppItem appEntry = (AppItem) adapter.getItem(position);
        // Rows that are not lockable ignore taps entirely: no toggle, no tracking and no redraw.
        if (appEntry.isLockable()) {
            adapter.toggleLock(appEntry);

            // track packages whose lock state changed on this screen
            if (selectedPackages.contains(appEntry.packageName)) {
                selectedPackages.remove(appEntry.packageName);
            } else {
                selectedPackages.add(appEntry.packageName);
            }
            // The tags are updated on the tapped row view directly, after toggleLock has set
            // appEntry.locked to its new value.
            if (appEntry.locked) {
                view.findViewById(R.id.lock_tag).setVisibility(View.VISIBLE);
                view.findViewById(R.id.unlock_tag).setVisibility(View.GONE);
            } else {
                view.findViewById(R.id.lock_tag).setVisibility(View.GONE);
                view.findViewById(R.id.unlock_tag).setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_back:
                onBackPressed();
                break;
        }
    }

    @Override
    public void onBackPressed() { 
        // Example: locking app A and then unlocking it again leaves the set empty, so this reports
        // false. The service is restarted in every case before the activity finishes.
        MainState.selectionChanged = selectedPackages.size() > 0;
        AppLockService.restart(getApplicationContext());
        super.onBackPressed();
    }     
    
    
}
