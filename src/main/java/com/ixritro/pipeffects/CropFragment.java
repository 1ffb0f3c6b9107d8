/*
 * Loads the source image Uri stored in the fragment's arguments, shows it with Glide, and on the
 * crop button starts a CropTask that moves the decoding, cutting and file writing off the main
 * thread. The task shows a progress dialog in onPreExecute, returns the written file's Uri (or
 * null on any failure) from doInBackground, and in onPostExecute dismisses the dialog and passes a
 * non-null Uri to the host. The host must be a CropActivity, because the result is delivered
 * through a cast to that class.
 */
package com.ixritro.pipeffects;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * Shows the picked image and, on Crop, cuts its largest centred square into the temporary crop
 * folder that MainActivity's start button clears, then hands the file's Uri to CropActivity.
 */
public class CropFragment extends Fragment {

    /**
     * Arguments key for the source Uri; the fragment arguments are kept by the framework when the
     * fragment is recreated, so the Uri survives rotation.
     */
    private static final String SOURCE_URI = "SOURCE_URI";

    /**
     * Use this factory rather than the constructor, because onCreateView reads the Uri back from
     * the arguments set here.
     */
    public static CropFragment newInstance(Uri sourceUri) {
        CropFragment fragment = new CropFragment();
        Bundle args = new Bundle();
        args.putParcelable(SOURCE_URI, sourceUri);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_crop, container, false);
        // getArguments() is only set when the fragment came from newInstance; a fragment built any
        // other way has no arguments and this line throws.
        final Uri sourceUri = getArguments().getParcelable(SOURCE_URI);
        Glide.with(this).load(sourceUri).into((ImageView) v.findViewById(R.id.cropImage));
        v.findViewById(R.id.cropButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A fresh task is built for each click because an AsyncTask instance can be
                // executed only once.
                new CropTask(getActivity().getContentResolver(), sourceUri).execute();
            }
        });
        return v;
    }

    /**
     * Inner rather than static so it can reach the fragment's getFragmentManager, isAdded and
     * getActivity around the background work.
     */
    private class CropTask extends AsyncTask<Void, Void, Uri> {

        private final ContentResolver contentResolver;
        private final Uri sourceUri;
        /**
         * Set on the main thread in onPreExecute and read again in onPostExecute to dismiss the
         * same dialog.
         */
        private ProgressDialogFragment progressDialog;

        CropTask(ContentResolver contentResolver, Uri sourceUri) {
            this.contentResolver = contentResolver;
            this.sourceUri = sourceUri;
        }

        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialogFragment.newInstance();
            progressDialog.show(getFragmentManager(), ProgressDialogFragment.TAG);
        }

        @Override
        protected Uri doInBackground(Void... params) {
            try {
                InputStream inputStream = contentResolver.openInputStream(sourceUri);
                // decodeStream returns null for data it can't decode; the getWidth call below then
                // throws and the catch turns it into a null result.
                Bitmap source = BitmapFactory.decodeStream(inputStream);
                inputStream.close();

                // PipActivity draws every layer into screen-width squares, so the crop is square.
                int side = Math.min(source.getWidth(), source.getHeight());
                // For a 300x200 image, side is 200 and the offsets are (300-200)/2 = 50 and 0, so
                // columns 50 to 249 are kept.
                Bitmap cropped = Bitmap.createBitmap(source, (source.getWidth() - side) / 2,
                        (source.getHeight() - side) / 2, side, side);

                File dir = new File(Environment.getExternalStorageDirectory().getPath() + "/EXAMPLESOFT/PIPEffects/.simplecropview");
                // The mkdirs result is ignored; when the folder already exists it returns false
                // and the write below still succeeds.
                dir.mkdirs();
                // The timestamp in the name keeps successive crops from overwriting each other.
                File output = new File(dir, "crop_" + System.currentTimeMillis() + ".jpg");
                FileOutputStream fileOutputStream = new FileOutputStream(output);
                cropped.compress(Bitmap.CompressFormat.JPEG, 90, fileOutputStream);
                fileOutputStream.close();
                return Uri.fromFile(output);
            } catch (Exception e) {
                // String.valueOf turns a null exception message into the text "null" so the report
                // always has a string.
                new ErrorReporter().execute("CropFragment - crop", String.valueOf(e.getLocalizedMessage()));
                return null;
            }
        }

        @Override
        protected void onPostExecute(Uri croppedUri) {
            // If the fragment was detached while the task ran, getActivity may be null, so nothing
            // below runs.
            if (!isAdded()) return;
            progressDialog.dismissAllowingStateLoss();
            // A null Uri means the failure was already reported; the user stays on this screen and
            // can tap Crop again.
            if (croppedUri != null) {
                ((CropActivity) getActivity()).deliverCroppedUri(croppedUri);
            }
        }
    }
}
