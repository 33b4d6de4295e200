/*
 * Lets the user pick between a pattern lock and a password lock, shown as two colored tiles in a
 * grid. The two labels come from string resources, and the tile matching the lock type stored in
 * preferences is marked. Tapping a tile opens SetUnlockPasswordActivity with a password_type
 * extra. onResume rereads the stored type and refreshes the grid, so the mark follows whatever
 * that screen saved. The views must be found before initData runs, because initData attaches the
 * adapter to the grid.
 */
package com.peltatec.applockex.locker.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.peltatec.applockex.locker.util.AppUtils;
import com.peltatec.applockex.locker.util.PrefUtils;
import com.locktools.applocks.R;

public class ChangeLockTypeActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {

    private PrefUtils settings;

    private GridView gridView;

    /**
     * Labels shown in the grid: index 0 is pattern and index 1 is password, and the adapter's
     * count and colors follow this order.
     */
    private String lockTypes[] = new String[2];

    /**
     * Value stored under the lock type key; a tile shows its selected tag only when its label
     * equals this string.
     */
    private String currentLockType;

    private LockTypeAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(AppUtils.getThemeResId());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_lock_type);
        this.initViews();
        this.initData();
        this.initListeners();
    }

    private void initViews() {
        TextView tv = (TextView) findViewById(R.id.tv_title);
        tv.setText(R.string.pref_tit_lock_type);
        gridView = (GridView) findViewById(R.id.gv_lock_type);
    }

    private void initData() {
        settings = new PrefUtils(this);
        Resources res = this.getResources();
        lockTypes[0] = res.getString(R.string.pref_val_lock_type_pattern);
        lockTypes[1] = res.getString(R.string.pref_val_lock_type_password);
        currentLockType = settings.getString(R.string.pref_key_lock_type);
        adapter = new LockTypeAdapter();
        gridView.setAdapter(adapter);
    }

    private void initListeners() {
        this.findViewById(R.id.iv_back).setOnClickListener(this);
        gridView.setOnItemClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reread because the screen opened from onItemClick can change the lock type;
        // notifyDataSetChanged rebinds the tiles so the tag moves.
        currentLockType = settings.getString(R.string.pref_key_lock_type);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                this.finish();
                break;
            default:
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        String type = (String) adapter.getItem(position);
        // The pattern tile sends 2 as password_type, and any other tile sends 1.
        int passwordType = type.equals(lockTypes[0]) ? 2 : 1;
        Intent intent = new Intent(this, SetUnlockPasswordActivity.class);
        intent.putExtra("password_type", passwordType);
        startActivity(intent);
    }

    class LockTypeAdapter extends BaseAdapter {
        /**
         * Background color per position; it needs at least as many entries as lockTypes, since
         * getView indexes it by position.
         */
        final int colors[] = new int[]{
                R.color.theme_blue_main_color
                , R.color.theme_deep_blue_main_color};

        final int itemHeight;

        public LockTypeAdapter() {
            Resources res = ChangeLockTypeActivity.this.getResources();
            // Tile height comes from the screen width. On a 1080 px wide screen at density 3, the
            // 30 dp spacing is 90 px, itemWidth is (540 - 90) / 3 = 150 and itemHeight is 600;
            // integer division drops fractions.
            int gridSpacing = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP
                    , 30, res.getDisplayMetrics());
            int itemWidth = (res.getDisplayMetrics().widthPixels/2 - gridSpacing)
                    / 3;
            itemHeight = 4 * itemWidth;
        }

        @Override
        public int getCount() {
            return lockTypes.length;
        }

        @Override
        public Object getItem(int position) {
            return lockTypes[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            LockTypeViewHolder holder = null;
            if (convertView == null) {
                convertView = LayoutInflater.from(ChangeLockTypeActivity.this)
                        .inflate(R.layout.theme_item
                                , null);
                holder = new LockTypeViewHolder();
                holder.background = (ImageView) convertView.findViewById(R.id.wallpaper_bg);
                holder.background.setScaleType(ImageView.ScaleType.CENTER_CROP);
                holder.selectedTag = (ImageView) convertView.findViewById(R.id.wallpaper_selected_tag);
                holder.nameText = (TextView) convertView.findViewById(R.id.wallpaper_name);
                convertView.setTag(holder);
                // Layout params are set only when a view is inflated; recycled views keep the
                // height they got then.
                convertView.setLayoutParams(new AbsListView.LayoutParams(
                        GridView.LayoutParams.MATCH_PARENT
                        , itemHeight));
            } else {
                holder = (LockTypeViewHolder) convertView.getTag();
            }

            convertView.setBackgroundColor(getResources().getColor(colors[position]));
            holder.nameText.setText(lockTypes[position]);
            // The mark depends on the preference holding exactly one of the two resource strings
            // as its text.
            if (lockTypes[position].equals(currentLockType)) {
                holder.selectedTag.setVisibility(View.VISIBLE);
            } else {
                holder.selectedTag.setVisibility(View.GONE);
            }

            return convertView;
        }

        class LockTypeViewHolder {
            ImageView background;
            ImageView selectedTag;
            TextView nameText;
        }
    }
}
