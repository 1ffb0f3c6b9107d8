/*
 * Runs a picture-in-picture editor screen: a photo passed in by URI fills a square area as a
 * blurred background, while a copy is cut through a chosen mask shape and laid over it, with a
 * matching frame and an optional border on top. The foreground is rebuilt by getMaskedBitmap from
 * sourceBitmap through mainMatrix, which ImageTouchListener changes on drag, pinch and twist. The
 * background comes from selectedBitmap through blurBitmap whenever the seek bar or the background
 * changes. New photos come from a system picker, go through CropActivity and return in
 * onActivityResult, where the request code decides whether they replace the background, the
 * foreground or both. Saving draws the whole square layout into one bitmap, writes it as a JPEG
 * and opens the share screen, after an interstitial ad when one is loaded.
 */
package com.ixritro.pipeffects;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;

/**
 * State lives in fields shared by the click handlers, the adapters and the touch listener, so
 * onCreate must assign screenWidth, fill the lists and decode originalBitmap before any of them
 * runs.
 */
public class PipActivity extends AppCompatActivity {

    private DisplayMetrics displayMetrics;
    /**
     * Placement of the foreground photo inside the square; getMaskedBitmap draws through it and
     * ImageTouchListener edits it. onCreate starts it at 2x scale, so a screenWidth square source
     * is drawn 2*screenWidth wide and only its top-left quarter shows at first.
     */
    private Matrix mainMatrix = new Matrix();
    /**
     * Screen width in pixels, used as the side of both the square editing area and every masked
     * bitmap, so the two line up pixel for pixel.
     */
    private int screenWidth;

    private RelativeLayout mainLayout;
    /**
     * Background layer showing selectedBitmap, blurred whenever the seek bar is above zero.
     */
    private ImageView blurImage;
    /**
     * Frame image drawn with the masked photo; it is changed together with the mask by the frame
     * picker.
     */
    private ImageView pipFramesImage;
    /**
     * Masked foreground layer; it is also the view that receives the drag, zoom and rotate
     * gestures.
     */
    private ImageView maskingImage;
    /**
     * Border overlay, cleared by the first item of the border picker.
     */
    private ImageView borderImage;

    /**
     * Built once in showImageSourceDialog and reused each time the change button shows it.
     */
    private Dialog imageSourceDialog;

    private RecyclerView pipFramesRecyclerview;
    private RecyclerView backgroundsRecyclerview;
    private RecyclerView bordersRecyclerview;

    private LinearLayout changeClick;
    private LinearLayout pipClick;
    private LinearLayout blurClick;
    private LinearLayout bordersClick;
    private LinearLayout backgroundsClick;

    /**
     * Photo decoded from the launch URI; it is only read in onCreate, to seed the other two
     * bitmaps.
     */
    private Bitmap originalBitmap;
    /**
     * Foreground source that getMaskedBitmap cuts; replaced by crop results 236 and 237.
     */
    private Bitmap sourceBitmap;
    /**
     * Background source for blurImage; replaced by crop results 235 and 237 or by a bundled
     * background, and reblurred from scratch on each seek-bar change.
     */
    private Bitmap selectedBitmap;

    private RelativeLayout blurSeekbarLayout;
    private RelativeLayout pipRecyclerviewLayout;
    private RelativeLayout bordersRecyclerviewLayout;
    private RelativeLayout backgroundsRecyclerviewLayout;

    private SeekBar blurSeekbar;
    private ImageButton saveButton;

    /**
     * Path of the last saved JPEG; onAdClosed reads it after the ad is dismissed, so the save
     * click sets it before showing the ad.
     */
    private String savedImagePath;
    private AdView adView;
    /**
     * Requested once in onCreate and checked for readiness at save time.
     */
    private InterstitialAd interstitialAd;

    /**
     * Copy of mainMatrix taken when a gesture starts; each move rebuilds mainMatrix from it, so
     * offsets and scale factors are measured from the gesture's start rather than added up event
     * by event.
     */
    private Matrix savedMatrix = new Matrix();
    // 0 = idle, 1 = dragging, 2 = zooming/rotating
    private int touchMode = 0;
    /**
     * Position of the first finger at ACTION_DOWN, the origin of drag offsets.
     */
    private PointF startPoint = new PointF();
    /**
     * Midpoint between the two fingers at the second touch, used as the pivot for scaling.
     */
    private PointF midPoint = new PointF();
    /**
     * Finger spacing at the second touch; it divides the current spacing to give the scale factor
     * and is only relied on when above 10 px.
     */
    private float oldDistance = 1.0f;
    /**
     * Angle of the two-finger line at the second touch; the rotation applied is the current angle
     * minus this.
     */
    private float startAngle = 0.0f;
    private float newAngle = 0.0f;
    /**
     * Pointer coordinates recorded at the second touch and null outside a two-finger gesture; only
     * whether it is null is tested, to gate rotation.
     */
    private float[] downCoords = null;

    /**
     * Index shared by pipIconList, pipFrameList and maskList; set by the frame picker and read on
     * every re-mask.
     */
    private int selectedMaskIndex = 0;

