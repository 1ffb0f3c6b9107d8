/*
 * Tests the editing screen, each test starting it with a 400x400 image whose quadrants are red,
 * green, blue and yellow. The tests cover the blurred background and its seekbar, frame masks,
 * borders, background choices, swapping images through the pick-then-crop round trip, touch pan,
 * zoom and rotate on the foreground matrix, saving with a media scan and the share screen, and
 * sampled decoding. image and startPip are package-level so CreationsActivityTest can save files
 * through a real PipActivity.
 */
package com.ixritro.pipeffects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class PipActivityTest {

    private PipActivity activity;

    /** A PNG in the cache folder; with four colours its quadrants are red, green, blue and yellow. */
    static Uri image(String name, int width, int height, int... colors) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // The index is 0 or 2 for the top or bottom half, plus 0 or 1 for the left or
                // right half: in a 400x400 image, pixel (300, 100) gives 0 + 1 and takes
                // colors[1]. Pass one colour or at least four, since indexes run up to 3.
                bitmap.setPixel(x, y, colors[colors.length == 1 ? 0 : (y < height / 2 ? 0 : 2) + (x < width / 2 ? 0 : 1)]);
            }
        }
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    static PipActivity startPip(Uri cropped) throws Exception {
        PipActivity activity = Robolectric.buildActivity(PipActivity.class,
                new Intent().putExtra("CROPPED_IMAGE", cropped.toString())).setup().get();
        // The image loads asynchronously, and the masked foreground is drawn last, so its drawable
        // marks the screen as ready.
        TestSupport.idleUntil(() -> ((ImageView) activity.findViewById(R.id.maskingIv)).getDrawable() != null);
        return activity;
    }

    @Before
    public void setUp() throws Exception {
        activity = startPip(image("source", 400, 400, Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW));
    }

    private Bitmap shown(int viewId) {
        // The cast expects a BitmapDrawable; any other drawable type throws here.
        return ((BitmapDrawable) ((ImageView) activity.findViewById(viewId)).getDrawable()).getBitmap();
    }

    private int drawableId(String name) {
        // Looks up a drawable by name at run time; a name that doesn't exist gives 0.
        return activity.getResources().getIdentifier(name, "drawable", activity.getPackageName());
    }

    private int shownResource(int viewId) {
        // The Robolectric shadow records which resource id a drawable was loaded from, so a frame
        // or border can be matched to its resource.
        return shadowOf(((ImageView) activity.findViewById(viewId)).getDrawable()).getCreatedFromResId();
    }

    /** Binds the item at position through the list's own adapter and taps it. */
    private View tapItem(int recyclerId, int position) {
        RecyclerView list = activity.findViewById(recyclerId);
        // Making and binding a holder directly skips waiting for layout and reaches any position;
        // view type 0 is used for every item.
        RecyclerView.ViewHolder holder = list.getAdapter().onCreateViewHolder(list, 0);
        list.getAdapter().onBindViewHolder(holder, position);
        holder.itemView.findViewById(R.id.mirrorEffectsBtn).performClick();
        return holder.itemView;
    }

    @Test
    public void blurFollowsSeekbar() {
        // The assertions here and below expect the blurred background at 0.4 of its source width:
        // 400 gives 160, 600 gives 240 and 200 gives 80.
        assertEquals(160, shown(R.id.blurImage_iv).getWidth());
        Bitmap blurred = shown(R.id.blurImage_iv);
        SeekBar seekbar = activity.findViewById(R.id.blurSeekbar);
        seekbar.setProgress(5);
        // A non-zero progress redraws the background as a new bitmap.
        assertNotSame(blurred, shown(R.id.blurImage_iv));
        blurred = shown(R.id.blurImage_iv);
        seekbar.setProgress(0);
        // Returning to 0 leaves the last bitmap in place; no new one is made.
        assertSame(blurred, shown(R.id.blurImage_iv));
    }

    @Test
    public void framesSetMaskAndOverlay() {
        for (int i = 0; i < 20; i++) {
            // List position i shows drawable pip_(i + 1), checked for all 20 frames.
            tapItem(R.id.pipFramesRecyclerview, i);
            int frame = i + 1;
            assertEquals(drawableId("pip_" + frame), shownResource(R.id.pipFrames_iv));
            Bitmap masked = shown(R.id.maskingIv);
            // Odd frames mask a circle, even frames a square: this point is only in the square.
            int corner = 160 + (int) (0.9 * 320 * (0.30 + 0.01 * (frame % 10)));
            assertEquals(frame % 2 == 0, Color.alpha(masked.getPixel(corner, corner)) > 0);
            assertEquals(0, Color.alpha(masked.getPixel(0, 0)));
            // The centre stays red for every frame, so a frame changes only the mask and not the
            // image's position.
            assertEquals(Color.RED, masked.getPixel(160, 160));
        }
    }

    @Test
    public void bordersAndNoBorder() {
        // Positions 1 to 15 map to border1 to border15; position 0 is the no-border slot, tested
        // after the loop.
        for (int i = 1; i < 16; i++) {
            View item = tapItem(R.id.bordersRecyclerview, i);
            assertEquals(View.GONE, item.findViewById(R.id.noBorderTextview).getVisibility());
            assertEquals(drawableId("border" + i), shownResource(R.id.border_iv));
        }
        View none = tapItem(R.id.bordersRecyclerview, 0);
        assertEquals(View.VISIBLE, none.findViewById(R.id.noBorderTextview).getVisibility());
        // The no-border slot clears the drawable rather than loading an empty border.
        assertNull(((ImageView) activity.findViewById(R.id.border_iv)).getDrawable());
    }

    @Test
    public void backgroundsAndGallerySlot() {
        for (int i = 1; i < 16; i++) {
            Bitmap before = shown(R.id.blurImage_iv);
            tapItem(R.id.backgroundsRecyclerview, i);
            // Each background choice replaces the blurred bitmap with a new one.
            assertNotSame(before, shown(R.id.blurImage_iv));
            assertEquals(40, shown(R.id.blurImage_iv).getWidth());
        }
        tapItem(R.id.backgroundsRecyclerview, 0);
        ShadowActivity.IntentForResult gallery = shadowOf(activity).getNextStartedActivityForResult();
        // The gallery slot uses the same request code, 335, as the background pick in changeImage.
        assertEquals(335, gallery.requestCode);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, gallery.intent.getAction());
    }

    /** Picks an image through the change dialog's button, then answers the crop with the same image. */
    private void changeImage(int buttonId, int pickCode, int cropCode, Uri picked) {
        activity.findViewById(R.id.changeClick).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(buttonId).performClick();
        assertFalse(dialog.isShowing());
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(pickCode, pick.requestCode);
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));

        ShadowActivity.IntentForResult crop = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(cropCode, crop.requestCode);
        assertEquals(CropActivity.class.getName(), crop.intent.getComponent().getClassName());
        assertEquals(picked.toString(), crop.intent.getStringExtra("SELECTED_IMG_URI"));
        // False because this crop comes from PipActivity, so CropActivity must return a result
        // rather than open PipActivity.
        assertFalse(crop.intent.getBooleanExtra("FROM_MAINACTIVITY", true));
        shadowOf(activity).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra("CROPPED_URI", picked.toString()));
    }

    @Test
    public void changeImageSetsBackgroundForegroundOrBoth() throws Exception {
        changeImage(R.id.backgroundImageBtn, 335, 235, image("blue", 600, 300, Color.BLUE));
        assertEquals(240, shown(R.id.blurImage_iv).getWidth());
        // Changing the background must leave the foreground red at the centre.
        assertEquals(Color.RED, shown(R.id.maskingIv).getPixel(160, 160));

        changeImage(R.id.foregroundImageBtn, 336, 236, image("cyan", 300, 300, Color.CYAN));
        // Changing the foreground must leave the background from the previous step, still 240
        // wide.
        assertEquals(240, shown(R.id.blurImage_iv).getWidth());
        assertEquals(Color.CYAN, shown(R.id.maskingIv).getPixel(160, 160));

        changeImage(R.id.bothImageBtn, 337, 237, image("magenta", 200, 100, Color.MAGENTA));
        // Both: the 200-pixel magenta image gives an 80-pixel background and a magenta centre.
        assertEquals(80, shown(R.id.blurImage_iv).getWidth());
        assertEquals(Color.MAGENTA, shown(R.id.maskingIv).getPixel(160, 160));
    }

    private static MotionEvent touch(int action, float... xy) {
        // Takes x,y pairs, one per pointer, with pointer ids 0, 1 and so on.
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // Times, meta and button state, device, edge flags, source and flags are all 0, with a
        // precision of 1 on each axis.
        return MotionEvent.obtain(0, 0, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    private float[] matrixAfter(MotionEvent... events) throws Exception {
        View foreground = activity.findViewById(R.id.maskingIv);
        for (MotionEvent event : events) {
            foreground.dispatchTouchEvent(event);
        }
        // mainMatrix is private, so it is read through reflection after the events are dispatched.
        Field field = PipActivity.class.getDeclaredField("mainMatrix");
        field.setAccessible(true);
        float[] values = new float[9];
        ((Matrix) field.get(activity)).getValues(values);
        return values;
    }

    @Test
    public void touchPansZoomsAndRotatesForeground() throws Exception {
        // Marks pointer index 1 going down, the second finger.
        int pointerDown = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        // The foreground starts at twice its size, showing the red quadrant in the middle.
        float[] pan = matrixAfter(touch(MotionEvent.ACTION_DOWN, 300, 100), touch(MotionEvent.ACTION_MOVE, 100, 100),
                touch(MotionEvent.ACTION_UP, 100, 100));
        // Dragging from x = 300 to x = 100 moves the foreground 200 pixels left.
        assertEquals(-200f, pan[Matrix.MTRANS_X], 0.01f);
        // After the pan, the green top-right quadrant sits under the centre.
        assertEquals(Color.GREEN, shown(R.id.maskingIv).getPixel(160, 160));

        float[] zoom = matrixAfter(touch(MotionEvent.ACTION_DOWN, 100, 160), touch(pointerDown, 100, 160, 220, 160),
                touch(MotionEvent.ACTION_MOVE, 130, 160, 190, 160), touch(MotionEvent.ACTION_UP, 130, 160));
        // The fingers go from 120 apart (100 to 220) to 60 apart (130 to 190), so the starting
        // scale of 2 becomes 2 * 60 / 120 = 1.
        assertEquals(1f, zoom[Matrix.MSCALE_X], 0.01f);

        float[] rotate = matrixAfter(touch(MotionEvent.ACTION_DOWN, 100, 160), touch(pointerDown, 100, 160, 220, 160),
                touch(MotionEvent.ACTION_MOVE, 160, 100, 160, 220));
        // The fingers turn from horizontal to vertical while staying 120 apart, a 90 degree turn
        // at scale 1: cos 90 = 0 moves into the scale entries and sin 90 = 1 into the skew
        // entries.
        assertEquals(0f, rotate[Matrix.MSCALE_X], 0.01f);
        assertEquals(1f, Math.abs(rotate[Matrix.MSKEW_X]), 0.01f);
    }

    @Test
    public void saveWritesJpegScansAndOpensShareScreen() throws Exception {
        activity.findViewById(R.id.saveButton).performClick();
        File[] saved = new File(Environment.getExternalStorageDirectory(), "IXRITRO/PIPEffects").listFiles();
        // One file, since setUp only opened the screen and this test saves once before listing.
        assertEquals(1, saved.length);
        Bitmap merged = BitmapFactory.decodeFile(saved[0].getPath());
        // The saved image is the 320 by 320 composite, not the 400-pixel source.
        assertEquals(320, merged.getWidth());
        assertEquals(320, merged.getHeight());
        Intent scan = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        // The first broadcast asks the media scanner to index the saved file.
        assertEquals(Uri.fromFile(saved[0]), scan.getData());

        // The loaded interstitial shows first, and its close opens the share screen.
        assertNull(shadowOf(activity).peekNextStartedActivity());
        TestSupport.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(ShareDemoActivity.class.getName(), share.getComponent().getClassName());
        // The share screen gets the saved file's absolute path, the extra ShareDemoActivity reads.
        assertEquals(saved[0].getAbsolutePath(), share.getStringExtra("SAVED_IMAGE_PATH"));

        // With no interstitial loaded, the share screen opens at once.
        activity.findViewById(R.id.saveButton).performClick();
        assertEquals(ShareDemoActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void sampledDecodeKeepsLongerSideNear500() throws Exception {
        Method sampleSize = PipActivity.class.getDeclaredMethod("calculateInSampleSize", double.class);
        sampleSize.setAccessible(true);
        // calculateInSampleSize is private and static, hence the reflection and a null target; a
        // ratio of 3.7 gives 2 and one under 1 still gives 1.
        assertEquals(2, sampleSize.invoke(null, 3.7));
        assertEquals(1, sampleSize.invoke(null, 0.5));

        // A 1200-pixel width is halved to 600, while 400 is decoded at full size.
        assertEquals(600, activity.decodeSampledBitmap(image("large", 1200, 600, Color.RED)).getWidth());
        assertEquals(400, activity.decodeSampledBitmap(image("small", 400, 300, Color.RED)).getWidth());
        File text = new File(RuntimeEnvironment.getApplication().getCacheDir(), "note.txt");
        Files.write(text.toPath(), "not an image".getBytes("UTF-8"));
        // Bytes that are not an image give null rather than an exception.
        assertNull(activity.decodeSampledBitmap(Uri.fromFile(text)));
    }
}
