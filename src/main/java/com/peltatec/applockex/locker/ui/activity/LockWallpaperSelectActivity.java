/*
 * Shows a grid of lock wallpapers: an add tile at position 0, three built-in tiles, and images the
 * user has added, with one tile marked as selected. Adding runs as a chain of activity results.
 * The add tile opens an image picker (request 1), the picked image goes to a crop activity that
 * writes to cropOutputUri (request 2), and the written file is shown in
 * LockWallpaperPreviewActivity (request 3). Confirming there inserts the image after the add tile
 * and picks a new file name for the next image.
 */
package com.peltatec.applockex.locker.ui.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import com.peltatec.applockex.locker.model.WallpaperItem;
import com.peltatec.applockex.locker.ui.view.TitleView;
import com.locktools.applocks.R;
import com.sisfun.util.log.LogUtils;
import com.sisfun.util.storage.StorageUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class LockWallpaperSelectActivity extends Activity implements View.OnClickListener {

    /**
     * Set in initData from the creation time, and renewed from the current time each time a
     * wallpaper is added, so that each added wallpaper keeps a file of its own.
     */
    private String outputPath = null;

    /**
     * Uri form of outputPath, handed to the crop activity. It stays null when no storage volume is
     * found, and the add tile then shows a storage toast instead of opening the picker.
     */
    private Uri cropOutputUri;

    TitleView titleView;
    GridView gridView;

    List<WallpaperItem> wallpapers;
    WallpaperAdapter adapter;
    /**
     * Position of the marked tile; it starts at 1, the first built-in wallpaper, and changes when
     * a tile is tapped.
     */
    int selectedIndex = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lock_wallpaper_select);
        initViews();
        initData();
        initListeners();
    }

    private void initViews() {
        titleView = (TitleView) findViewById(R.id.titleview);
        gridView = (GridView) findViewById(R.id.gridview);
    }

    private void initData() {
        titleView.setTitle("Wallpaper");
        wallpapers = new ArrayList<WallpaperItem>();
        // Add wallpaper item
        WallpaperItem addItem = new WallpaperItem();
        addItem.path = null;
        // sourceType 0 means the image comes from resId; 1 means it is decoded from path.
        addItem.sourceType = 0;
        addItem.resId = R.drawable.wallpaper_add_selector;
        wallpapers.add(addItem);

        final int defaultWallpaperNum = 3;
        for (int i = 0; i < defaultWallpaperNum; i++) {
            addItem = new WallpaperItem();
            addItem.path = null;
            addItem.sourceType = 0;
            addItem.resId = R.drawable.wallpaper_bg;
            wallpapers.add(addItem);
        }
        adapter = new WallpaperAdapter();
        gridView.setAdapter(adapter);

        // Without a storage volume, outputPath and cropOutputUri stay null.
        List<StorageUtils.StorageInfo> storageList = StorageUtils.getStorageList();
        if (storageList != null && storageList.size() > 0) {
            StorageUtils.StorageInfo firstSdcard = storageList.get(0);
            String parentDir = firstSdcard.path + "/AppLock";
            File parentDirFile = new File(parentDir);
            if (!parentDirFile.exists()) {
                parentDirFile.mkdirs();
            }

            // The output file is named by the current time in milliseconds, inside the AppLock
            // folder.
            outputPath = parentDir + "/" + System.currentTimeMillis() + ".jpeg";
            cropOutputUri = Uri.fromFile(new File(outputPath));
        }
    }

    private void initListeners() {
        titleView.setLeftButton(R.drawable.btn_back, this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only successful results that carry a data Intent go on; canceled picks, crops or
        // previews leave the grid unchanged.
        if (RESULT_OK == resultCode) {
            if (null == data) {
                return;
            }

            if (requestCode == 1) {
                Uri uri = data.getData();
                // The picked image's Uri is cropped into the prepared output file.
                startCrop(uri, cropOutputUri);
            } else if (requestCode == 2) {
                // When the crop result carries extras, success depends on whether the file at
                // cropOutputUri now exists; otherwise it depends on whether the file at the
                // returned Uri's path exists. Both branches pass outputPath to the preview.
                if (data.getExtras() != null) {
                    if (cropOutputUri != null) {
                        File f = new File(cropOutputUri.getPath());
                        if (f.exists()) {
                            Intent cropResultIntent = new Intent();
                            cropResultIntent.putExtra("sel_pic", outputPath);
                            cropResultIntent.setClass(getApplicationContext(), LockWallpaperPreviewActivity.class);
                            startActivityForResult(cropResultIntent, 3);
                        } else {
                            Toast.makeText(getApplicationContext(), "Set failed",
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                } else if (data.getData() != null && data.getData().getPath() != null) {
                    File f2 = new File(data.getData().getPath());
                    if (f2.exists()) {
                        Intent cropResultIntent = new Intent();
                        cropResultIntent.putExtra("sel_pic", outputPath);
                        cropResultIntent.setClass(getApplicationContext(), LockWallpaperPreviewActivity.class);
                        startActivityForResult(cropResultIntent, 3);
                    } else {
                        Toast.makeText(getApplicationContext(), "Set failed",
                                Toast.LENGTH_SHORT).show();
                    }
                }
            } else if (requestCode == 3) {
                // Added images have no resource id; getView decodes them from path.
                WallpaperItem addItem = new WallpaperItem();
                addItem.path = outputPath;
                addItem.sourceType = 1;
                addItem.resId = 0;
                // Inserted right after the add tile, so the newest image comes first.
                // selectedIndex is a position, so it moves with the wallpaper it marks.
                wallpapers.add(1, addItem);
                selectedIndex++;
                adapter.notifyDataSetChanged();
                // Picks a fresh file in the same folder, so the next crop does not overwrite the
                // image just added.
                outputPath = new File(outputPath).getParent() + "/" + System.currentTimeMillis() + ".jpeg";
                cropOutputUri = Uri.fromFile(new File(outputPath));
            }
        }
    }

    public void startCrop(Uri uri, Uri outUri) {
        try {
            // The extras crop, aspectX/Y, outputX/Y, scale and output follow the convention of the
            // platform crop action, and the cropped image is written to outUri.
            Intent intent = new Intent("com.android.camera.action.CROP");
            intent.setDataAndType(uri, "image/*");
            intent.putExtra("crop", "true");

            int[] cropSize = this.computeCropSize();
            intent.putExtra("aspectX", cropSize[0]);
            intent.putExtra("aspectY", cropSize[1]);

            intent.putExtra("outputX", cropSize[0]);
            intent.putExtra("outputY", cropSize[1]);
            intent.putExtra("scale", true);
            intent.putExtra("output", outUri);

            startActivityForResult(intent, 2);
        } catch (ActivityNotFoundException ex) {
            // Reached when no app handles the crop action; this catch must come before the general
            // Exception one, since Exception is its superclass.
            ex.printStackTrace();
            Toast.makeText(this, "Image crop not found!", Toast.LENGTH_SHORT)
                    .show();
        } catch (Exception ex) {
            ex.printStackTrace();
            Toast.makeText(this, "Get image failed!", Toast.LENGTH_SHORT).show();
        }
    }

    private int[] computeCropSize() {
        int size[] = new int[2];
        int width = getResources().getDisplayMetrics().widthPixels;
        int height = getResources().getDisplayMetrics().heightPixels;

        // Screens with at most 921600 pixels crop at full screen size, and larger ones at 70
        // percent per side. A 1080 by 1920 screen has 2073600 pixels, so it gets 7 * 1080 / 10 =
        // 756 by 7 * 1920 / 10 = 1344; multiplying before dividing keeps the integer result exact.
        if (height * width <= 921600) {
            size[0] = width;
            size[1] = height;
        } else {
            size[0] = 7 * width / 10;
            size[1] = 7 * height / 10;
        }

        LogUtils.debug("size: " + size[0] + ", " + size[1]);
        return size;
    }

    @Override
    public void onClick(View v) {
        if (v == titleView.getLeftView()) {
            this.finish();
        }
    }

    class WallpaperAdapter extends BaseAdapter {

        /**
         * Converted once, when the adapter is built in initData, which runs after the activity has
         * its resources.
         */
        private final int gridSpacing = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 15,
                getResources().getDisplayMetrics());

        public WallpaperAdapter() {

        }

        @Override
        public int getCount() {
            return wallpapers.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself, not the WallpaperItem.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            WallpaperItem item = wallpapers.get(position);
            WallpaperViewHolder holder = null;
            if (convertView == null) {
                convertView = LayoutInflater.from(LockWallpaperSelectActivity.this).inflate(
                        R.layout.layout_wallpaper_item, null);
                holder = new WallpaperViewHolder();
                holder.thumbnail = (ImageView) convertView.findViewById(R.id.wallpaper_bg);
                holder.selectFlag = convertView.findViewById(R.id.select_flag);
                holder.selectorArea = convertView.findViewById(R.id.list_selector);
                convertView.setTag(holder);
                // On a 1080 px wide screen at density 3, gridSpacing is 45 px, itemWidth is 540 -
                // 45 = 495 and itemHeight is 495 / 3 * 4 = 660; dividing before multiplying drops
                // any remainder.
                int itemWidth = (getResources().getDisplayMetrics().widthPixels / 2 - gridSpacing);
                int itemHeight = itemWidth / 3 * 4;
                convertView.setLayoutParams(new AbsListView.LayoutParams(
                        itemWidth, itemHeight));
            } else {
                holder = (WallpaperViewHolder) convertView.getTag();
            }
            // The add tile reacts through its thumbnail and leaves the selector area unclickable,
            // so tapping it does not change the selection.
            if (0 == position) {
                holder.thumbnail.setImageResource(item.resId);
                holder.thumbnail.setScaleType(ImageView.ScaleType.CENTER);
                holder.thumbnail.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The picker is offered only when initData could prepare an output file.
                        if (cropOutputUri != null) {
                            try {
                                Intent intent = new Intent();
                                intent.setType("image/*");
                                intent.setAction(Intent.ACTION_GET_CONTENT);
                                startActivityForResult(intent, 1);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else
                            Toast.makeText(getApplicationContext(),
                                    "Please check the SD Card!", Toast.LENGTH_SHORT).show();
                    }
                });
                holder.selectorArea.setClickable(false);
            } else {
                holder.selectorArea.setClickable(true);
                holder.selectorArea.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Stores the tapped position and rebinds the grid, so the flag moves to
                        // this tile.
                        selectedIndex = position;
                        adapter.notifyDataSetChanged();
                    }
                });
                holder.thumbnail.setScaleType(ImageView.ScaleType.FIT_XY);
                if (0 == item.sourceType) {
                    holder.thumbnail.setImageResource(item.resId);
                } else {
                    // Added images are decoded from their file each time the tile is bound.
                    Bitmap bm = BitmapFactory.decodeFile(item.path);
                    holder.thumbnail.setImageBitmap(bm);
                }
            }

            if (selectedIndex == position) {
                holder.selectFlag.setVisibility(View.VISIBLE);
            } else {
                holder.selectFlag.setVisibility(View.GONE);
            }

            return convertView;
        }

        class WallpaperViewHolder {
            ImageView thumbnail;
            View selectFlag;
            View selectorArea;
        }
    }
}
