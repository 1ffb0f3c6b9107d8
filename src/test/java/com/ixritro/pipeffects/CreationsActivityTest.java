/*
 * Checks the creations screen against real files: before each test, PipActivity saves a 10-pixel
 * and then a 20-pixel JPEG into the shared folder, and a PNG is added beside them. Tests then
 * start CreationsActivity and check the listing order, the preview dialog, setting the wallpaper,
 * deleting, sharing and the back button. Items are clicked only after the RecyclerView has laid
 * them out.
 */
package com.ixritro.pipeffects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class CreationsActivityTest {

    /**
     * The folder PipActivity saves into and CreationsActivity lists; PipActivityTest reads the
     * same path.
     */
    private final File folder = new File(Environment.getExternalStorageDirectory(), "IXRITRO/PIPEffects");
    /**
     * Absolute paths returned by saveBitmap, used later to check which file a delete removed.
     */
    private String older;
    private String newer;

    /** Two images saved by PipActivity, 10 and 20 pixels wide, and a PNG that is not listed. */
    @Before
    public void saveImages() throws Exception {
        PipActivity pip = PipActivityTest.startPip(PipActivityTest.image("source", 100, 100, Color.RED));
        older = pip.saveBitmap(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
        // Keeps the second save strictly later than the first, so the newest-first order has a
        // difference to detect.
        Thread.sleep(5);
        newer = pip.saveBitmap(Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888));
        // other.png must be left out of the list, which is why the counts below ignore it.
        assertTrue(new File(folder, "other.png").createNewFile());
    }

    private CreationsActivity activity;

    private View item(int position, int viewId) throws Exception {
        RecyclerView list = activity.findViewById(R.id.creations_recyclerview);
        // Children exist only after the RecyclerView lays out, which happens over later looper
        // turns.
        TestSupport.idleUntil(() -> list.getChildCount() > position);
        return list.getChildAt(position).findViewById(viewId);
    }

    private int listed() {
        // Counts adapter items rather than laid-out children, so it also covers rows not yet on
        // screen.
        return ((RecyclerView) activity.findViewById(R.id.creations_recyclerview)).getAdapter().getItemCount();
    }

    @Test
    public void listsSavedJpegsNewestFirstAndPreviews() throws Exception {
        activity = Robolectric.buildActivity(CreationsActivity.class).setup().get();
        // Two JPEGs are listed and other.png is not.
        assertEquals(2, listed());
        item(0, R.id.cretion_img_itemview).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The preview shows the 20-pixel image, so position 0 holds the newer save.
        assertEquals(20, ((BitmapDrawable) activity.previewImage.getDrawable()).getBitmap().getWidth());

        // Position 1 is the older save; setting it as wallpaper must give the shadow
        // WallpaperManager a system bitmap.
        item(1, R.id.setwall_img).performClick();
        assertEquals("Set image as wallpaper.", ShadowToast.getTextOfLatestToast());
        assertNotNull(shadowOf(WallpaperManager.getInstance(activity)).getBitmap(WallpaperManager.FLAG_SYSTEM));
    }

    @Test
    public void missingFolderIsCreatedEmpty() {
        // The folder exists because saveImages wrote into it, so listFiles is not null here.
        for (File file : folder.listFiles()) {
            file.delete();
        }
        // File.delete removes only an empty folder, hence the loop above.
        assertTrue(folder.delete());
        activity = Robolectric.buildActivity(CreationsActivity.class).setup().get();
        assertEquals(0, listed());
        // Opening the screen recreates the folder while listing nothing.
        assertTrue(folder.isDirectory());
    }

    @Test
    public void deleteRemovesFileAndRebuildsList() throws Exception {
        // A folder named like an image can't be deleted while it holds a file.
        File undeletable = new File(folder, "pip_9.jpg");
        // Its .jpg name gets the folder listed as an image, giving three items.
        assertTrue(new File(undeletable, "inside").mkdirs());
        activity = Robolectric.buildActivity(CreationsActivity.class).setup().get();
        assertEquals(3, listed());

        // The folder lands at position 0, so this delete fails and the list keeps all three rows.
        item(0, R.id.delete_img).performClick();
        assertEquals("Failed to delete.", ShadowToast.getTextOfLatestToast());
        assertEquals(3, listed());

        // With the folder at position 0, position 1 is the newer JPEG, and only that file must go.
        item(1, R.id.delete_img).performClick();
        assertFalse(new File(newer).exists());
        assertEquals("Image deleted..", ShadowToast.getTextOfLatestToast());
        assertEquals(2, listed());
        assertTrue(new File(older).exists());
    }

    @Test
    public void shareGivesFileProviderUriWithReadPermission() throws Exception {
        TestSupport.forgetFileProviderRoots();
        activity = Robolectric.buildActivity(CreationsActivity.class).setup().get();
        item(0, R.id.share_img).performClick();
        // The activity starts a chooser, and the real share intent travels inside it under
        // EXTRA_INTENT.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/jpeg", share.getType());
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        // The authority must match the one ShareDemoActivity takes from its string resource.
        assertEquals("com.ixritro.pipeffects.fileprovider", stream.getAuthority());
        assertTrue((share.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void backShowsInterstitialWhoseCloseFinishes() throws Exception {
        activity = Robolectric.buildActivity(CreationsActivity.class).setup().get();
        activity.findViewById(R.id.back).performClick();
        // Back does not finish at once: the interstitial shows first, and only its close, handled
        // on later looper turns, finishes the screen.
        assertFalse(activity.isFinishing());
        TestSupport.idleUntil(activity::isFinishing);
    }
}
