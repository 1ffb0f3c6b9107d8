/*
 * Writes a small JPEG into external storage and launches ShareDemoActivity with its path in the
 * "SAVED_IMAGE_PATH" extra. It checks that the image is shown. It also checks that the share
 * button starts a chooser wrapping an ACTION_SEND intent whose stream is a content URI under the
 * app's FileProvider authority, with read permission granted.
 */
package com.ixritro.pipeffects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ShareDemoActivityTest {

    @Test
    public void showsSavedImageAndSharesItThroughFileProvider() throws Exception {
        // FileProvider caches each authority's roots statically, but each test gets a fresh
        // external storage, so stale roots must be cleared first.
        TestSupport.forgetFileProviderRoots();
        File saved = new File(Environment.getExternalStorageDirectory(), "IXRITRO/PIPEffects/pip_1.jpg");
        saved.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(saved)) {
            // A real 32 by 32 JPEG is written so that the file decodes and the ImageView ends up
            // with a drawable.
            Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ShareDemoActivity activity = Robolectric.buildActivity(ShareDemoActivity.class,
                new Intent().putExtra("SAVED_IMAGE_PATH", saved.getAbsolutePath())).setup().get();
        assertNotNull(((ImageView) activity.findViewById(R.id.savedImage)).getDrawable());

        activity.findViewById(R.id.shareButton).performClick();
        // The first started activity is expected to be the chooser, with the actual share intent
        // inside its EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        assertEquals("com.ixritro.pipeffects.fileprovider", stream.getAuthority());
        // Without this grant, the receiving app could not read the content URI.
        assertTrue((share.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }
}
