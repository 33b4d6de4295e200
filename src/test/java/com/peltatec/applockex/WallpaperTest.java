/*
 * Checks the lock wallpaper grid and the flow that adds a wallpaper from an image: pick, crop,
 * preview, then insert. Each step's result is fed back through receiveResult, and the test writes
 * the cropped file itself, so the width of each image it writes tells which file a tile shows.
 * Tile 0 is the add tile, and new wallpapers go in right after it.
 */
package com.peltatec.applockex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import com.locktools.applocks.R;
import com.peltatec.applockex.locker.ui.activity.LockWallpaperPreviewActivity;
import com.peltatec.applockex.locker.ui.activity.LockWallpaperSelectActivity;
import com.peltatec.applockex.locker.ui.view.TitleView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/** Job 8: choosing a lock wallpaper, and adding one from an image. */
@RunWith(RobolectricTestRunner.class)
public class WallpaperTest {

    /**
     * Builds a fresh tile view for the position, so it reflects the adapter's current state.
     */
    private static View tile(GridView grid, int position) {
        return grid.getAdapter().getView(position, null, grid);
    }

    /**
     * Writes a solid JPEG of the given width and 40 pixels high to file; only the width is checked
     * later.
     */
    private static File image(File file, int width) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, 40, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF00AA00);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    private static int imageWidth(GridView grid, int position) {
        ImageView image = (ImageView) tile(grid, position).findViewById(R.id.wallpaper_bg);
        // Reads the pixel width of the bitmap shown in a tile, which identifies the image written
        // for that tile.
        return ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth();
    }

    @Test
    public void tappingWallpaperMarksItAlone() {
        LockWallpaperSelectActivity activity = Robolectric.setupActivity(LockWallpaperSelectActivity.class);
        GridView grid = (GridView) activity.findViewById(R.id.gridview);
        // There are four tiles at the start. Tapping the selector of tile 3 leaves its flag shown
        // and hides the flags on tiles 0 to 2.
        assertEquals(4, grid.getAdapter().getCount());
        tile(grid, 3).findViewById(R.id.list_selector).performClick();
        for (int i = 0; i < 4; i++) {
            assertEquals(i == 3 ? View.VISIBLE : View.GONE, tile(grid, i).findViewById(R.id.select_flag).getVisibility());
        }
    }

    @Test
    public void addedImageIsCroppedPreviewedAndInsertedAfterAddTile() throws Exception {
        // The add tile needs mounted external storage; without it, the last test gets a toast
        // instead of a picker.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        LockWallpaperSelectActivity activity = Robolectric.setupActivity(LockWallpaperSelectActivity.class);
        ShadowActivity shadow = shadowOf(activity);
        GridView grid = (GridView) activity.findViewById(R.id.gridview);

        // Tapping the add tile's image asks for content, and a canceled pick adds no tile.
        tile(grid, 0).findViewById(R.id.wallpaper_bg).performClick();
        ShadowActivity.IntentForResult pick = shadow.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        shadow.receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
        assertEquals(4, grid.getAdapter().getCount());

        tile(grid, 0).findViewById(R.id.wallpaper_bg).performClick();
        pick = shadow.getNextStartedActivityForResult();
        // The picked image is a temporary JPEG 30 pixels wide.
        Uri picked = Uri.fromFile(image(File.createTempFile("picked", ".jpeg"), 30));
        shadow.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));

        // The picked Uri goes into a crop request whose output width is the screen width in pixels
        // and whose output Uri names the file the crop should fill.
        ShadowActivity.IntentForResult crop = shadow.getNextStartedActivityForResult();
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        assertEquals(picked, crop.intent.getData());
        assertEquals(activity.getResources().getDisplayMetrics().widthPixels, crop.intent.getIntExtra("outputX", 0));
        Uri output = crop.intent.getParcelableExtra("output");
        // The test fills that output file itself with a 30-pixel-wide image before reporting
        // success.
        image(new File(output.getPath()), 30);
        shadow.receiveResult(crop.intent, Activity.RESULT_OK, new Intent().setData(output));

        ShadowActivity.IntentForResult preview = shadow.getNextStartedActivityForResult();
        // The preview gets the cropped file's path in "sel_pic", and confirming it finishes the
        // preview with RESULT_OK.
        assertEquals(output.getPath(), preview.intent.getStringExtra("sel_pic"));
        LockWallpaperPreviewActivity previewActivity =
                Robolectric.buildActivity(LockWallpaperPreviewActivity.class, preview.intent).setup().get();
        assertNotNull(((BitmapDrawable) ((ImageView) previewActivity.findViewById(R.id.wallpaper_preview_iv)).getDrawable()).getBitmap());
        previewActivity.findViewById(R.id.wallpaper_preview_confirm).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(previewActivity).getResultCode());
        assertTrue(previewActivity.isFinishing());
        // Delivering that OK result to the grid screen inserts the new wallpaper at position 1,
        // which makes five tiles.
        shadow.receiveResult(preview.intent, Activity.RESULT_OK, new Intent());

        assertEquals(5, grid.getAdapter().getCount());
        assertEquals(30, imageWidth(grid, 1));

        // A second image is cropped to a file of its own, and the first wallpaper keeps its image.
        tile(grid, 0).findViewById(R.id.wallpaper_bg).performClick();
        // The picker result is sent straight back to the next request, and the second crop is
        // given a 20-pixel-wide image in its own output file.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(picked));
        crop = shadow.getNextStartedActivityForResult();
        output = crop.intent.getParcelableExtra("output");
        image(new File(output.getPath()), 20);
        shadow.receiveResult(crop.intent, Activity.RESULT_OK, new Intent().setData(output));
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent());
        // The newest wallpaper takes position 1 and the first one moves to 2 while still 30 pixels
        // wide, so the second crop did not write over its file.
        assertEquals(20, imageWidth(grid, 1));
        assertEquals(30, imageWidth(grid, 2));
    }

    @Test
    public void addTileWithoutStorageShowsToastAndPreviewBackCloses() {
        LockWallpaperSelectActivity activity = Robolectric.setupActivity(LockWallpaperSelectActivity.class);
        GridView grid = (GridView) activity.findViewById(R.id.gridview);
        tile(grid, 0).findViewById(R.id.wallpaper_bg).performClick();
        // Storage is not set to mounted in this test, so the add tile shows this toast.
        assertEquals("Please check the SD Card!", ShadowToast.getTextOfLatestToast());

        // A preview started with no extras still closes when the title's left view is tapped.
        LockWallpaperPreviewActivity preview = Robolectric.setupActivity(LockWallpaperPreviewActivity.class);
        ((TitleView) preview.findViewById(R.id.titleview)).getLeftView().performClick();
        assertTrue(preview.isFinishing());
    }
}
