/*
 * Hosts the crop fragment for the image given by the SELECTED_IMG_URI extra, then routes the
 * cropped uri according to how the screen was opened.
 */
package com.ixritro.pipeffects;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class CropActivity extends AppCompatActivity {

    private boolean fromMainActivity;
    private AdView adView;

    /**
     * Ignored once the activity is finishing. When FROM_MAINACTIVITY was set, it opens PipActivity
     * with the uri as CROPPED_IMAGE and stays in the stack. Otherwise it adds CROPPED_URI to the
     * launching intent, returns it to the caller as RESULT_OK and finishes.
     */
    public void deliverCroppedUri(Uri uri) {

        if (isFinishing()) return;
        if (fromMainActivity) {
            Intent i = new Intent(this, PipActivity.class);
            i.putExtra("CROPPED_IMAGE", uri.toString());
            startActivity(i);
        } else {
            Intent intent = getIntent();
            intent.putExtra("CROPPED_URI", uri.toString());
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        if (getSupportActionBar() != null) getSupportActionBar().hide();
        setContentView(R.layout.activity_crop);

        //getting intent data
        String selectedImagePath = getIntent().getStringExtra("SELECTED_IMG_URI");
        // Defaults to false, so a launch without the flag takes the result path.
        fromMainActivity = getIntent().getBooleanExtra("FROM_MAINACTIVITY", false);


        getSupportFragmentManager().beginTransaction().add(R.id.container, CropFragment.newInstance(Uri.parse(selectedImagePath)))
                .commit();

        adView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }
}
