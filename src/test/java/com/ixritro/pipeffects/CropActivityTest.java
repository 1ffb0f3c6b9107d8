/*
 * Tests CropActivity for both callers. Opened from the main screen, a real crop must write a
 * centred square JPEG into the crop folder and start PipActivity with its Uri. Opened for
 * PipActivity, delivering a Uri must set it as the result and finish. The FROM_MAINACTIVITY extra
 * is what selects between the two outcomes.
 */
package com.ixritro.pipeffects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class CropActivityTest {

    /**
     * Builds the start intent the way the callers do: the picked Uri as a string, plus the flag
     * that chooses what happens after cropping.
     */
    private static Intent cropIntent(Uri picked, boolean fromMainActivity) {
        return new Intent(RuntimeEnvironment.getApplication(), CropActivity.class)
                .putExtra("SELECTED_IMG_URI", picked.toString())
                .putExtra("FROM_MAINACTIVITY", fromMainActivity);
    }

    @Test
    public void cropCutsCentredSquareAndOpensPipActivity() throws Exception {
        // 300x200: red, green, blue bands 50, 200 and 50 wide; the centred square is all green.
        Bitmap picked = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        picked.eraseColor(Color.GREEN);
        for (int y = 0; y < 200; y++) {
            for (int x = 0; x < 50; x++) {
                picked.setPixel(x, y, Color.RED);
                picked.setPixel(299 - x, y, Color.BLUE);
            }
        }
        // A file Uri in the cache folder can be opened through the ContentResolver, as the crop
        // task does.
        File pickedFile = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(pickedFile)) {
            picked.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        CropActivity activity = Robolectric.buildActivity(CropActivity.class,
                cropIntent(Uri.fromFile(pickedFile), true)).setup().get();
        // The crop runs on a background task, so the test waits for PipActivity to be started
        // instead of checking right away.
        activity.findViewById(R.id.cropButton).performClick();
        TestSupport.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);

        Intent pip = shadowOf(activity).getNextStartedActivity();
        assertEquals(PipActivity.class.getName(), pip.getComponent().getClassName());
        // CROPPED_IMAGE carries the output as a file Uri string, so its path is the file on disk.
        File cropped = new File(Uri.parse(pip.getStringExtra("CROPPED_IMAGE")).getPath());
        assertEquals(new File(Environment.getExternalStorageDirectory(), "EXAMPLESOFT/PIPEffects/.simplecropview"),
                cropped.getParentFile());
        byte[] magic = new byte[2];
        try (FileInputStream in = new FileInputStream(cropped)) {
            // Only the first two bytes are read; they must match the JPEG start marker, showing
            // the output was not kept as PNG.
            in.read(magic);
        }
        assertEquals((byte) 0xFF, magic[0]);
        assertEquals((byte) 0xD8, magic[1]);
        Bitmap square = BitmapFactory.decodeFile(cropped.getPath());
        // min(300, 200) = 200, so the square is 200 by 200.
        assertEquals(200, square.getWidth());
        assertEquals(200, square.getHeight());
        // x = 2 and x = 197 sit near the square's edges, so an offset off by several columns would
        // pick up red or blue there.
        for (int x : new int[]{2, 100, 197}) {
            int pixel = square.getPixel(x, 100);
            // Loose bounds allow for JPEG compression changing pure green slightly.
            assertTrue(Color.green(pixel) > 200 && Color.red(pixel) < 60 && Color.blue(pixel) < 60);
        }
    }

    @Test
    public void cropForPipActivityReturnsCroppedUriAndFinishes() {
        CropActivity activity = Robolectric.buildActivity(CropActivity.class,
                cropIntent(Uri.parse("file:///picked.jpg"), false)).setup().get();
        activity.deliverCroppedUri(Uri.parse("file:///cropped.jpg"));

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The result carries the Uri as a string under CROPPED_URI, the key PipActivity's crop
        // answer also uses.
        assertEquals("file:///cropped.jpg", shadowOf(activity).getResultIntent().getStringExtra("CROPPED_URI"));
        assertTrue(activity.isFinishing());
    }
}
