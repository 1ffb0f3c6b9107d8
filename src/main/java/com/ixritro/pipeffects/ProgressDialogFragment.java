/*
 * Shows a transparent, title-less dialog that cannot be dismissed by the user, holding only a
 * progress spinner tinted with the accent colour. onCreateDialog sets up the window and disables
 * cancelling, and onCreateView supplies the spinner layout.
 */
package com.ixritro.pipeffects;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ProgressBar;

public class ProgressDialogFragment extends DialogFragment {

    public static final String TAG = "ProgressDialogFragment";

    public static ProgressDialogFragment newInstance() {

        ProgressDialogFragment fragment = new ProgressDialogFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_progress_dialog, null, false);

        ProgressBar progressbar = v.findViewById(R.id.progress);
        // SRC_IN keeps the spinner's shape and replaces its colour with the accent colour.
        progressbar.getIndeterminateDrawable().setColorFilter(getActivity().getResources().getColor(R.color.colorAccent), PorterDuff.Mode.SRC_IN);

        return v;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Dialog dialog = super.onCreateDialog(savedInstanceState);

        // Window features must be requested before content is set, which DialogFragment does after
        // this method returns.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        // Returning true consumes back and search presses, so neither can close or act on the
        // dialog while it shows.
        dialog.setOnKeyListener((dialogInterface, keyCode, event) -> keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_SEARCH);

        return dialog;
    }
}
