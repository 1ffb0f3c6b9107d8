/*
 * Shows the saved .jpg images from the app's folder on external storage in a two-column grid. Each
 * card offers preview, set as wallpaper, share and delete. onCreate builds the full-screen layout
 * and a preview dialog, loads the paths, attaches CreationsAdapter, and then loads a banner and an
 * interstitial ad. After a delete, the adapter's list is rebuilt from disk and a new adapter is
 * swapped in. Leaving the screen goes through onBackPressed, which shows the interstitial when it
 * is ready and finishes only after it closes.
 */
package com.ixritro.pipeffects;

import android.app.Dialog;
import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class CreationsActivity extends AppCompatActivity {

    /**
     * Set as a side effect of loadImagePaths; the adapter keeps its own reference to the list.
     */
    private ArrayList<String> imagePaths;
    private ImageButton backButton;
    /**
     * One dialog is shared by all cards; a preview tap swaps the image in previewImage and shows
     * the dialog.
     */
    private Dialog previewDialog;
    public ImageView previewImage;
    private InterstitialAd interstitialAd;
    private RecyclerView recyclerView;
    private AdView adView;

    /**
     * Gives a content uri from the FileProvider authority on API 23 and up, and a plain file uri
     * below that. It returns null when the file is gone, and the share intent then carries a null
     * stream.
     */
    private Uri toFileUri(String imgPath) {

        File imagefile = new File(imgPath);
        if (imagefile.exists()) {
            return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? FileProvider.getUriForFile(this, getString(R.string.fileprovider_authorities), imagefile) : Uri.fromFile(imagefile);
        }
        return null;
    }


    /**
     * Lists *.jpg files in IXRITRO/PIPEffects under external storage. If the folder is absent it
     * is created, so the first visit yields an empty list. Paths are sorted in reverse string
     * order, so .../b.jpg comes before .../a.jpg and names that sort later come first.
     */
    private ArrayList<String> loadImagePaths() {

        imagePaths = new ArrayList<>();
        File imagesDir = new File(Environment.getExternalStorageDirectory() + "/IXRITRO/PIPEffects");

        if (imagesDir.exists()) {
            File[] files = imagesDir.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    return name.endsWith(".jpg");
                }
            });

            // listFiles gives null when the folder cannot be read, so both null and empty leave
            // the list empty.
            if (files != null && files.length != 0) {
                for (File image : files) {
                    imagePaths.add(image.getAbsolutePath());
                }
            }
        } else
            imagesDir.mkdirs();


        if (imagePaths.size() > 0)
            Collections.sort(imagePaths, new Comparator<String>() {
                public int compare(String path1, String path2) {
                    return path2.compareTo(path1);
                }
            });

        return imagePaths;
    }

    @Override
    public void onBackPressed() {

        try {
            // With a loaded interstitial, back shows the ad and finish happens in onAdClosed;
            // otherwise the default back handling runs. Any exception here is dropped.
            if (interstitialAd.isLoaded()) interstitialAd.show();
            else super.onBackPressed();
        } catch (Exception ignored) {
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The action bar is checked for null before it is hidden.
        if (getSupportActionBar() != null) getSupportActionBar().hide();
        // Hides the status bar for this screen; the dialog does the same for its own window below.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_creations);

        recyclerView = findViewById(R.id.creations_recyclerview);
        recyclerView.setLayoutManager(new GridLayoutManager(this, 2));
        //preview image dialog
        previewDialog = new Dialog(this);
        previewDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        previewDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        previewDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        previewDialog.setContentView(R.layout.creation_dialog_layout);
        previewImage = previewDialog.findViewById(R.id.selectedImag);

        //creations adapter
        recyclerView.setAdapter(new CreationsAdapter(loadImagePaths()));

        backButton = findViewById(R.id.back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back button takes the same path as the system back key, including the
                // interstitial.
                onBackPressed();
            }
        });

        //admob
        adView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.admob_interstitialid));
        // The interstitial is requested at start so that it can be loaded by the time the user
        // leaves.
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

            // Closing the ad ends the screen, because onBackPressed skipped the default back
            // handling when it showed the ad.
            @Override
            public void onAdClosed() {
                finish();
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
     * Binds paths to cards. The list it holds is the one loadImagePaths returned, so it matches
     * imagePaths until the next reload.
     */
    private class CreationsAdapter extends RecyclerView.Adapter {


        private final ArrayList<String> paths;

        public CreationsAdapter(ArrayList<String> paths) {
            this.paths = paths;
        }


        @Override
        public int getItemCount() {
            return paths.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return inflateHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItem((CreationViewHolder) holder, position);
        }

        /**
         * Glide loads a thumbnail into the card. Each button listener captures position and reads
         * paths at tap time. All four listeners are set again on every bind, so a recycled card
         * acts on the image it now shows.
         */
        public void bindItem(final CreationViewHolder holder, final int position) {

            Glide.with(CreationsActivity.this)
                    .load(paths.get(position))
                    .into(holder.image);

            holder.image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The preview decodes the full file into a bitmap instead of going through
                    // Glide.
                    previewImage.setImageBitmap(BitmapFactory.decodeFile(paths.get(position)));
                    previewDialog.show();

                }
            });

            holder.wallpaperButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    WallpaperManager wallpaperManager = WallpaperManager.getInstance(getApplicationContext());
                    try {
                        // decodeFile gives null when the file is unreadable. Only an IOException
                        // is caught; it is logged and a toast says the wallpaper was not set.
                        wallpaperManager.setBitmap(BitmapFactory.decodeFile(paths.get(position)));
                        Toast.makeText(CreationsActivity.this, "Set image as wallpaper.", Toast.LENGTH_SHORT).show();
                    } catch (IOException e) {
                        e.printStackTrace();
                        Toast.makeText(CreationsActivity.this, "Failed to set wallpaper.", Toast.LENGTH_SHORT).show();
                    }
                }
            });

            holder.shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent share = new Intent();
                    share.setAction(Intent.ACTION_SEND);
                    share.putExtra(Intent.EXTRA_STREAM, toFileUri(paths.get(position)));
                    share.setType("image/jpeg");
                    // receiving apps need read access to the content uri
                    share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivity(Intent.createChooser(share, "Send to..."));
                }
            });

            holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // A missing file does nothing and shows no toast. On success the grid is
                    // rebuilt from disk, because the adapter's list is not edited in place.
                    File deletedFile = new File(paths.get(position));
                    if (deletedFile.exists())
                        if (deletedFile.delete()) {
                            recyclerView.setAdapter(new CreationsAdapter(loadImagePaths()));
                            Toast.makeText(CreationsActivity.this, "Image deleted..", Toast.LENGTH_SHORT).show();
                        } else
                            Toast.makeText(CreationsActivity.this, "Failed to delete.", Toast.LENGTH_SHORT).show();
                }
            });

        }

        public CreationViewHolder inflateHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(CreationsActivity.this).inflate(R.layout.creations_item, parent, false);
            return new CreationViewHolder(v);

        }

        public class CreationViewHolder extends RecyclerView.ViewHolder {

            ImageView image;
            ImageButton deleteButton;
            ImageButton shareButton;
            ImageButton wallpaperButton;
            CardView cardView;

            public CreationViewHolder(View itemView) {
                super(itemView);
                image = itemView.findViewById(R.id.cretion_img_itemview);
                deleteButton = itemView.findViewById(R.id.delete_img);
                shareButton = itemView.findViewById(R.id.share_img);
                wallpaperButton = itemView.findViewById(R.id.setwall_img);

                cardView = itemView.findViewById(R.id.cv);

                DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
                // Each card is a square whose side is the screen width divided by 2.3, e.g.
                // (int)(1080/2.3f) = 469 px on a 1080 px screen, with 13 px margins above and
                // below.
                int width = (int) (displayMetrics.widthPixels / 2.3f);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, width);
                params.setMargins(0, 13, 0, 13);
                cardView.setLayoutParams(params);

            }
        }

    }

}