    /**
     * Thumbnails for the frame picker; position i here matches pipFrameIds[i] and maskIds[i], so
     * the three arrays must keep the same length of 20 and the same order.
     */
    private Integer[] pipIconIds = {R.drawable.pip_icon_1, R.drawable.pip_icon_2, R.drawable.pip_icon_3, R.drawable.pip_icon_4, R.drawable.pip_icon_5,
            R.drawable.pip_icon_6, R.drawable.pip_icon_7, R.drawable.pip_icon_8, R.drawable.pip_icon_9, R.drawable.pip_icon_10,
            R.drawable.pip_icon_11, R.drawable.pip_icon_12, R.drawable.pip_icon_13, R.drawable.pip_icon_14, R.drawable.pip_icon_15,
            R.drawable.pip_icon_16, R.drawable.pip_icon_17, R.drawable.pip_icon_18, R.drawable.pip_icon_19, R.drawable.pip_icon_20};

    private Integer[] pipFrameIds = {R.drawable.pip_1, R.drawable.pip_2, R.drawable.pip_3, R.drawable.pip_4, R.drawable.pip_5, R.drawable.pip_6, R.drawable.pip_7,
            R.drawable.pip_8, R.drawable.pip_9, R.drawable.pip_10, R.drawable.pip_11, R.drawable.pip_12, R.drawable.pip_13, R.drawable.pip_14,
            R.drawable.pip_15, R.drawable.pip_16, R.drawable.pip_17, R.drawable.pip_18, R.drawable.pip_19, R.drawable.pip_20};

    /**
     * Alpha masks that shape the foreground; under DST_IN the photo survives only where a mask is
     * opaque.
     */
    private Integer[] maskIds = {R.drawable.mask_1, R.drawable.mask_2, R.drawable.mask_3, R.drawable.mask_4, R.drawable.mask_5, R.drawable.mask_6, R.drawable.mask_7,
            R.drawable.mask_8, R.drawable.mask_9, R.drawable.mask_10, R.drawable.mask_11, R.drawable.mask_12, R.drawable.mask_13, R.drawable.mask_14,
            R.drawable.mask_15, R.drawable.mask_16, R.drawable.mask_17, R.drawable.mask_18, R.drawable.mask_19, R.drawable.mask_20};

    /**
     * Border overlays indexed by picker position; index 0 is the no-border slot and is never read,
     * because tapping it clears the border instead.
     */
    private Integer[] borderIds = {R.drawable.border1, R.drawable.border1, R.drawable.border2, R.drawable.border3, R.drawable.border4,
            R.drawable.border5, R.drawable.border6, R.drawable.border7, R.drawable.border8, R.drawable.border9, R.drawable.border10,
            R.drawable.border11, R.drawable.border12, R.drawable.border13, R.drawable.border14, R.drawable.border15};

    /**
     * Picker thumbnails, one per borderIds slot, with the no-border icon at position 0.
     */
    private Integer[] borderIconIds = {R.drawable.no_border,R.drawable.border_icon_1, R.drawable.border_icon_2, R.drawable.border_icon_3, R.drawable.border_icon_4, R.drawable.border_icon_5,
            R.drawable.border_icon_6, R.drawable.border_icon_7, R.drawable.border_icon_8, R.drawable.border_icon_9,
            R.drawable.border_icon_10, R.drawable.border_icon_11, R.drawable.border_icon_12, R.drawable.border_icon_13,
            R.drawable.border_icon_14, R.drawable.border_icon_15};

    private Integer[] backgroundIconIds = {R.drawable.ic_photo_library_black_24dp, R.drawable.bg_icon1, R.drawable.bg_icon2, R.drawable.bg_icon3, R.drawable.bg_icon4, R.drawable.bg_icon5,
            R.drawable.bg_icon6, R.drawable.bg_icon7, R.drawable.bg_icon8, R.drawable.bg_icon9, R.drawable.bg_icon10,
            R.drawable.bg_icon11, R.drawable.bg_icon12, R.drawable.bg_icon13, R.drawable.bg_icon14, R.drawable.bg_icon15};

    /**
     * Backgrounds indexed by picker position; slot 0 is the gallery entry and is never read from
     * here.
     */
    private Integer[] backgroundIds = {R.drawable.background1, R.drawable.background1, R.drawable.background2, R.drawable.background3, R.drawable.background4, R.drawable.background5,
            R.drawable.background6, R.drawable.background7, R.drawable.background8, R.drawable.background9,
            R.drawable.background10, R.drawable.background11, R.drawable.background12, R.drawable.background13,
            R.drawable.background14, R.drawable.background15};

    /**
     * List copies of the arrays above, filled in onCreate before the adapters are attached and
     * before the first layout pass calls getMaskedBitmap.
     */
    private ArrayList<Integer> pipIconList = new ArrayList<>();
    private ArrayList<Integer> pipFrameList = new ArrayList<>();
    private ArrayList<Integer> maskList = new ArrayList<>();
    private ArrayList<Integer> backgroundList = new ArrayList<>();
    private ArrayList<Integer> borderList = new ArrayList<>();
    private ArrayList<Integer> backgroundIconList = new ArrayList<>();
    private ArrayList<Integer> borderIconList = new ArrayList<>();

    /**
     * Turns a size ratio into the largest power of two not above its floor, with 1 as the least.
     * For 3.7 the floor is 3 and highestOneBit gives 2; for 0.5 the floor is 0, highestOneBit
     * gives 0, and the result becomes 1.
     */
    private static int calculateInSampleSize(double requiredProportion) {

        double floorDouble = Math.floor(requiredProportion);
        int floorInt = (int) floorDouble;
        int resultSample = Integer.highestOneBit(floorInt);

        if (resultSample == 0) {
            resultSample = 1;
        }

        return resultSample;
    }

