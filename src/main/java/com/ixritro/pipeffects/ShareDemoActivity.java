/*
 * Opens the image whose absolute path arrives in the SAVED_IMAGE_PATH extra and, on the share
 * button, offers it to other apps through a chooser with a FileProvider content Uri and a read
 * grant.
 */
package com.ixritro.pipeffects;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;

import java.io.File;

/**
 * Shows the image that PipActivity saved under SAVED_IMAGE_PATH and shares it.
 */
public class ShareDemoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_demo);

        // The extra must be present; new File(null) throws, so the screen can't open without a
        // path.
        final File savedImage = new File(getIntent().getStringExtra("SAVED_IMAGE_PATH"));
        ((ImageView) findViewById(R.id.savedImage)).setImageURI(Uri.fromFile(savedImage));

        findViewById(R.id.shareButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent share = new Intent(Intent.ACTION_SEND);
                // A content Uri is used instead of the file Uri shown above because newer Android
                // versions reject file Uris passed to other apps; the authority string must match
                // the provider the manifest declares.
                share.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(ShareDemoActivity.this,
                        getString(R.string.fileprovider_authorities), savedImage));
                share.setType("image/jpeg");
                // Lets the receiving app read the content Uri for as long as it handles this
                // intent.
                share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(Intent.createChooser(share, "Send to..."));
            }
        });
    }
}
