/*
 * Lets the user choose between taking a new photo with the camera and picking one from the
 * gallery, then launches the matching system activity from the host activity. Camera results are
 * written to profile.jpg at the root of external storage and come back under request code 1.
 * Gallery picks come back under request code 2. Each choice dismisses the dialog first and starts
 * nothing when no app can handle the intent.
 */
package com.quaroren.buzz.fragments;

import android.app.DialogFragment;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.quaroren.buzz.Buzz;
import com.quaroren.buzz.R;

import java.io.File;

public class PhotoDialogFragment extends DialogFragment implements View.OnClickListener {

    private static final String TAG = "PhotoDialogFragment";

    TextView camera;
    TextView gallery;

    public static final PhotoDialogFragment newInstance() {
        PhotoDialogFragment frag = new PhotoDialogFragment();
        // The Bundle stays empty because the dialog takes no parameters.
        Bundle args = new Bundle();

        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, R.style.CustomDialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView =
                getActivity().getLayoutInflater().inflate(R.layout.fragment_photo, container, false);

        camera = (TextView) rootView.findViewById(R.id.camera);
        gallery = (TextView) rootView.findViewById(R.id.gallery);

        camera.setOnClickListener(this);
        gallery.setOnClickListener(this);

        Drawable d = getResources().getDrawable(R.drawable.st_dialog);
        d.setAlpha(244);
        getDialog().getWindow().setBackgroundDrawable(d);

        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        getDialog().getWindow().setGravity(Gravity.CENTER);

        return rootView;
    }

    /**
     * Switch depending on what button the user clicked on
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.camera:
            // dismiss() only schedules the removal, so getActivity() is still available for the
            // launch below.
            dismiss();
            // Open up the camera
            Intent take = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // Make sure there is a camera activity to handle the intent
            if(take.resolveActivity(Buzz.getAppContext().getPackageManager()) != null) {
                // With EXTRA_OUTPUT the camera app saves the full image to this file. The same
                // file name is reused on every capture.
                take.putExtra(MediaStore.EXTRA_OUTPUT,
                        Uri.fromFile(new File(Environment
                                .getExternalStorageDirectory(), "profile.jpg")));
                // The activity is started from the host activity, not the fragment, so the result
                // goes to the activity's onActivityResult with request code 1.
                getActivity().startActivityForResult(take, 1);
            }
            break;
        case R.id.gallery:
            dismiss();
            // Open up the gallery to pick an image
            Intent choose = new Intent(Intent.ACTION_PICK,
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            if(choose.resolveActivity(Buzz.getAppContext().getPackageManager()) != null) {
                choose.setType("image/*");
                // The chooser lets the user pick among gallery apps, and the result arrives in the
                // activity under request code 2.
                getActivity().startActivityForResult(
                        Intent.createChooser(choose, "Choose a photo"),
                        2);
            }
            break;
        }

    }

}