    /**
     * Builds the full-screen, untitled chooser dialog without showing it; changeClick shows it
     * later. Each of its three buttons opens a system image picker with its own request code (335
     * background, 336 foreground, 337 both) and dismisses the dialog, and onActivityResult routes
     * the pick by that code.
     */
    private void showImageSourceDialog() {
        imageSourceDialog = new Dialog(this);
        imageSourceDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        imageSourceDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        imageSourceDialog.setContentView(R.layout.change_image_dialog_layout);

        Button bg = imageSourceDialog.findViewById(R.id.backgroundImageBtn);
        Button fg = imageSourceDialog.findViewById(R.id.foregroundImageBtn);
        Button bf = imageSourceDialog.findViewById(R.id.bothImageBtn);

        bg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Below KitKat the older GET_CONTENT picker is used; from KitKat on, OPEN_DOCUMENT
                // with CATEGORY_OPENABLE limits results to files that can be opened as streams.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                    intent.setType("image/*");
                    startActivityForResult(intent, 335);
                } else {
                    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    intent.setType("image/*");
                    startActivityForResult(intent, 335);
                }
                imageSourceDialog.dismiss();
            }
        });

        fg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                    intent.setType("image/*");
                    startActivityForResult(intent, 336);
                } else {
                    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    intent.setType("image/*");
                    startActivityForResult(intent, 336);
                }
                imageSourceDialog.dismiss();
            }
        });

        bf.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                    intent.setType("image/*");
                    startActivityForResult(intent, 337);
                } else {
                    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    intent.setType("image/*");
                    startActivityForResult(intent, 337);
                }
                imageSourceDialog.dismiss();
            }
        });

    }

    /**
     * Shrinks the image to 40% per side, blurs it with RenderScript's intrinsic blur and returns
     * the small blurred copy, so a 1000x800 photo comes back 400x320. Shrinking first makes the
     * blur cheaper and its spread larger relative to the picture. The radius must lie in the range
     * the intrinsic accepts, above 0 and at most 25, which the seek bar's maximum of 25 and the
     * callers' progress checks keep.
     */
    public Bitmap blurBitmap(Context context, Bitmap image, float radius) {

        int width = Math.round(image.getWidth() * 0.4f);
        int height = Math.round(image.getHeight() * 0.4f);

        Bitmap scaled = Bitmap.createScaledBitmap(image, width, height, false);
        Bitmap outputBitmap = Bitmap.createBitmap(scaled);
        RenderScript renderScript = RenderScript.create(context);

        ScriptIntrinsicBlur blurScript = ScriptIntrinsicBlur.create(renderScript, Element.U8_4(renderScript));
        Allocation allocation = Allocation.createFromBitmap(renderScript, scaled);
        Allocation allocationOut = Allocation.createFromBitmap(renderScript, outputBitmap);

        blurScript.setRadius(radius);
        blurScript.setInput(allocation);
        blurScript.forEach(allocationOut);
        // The blur writes only into the output allocation, so copyTo brings the pixels back into
        // outputBitmap. A fresh RenderScript context is created per call, and everything made from
        // it is destroyed before returning.
        allocationOut.copyTo(outputBitmap);
        allocation.destroy();
        allocationOut.destroy();
        blurScript.destroy();
        renderScript.destroy();

        return outputBitmap;
    }

    /**
     * Decodes the image at the URI in two passes: first only its bounds, then the pixels with a
     * sample size chosen so the longer side comes out near 500 px. The stream is opened twice
     * because the bounds pass consumes it. Returns null when no size can be read, and lets
     * IOException through when the URI cannot be opened.
     */
    public Bitmap decodeSampledBitmap(Uri imageUri) throws IOException {

        InputStream inputStream = getContentResolver().openInputStream(imageUri);

        BitmapFactory.Options boundsOptions = new BitmapFactory.Options();
        boundsOptions.inJustDecodeBounds = true;
        boundsOptions.inDither = true;
        boundsOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
        BitmapFactory.decodeStream(inputStream, null, boundsOptions);
        inputStream.close();

        // The bounds pass leaves outWidth and outHeight at -1 when it cannot recognise the data as
        // an image.
        if (boundsOptions.outWidth != -1 && boundsOptions.outHeight != -1) {

            double requiredRatio = 1;

            int maxSize;
            if (boundsOptions.outHeight > boundsOptions.outWidth) {
                maxSize = boundsOptions.outHeight;
            } else {
                maxSize = boundsOptions.outWidth;
            }

            // downsample so the longer side ends up around 500 px
            if (maxSize > 500) {
                // maxSize / 500 is integer division: a 1800 px side gives 3, calculateInSampleSize
                // turns that into 2, and the side decodes at 900 px; a 1400 px side gives 2 and
                // decodes at 700 px.
                requiredRatio = maxSize / 500;
            }

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = calculateInSampleSize(requiredRatio);
            options.inDither = true;
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;

            inputStream = getContentResolver().openInputStream(imageUri);
            Bitmap sampledBitmap = BitmapFactory.decodeStream(inputStream, null, options);
            inputStream.close();

            return sampledBitmap;

        } else {
            return null;
        }

    }

    /**
     * Handles two rounds per pick: a picker result (335, 336, 337) is forwarded to CropActivity
     * with the code 100 lower (235, 236, 237), and the crop result, read from its CROPPED_URI
     * extra, is decoded and applied. 235 replaces the background, 236 the foreground and 237 both.
     * Cancelled results are ignored, and an IOException only prints a stack trace, leaving the
     * previous images on screen.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK) {
            if (requestCode == 335) {
                Intent cropIntent = new Intent(this, CropActivity.class);
                cropIntent.putExtra("SELECTED_IMG_URI", data.getData().toString());
                cropIntent.putExtra("FROM_MAINACTIVITY", false);
                startActivityForResult(cropIntent, 235);
            }

            if (requestCode == 336) {
                Intent cropIntent = new Intent(this, CropActivity.class);
                cropIntent.putExtra("SELECTED_IMG_URI", data.getData().toString());
                cropIntent.putExtra("FROM_MAINACTIVITY", false);
                startActivityForResult(cropIntent, 236);
            }

            if (requestCode == 337) {
                Intent cropIntent = new Intent(this, CropActivity.class);
                cropIntent.putExtra("SELECTED_IMG_URI", data.getData().toString());
                cropIntent.putExtra("FROM_MAINACTIVITY", false);
                startActivityForResult(cropIntent, 237);
            }

            if (requestCode == 235) {
                try {

                    // With blur above 0 the new background is blurred at the current strength; at
                    // 0 it is shown as decoded, since blurBitmap cannot take a radius of 0.
                    if (blurSeekbar.getProgress() > 0) {
                        selectedBitmap = decodeSampledBitmap(Uri.parse(data.getStringExtra("CROPPED_URI")));
                        blurImage.setImageBitmap(blurBitmap(this, selectedBitmap, blurSeekbar.getProgress()));
                    } else {
                        Uri croppedImageUri = Uri.parse(data.getStringExtra("CROPPED_URI"));
                        selectedBitmap = decodeSampledBitmap(croppedImageUri);
                        blurImage.setImageBitmap(selectedBitmap);
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (requestCode == 236) {
                try {
                    sourceBitmap = decodeSampledBitmap(Uri.parse(data.getStringExtra("CROPPED_URI")));
                    // The new foreground is cut with the currently selected mask and with
                    // mainMatrix as earlier gestures left it, so the new photo takes the old
                    // position and zoom.
                    maskingImage.setImageBitmap(getMaskedBitmap(selectedMaskIndex));
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (requestCode == 237) {
                try {
                    // Both layers come from the same cropped URI but are decoded separately, so
                    // sourceBitmap and selectedBitmap end up as distinct bitmaps.
                    sourceBitmap = decodeSampledBitmap(Uri.parse(data.getStringExtra("CROPPED_URI")));
                    maskingImage.setImageBitmap(getMaskedBitmap(selectedMaskIndex));
                } catch (IOException e) {
                    e.printStackTrace();
                }

                try {

                    if (blurSeekbar.getProgress() > 0) {
                        selectedBitmap = decodeSampledBitmap(Uri.parse(data.getStringExtra("CROPPED_URI")));
                        blurImage.setImageBitmap(blurBitmap(this, selectedBitmap, blurSeekbar.getProgress()));
                    } else {
                        Uri croppedImageUri = Uri.parse(data.getStringExtra("CROPPED_URI"));
                        selectedBitmap = decodeSampledBitmap(croppedImageUri);
                        blurImage.setImageBitmap(selectedBitmap);
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }


    }

    /**
     * Writes a JPEG at quality 90 under external storage/IXRITRO/PIPEffects and returns its
     * absolute path. Returns null on any failure.
     */
    protected String saveBitmap(Bitmap bitmapToSave) {

        try {
            // If the directory can't be made, opening the output stream throws and a catch returns
            // null.
            File dir = new File(Environment.getExternalStorageDirectory().toString()
                    + "/IXRITRO/PIPEffects");

            dir.mkdirs();

            // A millisecond timestamp keeps names apart between saves; if a file of that name
            // already exists it is deleted first.
            File output = new File(dir, "pip_" + System.currentTimeMillis() + ".jpg");

            if (output.exists()) {
                output.delete();
            }

            try (FileOutputStream fileOutputStream = new FileOutputStream(output)) {
                bitmapToSave.compress(Bitmap.CompressFormat.JPEG, 90, fileOutputStream);
                fileOutputStream.flush();
                fileOutputStream.close();
                return output.getAbsolutePath();
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }


        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

    }

    /**
     * Builds the foreground layer: sourceBitmap, stretched to a screenWidth square without keeping
     * its aspect ratio, is drawn through mainMatrix onto a blank ARGB canvas, and the mask for
     * maskIndex is drawn over it with DST_IN, keeping each pixel only as far as the mask is opaque
     * there. Every call decodes the mask again and returns a new bitmap, and this happens on each
     * touch event as well.
     */
    public Bitmap getMaskedBitmap(int maskIndex) {

        Bitmap translatedBitmap = Bitmap.createScaledBitmap(sourceBitmap, screenWidth, screenWidth, false);

        Bitmap mask = BitmapFactory.decodeResource(getResources(), maskList.get(maskIndex));
        Bitmap resizedMask = Bitmap.createScaledBitmap(mask, screenWidth, screenWidth, false);

        Bitmap result = Bitmap.createBitmap(resizedMask.getWidth(), resizedMask.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        // No paint is needed for the photo itself; it has to be drawn before the mask, because
        // DST_IN keeps what is already on the canvas.
        canvas.drawBitmap(translatedBitmap, mainMatrix, null);
        canvas.drawBitmap(resizedMask, 0, 0, paint);
        paint.setXfermode(null);

        return result;

    }

    /**
     * Setup order matters: the launch image is decoded and checked before any view is touched,
     * screenWidth and the lists are set before the first layout pass calls getMaskedBitmap, and
     * the touch listener is attached only once that first masked image exists.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getSupportActionBar() != null)
            getSupportActionBar().hide();

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_pip);

        displayMetrics = getResources().getDisplayMetrics();
        screenWidth = displayMetrics.widthPixels;

        // The activity must be started with a CROPPED_IMAGE extra holding the image URI as a
        // string.
        String croppedImageUri = getIntent().getExtras().getString("CROPPED_IMAGE");

        // Only builds the chooser dialog; the change button shows it later.
        showImageSourceDialog();
        mainMatrix.setScale(2f, 2f);

        try {
            originalBitmap = decodeSampledBitmap(Uri.parse(croppedImageUri));
            // All three roles start as the same bitmap object, and later picks replace each one
            // independently.
            selectedBitmap = originalBitmap;
            sourceBitmap = originalBitmap;
        } catch (IOException e) {
            e.printStackTrace();
        }
        // An image that can't be opened or decoded leaves nothing to edit, so the editor closes.
        if (originalBitmap == null) {
            Toast.makeText(this, "Failed to open image", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        blurSeekbarLayout = findViewById(R.id.blurSeekbarLayout);
        blurSeekbar = findViewById(R.id.blurSeekbar);
        // A maximum of 25 matches the blur intrinsic's upper radius limit, and the starting value
        // of 10 matches the radius used for the first blur below.
        blurSeekbar.setMax(25);
        blurSeekbar.setProgress(10);

        pipRecyclerviewLayout = findViewById(R.id.pipRecyclerviewLayout);
        pipFramesRecyclerview = findViewById(R.id.pipFramesRecyclerview);
        bordersRecyclerview = findViewById(R.id.bordersRecyclerview);
        backgroundsRecyclerview = findViewById(R.id.backgroundsRecyclerview);

        backgroundsClick = findViewById(R.id.backgroundsClick);
        changeClick = findViewById(R.id.changeClick);
        saveButton = findViewById(R.id.saveButton);
        pipClick = findViewById(R.id.pipClick);
        blurClick = findViewById(R.id.blurClick);
        mainLayout = findViewById(R.id.mainLayout);
        blurImage = findViewById(R.id.blurImage_iv);
        maskingImage = findViewById(R.id.maskingIv);
        pipFramesImage = findViewById(R.id.pipFrames_iv);
        pipFramesImage.setImageResource(R.drawable.pip_1);

        blurImage.setImageBitmap(blurBitmap(this, selectedBitmap, 10));

        borderImage = findViewById(R.id.border_iv);
        bordersClick = findViewById(R.id.bordersClick);
        bordersRecyclerviewLayout = findViewById(R.id.bordersRecyclerviewLayout);
        backgroundsRecyclerviewLayout = findViewById(R.id.backgroundsRecyclerviewLayout);

        // The editing area is a centered square screenWidth on each side, the same size
        // getMaskedBitmap produces, so the masked layer fills it exactly and the saved image is
        // square.
        RelativeLayout.LayoutParams mainlayoutparams = new RelativeLayout.LayoutParams(displayMetrics.widthPixels,
                displayMetrics.widthPixels);
        mainlayoutparams.addRule(RelativeLayout.CENTER_IN_PARENT);
        mainLayout.setLayoutParams(mainlayoutparams);

        Collections.addAll(pipIconList, pipIconIds);
        Collections.addAll(pipFrameList, pipFrameIds);
        Collections.addAll(maskList, maskIds);
        Collections.addAll(backgroundList, backgroundIds);
        Collections.addAll(borderList, borderIds);
        Collections.addAll(backgroundIconList, backgroundIconIds);
        Collections.addAll(borderIconList, borderIconIds);

        pipFramesRecyclerview.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        pipFramesRecyclerview.setAdapter(new FrameAdapter(this, pipIconList));

        bordersRecyclerview.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        bordersRecyclerview.setAdapter(new BorderAdapter(this, borderIconList));

        backgroundsRecyclerview.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        backgroundsRecyclerview.setAdapter(new BackgroundAdapter(this, backgroundIconList));

        // getMaskedBitmap runs after the first layout rather than here; the listener removes
        // itself so this happens once, and only then does the masked view start taking touches.
        mainLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                maskingImage.setImageBitmap(getMaskedBitmap(selectedMaskIndex));
                maskingImage.setOnTouchListener(new PipActivity.ImageTouchListener());
                mainLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });

        findViewById(R.id.backButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Each of the four toolbar buttons toggles its own panel and hides the other three, so
        // after any tap at most that one panel is open.
        bordersClick.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (bordersRecyclerviewLayout.getVisibility() == View.GONE) {
                    bordersRecyclerviewLayout.setVisibility(View.VISIBLE);
                } else {
                    bordersRecyclerviewLayout.setVisibility(View.GONE);
                }

                if (blurSeekbarLayout.getVisibility() == View.VISIBLE) {
                    blurSeekbarLayout.setVisibility(View.GONE);
                }

                if (pipRecyclerviewLayout.getVisibility() == View.VISIBLE) {
                    pipRecyclerviewLayout.setVisibility(View.GONE);
                }

                if (backgroundsRecyclerviewLayout.getVisibility() == View.VISIBLE) {
                    backgroundsRecyclerviewLayout.setVisibility(View.GONE);
                }
            }
        });

        backgroundsClick.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (backgroundsRecyclerviewLayout.getVisibility() == View.VISIBLE) {
                    backgroundsRecyclerviewLayout.setVisibility(View.GONE);
                } else {
                    backgroundsRecyclerviewLayout.setVisibility(View.VISIBLE);
                }

                if (bordersRecyclerviewLayout.getVisibility() == View.VISIBLE) {
                    bordersRecyclerviewLayout.setVisibility(View.GONE);
                }

                if (blurSeekbarLayout.getVisibility() == View.VISIBLE) {
                    blurSeekbarLayout.setVisibility(View.GONE);
                }

                if (pipRecyclerviewLayout.getVisibility() == View.VISIBLE) {
                    pipRecyclerviewLayout.setVisibility(View.GONE);
                }
            }
        });

        pipClick.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (blurSeekbarLayout.getVisibility() == View.VISIBLE) {
                    blurSeekbarLayout.setVisibility(View.GONE);
                }

                if (pipRecyclerviewLayout.getVisibility() == View.GONE) {
                    pipRecyclerviewLayout.setVisibility(View.VISIBLE);
                } else {
                    pipRecyclerviewLayout.setVisibility(View.GONE);
                }

                if (backgroundsRecyclerviewLayout.getVisibility() == View.VISIBLE) {
                    backgroundsRecyclerviewLayout.setVisibility(View.GONE);
                }

                if (bordersRecyclerviewLayout.getVisibility() == View.VISIBLE) {
                    bordersRecyclerviewLayout.setVisibility(View.GONE);
                }

            }
        });

        blurClick.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pipRecyclerviewLayout.getVisibility() == View.VISIBLE) {
                    pipRecyclerviewLayout.setVisibility(View.GONE);
                }

                if (blurSeekbarLayout.getVisibility() == View.GONE) {
                    blurSeekbarLayout.setVisibility(View.VISIBLE);
                } else {
                    blurSeekbarLayout.setVisibility(View.GONE);
                }

                if (backgroundsRecyclerviewLayout.getVisibility() == View.VISIBLE) {
                    backgroundsRecyclerviewLayout.setVisibility(View.GONE);
                }

                if (bordersRecyclerviewLayout.getVisibility() == View.VISIBLE) {
                    bordersRecyclerviewLayout.setVisibility(View.GONE);
                }
            }
        });

        // The change button closes every panel before showing the chooser built in onCreate.
        changeClick.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (pipRecyclerviewLayout.getVisibility() == View.VISIBLE) {
                    pipRecyclerviewLayout.setVisibility(View.GONE);
                }

                if (blurSeekbarLayout.getVisibility() == View.VISIBLE) {
                    blurSeekbarLayout.setVisibility(View.GONE);
                }

                if (backgroundsRecyclerviewLayout.getVisibility() == View.VISIBLE) {
                    backgroundsRecyclerviewLayout.setVisibility(View.GONE);
                }

                if (bordersRecyclerviewLayout.getVisibility() == View.VISIBLE) {
                    bordersRecyclerviewLayout.setVisibility(View.GONE);
                }

                imageSourceDialog.show();
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Drawing mainLayout into a canvas renders the square layout, with everything
                // drawn inside it, into one ARGB bitmap of the layout's size.
                Bitmap mergedResultBitmap = Bitmap.createBitmap(mainLayout.getWidth(), mainLayout.getHeight(), Bitmap.Config.ARGB_8888);

                Canvas canvas = new Canvas(mergedResultBitmap);
                mainLayout.draw(canvas);

                savedImagePath = saveBitmap(mergedResultBitmap);

                if (savedImagePath != null) {
                    Toast.makeText(PipActivity.this, "Image saved successfully....", Toast.LENGTH_SHORT).show();

                    Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    Uri contentUri = Uri.parse("file://" + new File(savedImagePath).getAbsolutePath());
                    mediaScanIntent.setData(contentUri);
                    sendBroadcast(mediaScanIntent);

                    // When the interstitial is ready it is shown, and the share screen opens from
                    // the ad listener's onAdClosed() callback instead of here.
                    if (interstitialAd.isLoaded()) {
                        interstitialAd.show();
                    } else {
                        Intent shareDemoIntent = new Intent(PipActivity.this, ShareDemoActivity.class);
                        shareDemoIntent.putExtra("SAVED_IMAGE_PATH", savedImagePath);
                        startActivity(shareDemoIntent);
                    }

                } else {
                    Toast.makeText(PipActivity.this, "Failed to save", Toast.LENGTH_SHORT).show();
                }

            }
        });

        blurSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // Progress 0 is skipped because the blur needs a radius above 0, so dragging to 0
                // leaves the last blurred image in place. Each change reblurs selectedBitmap from
                // scratch, so strengths never stack.
                if (progress > 0) {
                    blurImage.setImageBitmap(blurBitmap(PipActivity.this, selectedBitmap, progress));
                }

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // The banner and the interstitial are each requested once, here in onCreate.
        adView = findViewById(R.id.adView);
        AdRequest.Builder adRequest = new AdRequest.Builder();
        adView.loadAd(adRequest.build());

        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.admob_interstitialid));
        interstitialAd.loadAd(new AdRequest.Builder().build());

        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {

            }

            @Override
            public void onAdFailedToLoad(int errorCode) {

            }

            @Override
            public void onAdOpened() {

            }

            @Override
            public void onAdClosed() {
                // Opens the share screen once the ad is dismissed, using the path the save click
                // stored before showing it.
                Intent shareIntent = new Intent(PipActivity.this, ShareDemoActivity.class);
                shareIntent.putExtra("SAVED_IMAGE_PATH", savedImagePath);
                startActivity(shareIntent);
            }

            @Override
            public void onAdLeftApplication() {

            }

            @Override
            public void onAdClicked() {

            }
        });

    }

    /**
     * Lists the frame thumbnails; a tap selects one index for three aligned resources at once: the
     * mask that shapes the photo, the frame drawn with it, and selectedMaskIndex for later
     * re-masking.
     */
    private class FrameAdapter extends RecyclerView.Adapter {

        private Context context;
        private ArrayList<Integer> items;

        public FrameAdapter(Context context, ArrayList<Integer> items) {
            this.context = context;
            this.items = items;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createFrameViewHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindFrame((FrameViewHolder) holder, position);
        }

        public void bindFrame(FrameViewHolder holder, final int position) {
            holder.image.setImageResource(items.get(position));
            holder.image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Stored before re-masking so later touch re-renders keep using this mask.
                    selectedMaskIndex = position;
                    maskingImage.setImageBitmap(getMaskedBitmap(position));
                    pipFramesImage.setImageResource(pipFrameList.get(position));
                }
            });
        }

        public FrameViewHolder createFrameViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(context).inflate(R.layout.pip_frames_adapter_item, parent, false);
            return new FrameViewHolder(view);
        }

        public class FrameViewHolder extends RecyclerView.ViewHolder {
            ImageView image;

            public FrameViewHolder(View itemView) {
                super(itemView);
                image = itemView.findViewById(R.id.mirrorEffectsBtn);
            }
        }
    }

    /**
     * Lists the background thumbnails; slot 0 opens the gallery, and any other slot loads a
     * bundled image as the new blurred background.
     */
    private class BackgroundAdapter extends RecyclerView.Adapter {

        private Context context;
        private ArrayList<Integer> items;

        public BackgroundAdapter(Context context, ArrayList<Integer> items) {
            this.context = context;
            this.items = items;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createBackgroundViewHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindBackground((BackgroundViewHolder) holder, position);
        }

        public void bindBackground(BackgroundViewHolder holder, final int position) {
            // the first item opens the gallery instead of a bundled background
            if (position == 0) {
                // Slot 0 shows a fixed gallery icon rather than the entry in backgroundIconIds.
                holder.image.setImageResource(R.drawable.ic_photo_library);
            } else {
                Glide.with(context).load(items.get(position)).into(holder.image);
            }
            holder.image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (position == 0) {
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                            intent.setType("image/*");
                            // Uses request code 335, the same as the chooser's background button,
                            // so the pick goes through cropping and replaces the background.
                            startActivityForResult(intent, 335);
                        } else {
                            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                            intent.addCategory(Intent.CATEGORY_OPENABLE);
                            intent.setType("image/*");
                            startActivityForResult(intent, 335);
                        }
                    } else {
                        // Bundled backgrounds are decoded at full resource size, without the 500
                        // px sampling used for picked photos, and then blurred at the current
                        // strength.
                        selectedBitmap = BitmapFactory.decodeResource(context.getResources(), backgroundList.get(position));
                        if (blurSeekbar.getProgress() > 0) {
                            blurImage.setImageBitmap(blurBitmap(PipActivity.this, selectedBitmap, blurSeekbar.getProgress()));
                        } else {
                            blurImage.setImageBitmap(selectedBitmap);
                        }
                    }

                }
            });
        }

        public BackgroundViewHolder createBackgroundViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(context).inflate(R.layout.pip_frames_adapter_item, parent, false);
            return new BackgroundViewHolder(view);
        }

        public class BackgroundViewHolder extends RecyclerView.ViewHolder {
            ImageView image;

            public BackgroundViewHolder(View itemView) {
                super(itemView);
                image = itemView.findViewById(R.id.mirrorEffectsBtn);
            }
        }
    }

    /**
     * Lists the border thumbnails; slot 0 clears the border overlay and every other slot shows the
     * matching entry of borderList over the picture.
     */
    private class BorderAdapter extends RecyclerView.Adapter {

        private Context context;
        private ArrayList<Integer> items;

        public BorderAdapter(Context context, ArrayList<Integer> items) {
            this.context = context;
            this.items = items;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createBorderViewHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindBorder((BorderViewHolder) holder, position);
        }

        public void bindBorder(BorderViewHolder holder, final int position) {

            // The no-border label shows only on the first item.
            if (position == 0) {
                holder.noBorderLabel.setVisibility(View.VISIBLE);
            } else {
                holder.noBorderLabel.setVisibility(View.GONE);
            }

            Glide.with(context).load(items.get(position)).into(holder.image);
            holder.image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (position == 0) {
                        // Resource id 0 removes the current border image from the view.
                        borderImage.setImageResource(0);
                        holder.noBorderLabel.setVisibility(View.VISIBLE);
                    } else {
                        holder.noBorderLabel.setVisibility(View.GONE);
                        borderImage.setImageResource(borderList.get(position));
                    }
                }
            });
        }

        public BorderViewHolder createBorderViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(context).inflate(R.layout.pip_frames_adapter_item, parent, false);
            return new BorderViewHolder(view);
        }

        public class BorderViewHolder extends RecyclerView.ViewHolder {
            ImageView image;
            TextView noBorderLabel;

            public BorderViewHolder(View itemView) {
                super(itemView);
                image = itemView.findViewById(R.id.mirrorEffectsBtn);
                noBorderLabel = itemView.findViewById(R.id.noBorderTextview);
            }
        }
    }

    /**
     * Turns one- and two-finger gestures on the masked view into changes of mainMatrix and
     * re-renders the masked bitmap after every event. One finger drags; a second finger switches
     * to scaling about the fingers' midpoint, plus rotation by the change in the angle of the line
     * between them.
     */
    public class ImageTouchListener implements View.OnTouchListener {

        /**
         * Distance in pixels between pointers 0 and 1; fingers 3 px apart across and 4 px apart
         * down give 5.
         */
        private float getFingerSpacing(MotionEvent event) {
            float x = event.getX(0) - event.getX(1);
            float y = event.getY(0) - event.getY(1);
            return (float) Math.sqrt(x * x + y * y);
        }

        /**
         * Writes the midpoint into the given PointF, so the shared midPoint object is reused
         * instead of allocating a new one.
         */
        private void computeMidPoint(PointF point, MotionEvent event) {
            float x = event.getX(0) + event.getX(1);
            float y = event.getY(0) + event.getY(1);
            point.set(x / 2, y / 2);
        }

        /**
         * Angle of the vector from pointer 1 to pointer 0 in degrees, from -180 to 180; pointer 0
         * directly right of pointer 1 gives 0, and directly below gives 90 because screen y grows
         * downward.
         */
        private float getRotationDegrees(MotionEvent event) {
            double degrees = Math.atan2(event.getY(0) - event.getY(1),
                    event.getX(0) - event.getX(1));
            return (float) Math.toDegrees(degrees);
        }

        @Override
        public boolean onTouch(View view, MotionEvent event) {

            ImageView imageView = (ImageView) view;
            // ACTION_MASK strips the pointer-index bits, so events for a second finger compare
            // equal to ACTION_POINTER_DOWN and ACTION_POINTER_UP.
            switch (event.getAction() & MotionEvent.ACTION_MASK) {

                case MotionEvent.ACTION_DOWN:
                    // Start of a drag: the matrix and the finger position are saved so each move
                    // translates by the total offset from here.
                    savedMatrix.set(mainMatrix);
                    startPoint.set(event.getX(), event.getY());
                    touchMode = 1;
                    downCoords = null;
                    break;

                case MotionEvent.ACTION_POINTER_UP:
                case MotionEvent.ACTION_UP:
                    // Lifting any finger ends the gesture; moves in mode 0 are ignored until
                    // another finger goes down or a new touch starts.
                    touchMode = 0;
                    downCoords = null;
                    break;

                case MotionEvent.ACTION_POINTER_DOWN:
                    oldDistance = getFingerSpacing(event);
                    // Below 10 px the two points are treated as one, which also keeps the later
                    // division by oldDistance away from near-zero values; the mode then stays as
                    // it was.
                    if (oldDistance > 10f) {
                        savedMatrix.set(mainMatrix);
                        computeMidPoint(midPoint, event);
                        touchMode = 2;
                    }

                    downCoords = new float[4];
                    downCoords[0] = event.getX(0);
                    downCoords[1] = event.getX(1);
                    downCoords[2] = event.getY(0);
                    downCoords[3] = event.getY(1);
                    startAngle = getRotationDegrees(event);

                    break;

                case MotionEvent.ACTION_MOVE:

                    if (touchMode == 1) {
                        // Rebuilding from savedMatrix and adding the full offset from startPoint
                        // means that a finger 30 px right and 10 px up from its start always gives
                        // exactly that shift, however many events came between.
                        mainMatrix.set(savedMatrix);
                        float dx = event.getX() - startPoint.x;
                        float dy = event.getY() - startPoint.y;
                        mainMatrix.postTranslate(dx, dy);
                    } else if (touchMode == 2) {

                        float newDistance = getFingerSpacing(event);

                        if (newDistance > 10f) {
                            mainMatrix.set(savedMatrix);
                            // Scale is the ratio to the spacing at the second touch: fingers 100
                            // px apart that spread to 150 px give 1.5, applied about the midpoint
                            // recorded then.
                            float scale = newDistance / oldDistance;
                            mainMatrix.postScale(scale, scale, midPoint.x, midPoint.y);
                        }

                        // Rotation runs when downCoords is set with exactly two pointers, or with
                        // three pointers whatever downCoords holds, since && binds tighter than
                        // ||.
                        if (downCoords != null && event.getPointerCount() == 2 || event.getPointerCount() == 3) {
                            newAngle = getRotationDegrees(event);
                            // Total angle change since the second touch, applied on top of the
                            // scale just rebuilt from savedMatrix.
                            float rotation = (newAngle - startAngle);

                            float[] values = new float[9];
                            mainMatrix.getValues(values);

                            float tx = values[Matrix.MTRANS_X];
                            float ty = values[Matrix.MTRANS_Y];

                            // rotate around the centre of the scaled image: the matrix maps the
                            // bitmap's centre there, with any earlier rotation taken in through
                            // the skew values
                            float xc = (imageView.getWidth() / 2) * values[Matrix.MSCALE_X] + (imageView.getHeight() / 2) * values[Matrix.MSKEW_X];
                            float yc = (imageView.getWidth() / 2) * values[Matrix.MSKEW_Y] + (imageView.getHeight() / 2) * values[Matrix.MSCALE_Y];

                            // Worked case: a 1080 px square view and a matrix that is a plain 2x
                            // scale with no shift give xc = yc = 540 * 2 = 1080, so the pivot is
                            // (1080, 1080).
                            mainMatrix.postRotate(rotation, tx + xc, ty + yc);
                        }
                    }

                    break;
            }

            // Re-renders on every event, including down and up; returning true keeps the view
            // receiving the rest of the gesture.
            imageView.setImageBitmap(getMaskedBitmap(selectedMaskIndex));
            return true;
        }
    }

}
