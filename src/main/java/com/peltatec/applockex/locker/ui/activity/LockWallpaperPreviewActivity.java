/*
 * Shows the image file named by the sel_pic extra and lets the user confirm it. The confirm button
 * finishes with RESULT_OK and an empty Intent. The back button finishes without setting a result,
 * so the caller sees the default canceled result.
 */
package com.peltatec.applockex.locker.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.peltatec.applockex.locker.ui.view.TitleView;
import com.locktools.applocks.R;

public class LockWallpaperPreviewActivity extends Activity implements View.OnClickListener {

    TitleView titleView;
    ImageView previewImage;
    View confirmButton;
    String wallpaperPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lock_wallpaper_preview);
        initViews();
        loadPreview();
        initListeners();
    }

    private void initViews() {
        titleView = (TitleView) findViewById(R.id.titleview);
        previewImage = (ImageView) findViewById(R.id.wallpaper_preview_iv);
        confirmButton = findViewById(R.id.wallpaper_preview_confirm);
    }

    private void loadPreview() {
        wallpaperPath = getIntent().getStringExtra("sel_pic");
        // BitmapFactory.decodeFile returns null when the file cannot be decoded, which leaves the
        // image view empty.
        Bitmap bm = BitmapFactory.decodeFile(wallpaperPath);
        previewImage.setImageBitmap(bm);
        titleView.setTitle("Wallpaper Preview");
    }

    private void initListeners() {
        titleView.setLeftButton(R.drawable.btn_back, this);
        confirmButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v == titleView.getLeftView()) {
            this.finish();
        } else if (v == confirmButton) {
            // Sends an empty Intent rather than null, because the selecting activity ignores
            // results whose data is null.
            this.setResult(Activity.RESULT_OK, new Intent());
            this.finish();
        }
    }
}
