/*
 * Offers copy and save actions for one message. Copy puts the data string on the clipboard as
 * plain text. Save treats the string as an image path, copies that file into a Buzz folder on
 * external storage in the background, and then registers the copy in the media gallery.
 * newInstance carries the data and two flags that decide which actions are shown. saveThreadImage
 * starts the copy and returns at once, and the dialog is dismissed while the AsyncTask runs, so
 * the gallery step uses the activity stored in onAttach instead of calling getActivity().
 */
package com.quaroren.buzz.fragments;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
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
import android.widget.Toast;

import com.quaroren.buzz.Buzz;
import com.quaroren.buzz.R;
import com.quaroren.buzz.utilities.ClientUtilities;
import com.quaroren.buzz.utilities.Log;
import com.quaroren.buzz.utilities.ServerUtilities;

import java.io.File;
import java.io.IOException;

public class MessageOptionsDialogFragment extends DialogFragment implements View.OnClickListener {

    private static final String TAG = "MessageOptionsDialogFragment";
    /**
     * Set in onAttach and still held after the dialog is dismissed, so the task that finishes
     * later has a context for the gallery insert.
     */
    protected Activity mActivity;

    TextView copy;
    TextView save;

    public static final MessageOptionsDialogFragment newInstance(String data, boolean copy,
            boolean save) {
        MessageOptionsDialogFragment frag = new MessageOptionsDialogFragment();
        Bundle args = new Bundle();
        args.putString("data", data);
        args.putBoolean("copy", copy);
        args.putBoolean("save", save);
        frag.setArguments(args);

        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, R.style.CustomDialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        final View rootView =
                getActivity().getLayoutInflater().inflate(R.layout.fragment_message_options,
                        container, false);

        copy = (TextView) rootView.findViewById(R.id.copy);
        save = (TextView) rootView.findViewById(R.id.save);

        copy.setOnClickListener(this);
        save.setOnClickListener(this);

        // The flags can only make a view visible; a false flag leaves whatever visibility the
        // layout gives it.
        if(getArguments().getBoolean("copy")) {
            copy.setVisibility(View.VISIBLE);
        }
        if(getArguments().getBoolean("save")) {
            save.setVisibility(View.VISIBLE);
        }

        Drawable d = getResources().getDrawable(R.drawable.st_dialog);
        d.setAlpha(244);
        getDialog().getWindow().setBackgroundDrawable(d);

        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        getDialog().getWindow().setGravity(Gravity.CENTER);

        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
    }

    /**
     * Switch depending on what button the user clicked on
     */
    @Override
    public void onClick(View v) {

        final String data = getArguments().getString("data");

        switch (v.getId()) {
        case R.id.copy:
            ClipboardManager clipboard =
                    (ClipboardManager) Buzz.getAppContext().getSystemService(
                            Context.CLIPBOARD_SERVICE);
            // The label string only names the clip; the data text is what gets pasted.
            ClipData clip = ClipData.newPlainText("text label", data);
            clipboard.setPrimaryClip(clip);
            dismiss();
            break;
        case R.id.save:
            saveThreadImage(data);
            dismiss();
            break;
        }
    }

    /**
     * Helper to insert into database
     * 
     * @param filePath
     * @param context
     * @param time
     */
    private void addImageToGallery(final String filePath, Context context, long time) {

        // Without a context there is no content resolver to insert with, so only the toast is
        // shown.
        if(context == null) {
            Toast.makeText(Buzz.getAppContext(), "Unable to save media, open the image first and try again.",
                    Toast.LENGTH_LONG).show();
        }
        else {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DATE_TAKEN, time);
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            // DATA points the new gallery row at the file that was already copied to external
            // storage; the file itself is not moved.
            values.put(MediaStore.MediaColumns.DATA, filePath);

            context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    values);
            Toast.makeText(Buzz.getAppContext(), "Saved image to Android gallery", Toast.LENGTH_SHORT)
                    .show();
        }
    }

    /**
     * Helper to save image from thread to external drive
     * 
     * @param path
     */
    private void saveThreadImage(final String path) {
        // The mount state is read once here and reused by both the background copy and
        // onPostExecute.
        final boolean isExternalStorageAvailable = Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED);

        String url = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Buzz";

        // Each save gets a new name from the current millisecond. For example, time 1234 gives
        // Buzz/img-1234.jpg, and the same value becomes DATE_TAKEN in the gallery row.
        final long time = System.currentTimeMillis();

        File buzzFolder = new File(url);

        // Check if the folder exist on the storage, if it doesn't create one
        if(!buzzFolder.exists()) {
            // mkdirs also creates any missing parent directories along with the Buzz folder.
            buzzFolder.mkdirs();
        }

        // The source
        final File src = new File(ServerUtilities.trimFileName(path));
        // The dest
        final File dst = new File(url, "img-" + time + ".jpg");

        new AsyncTask<String, Void, Void>() {

            @Override
            protected Void doInBackground(String... notUsed) {
                try {

                    // When storage is not mounted the copy is skipped and dst never exists, which
                    // onPostExecute reports as a failure.
                    if(isExternalStorageAvailable) {
                        ClientUtilities.copyFile(src, dst);
                    }
                } catch(IOException e) {
                    // A failed copy leaves no file, so onPostExecute adds nothing to the gallery.
                    Log.e(TAG, "Media not found or didn't finish copying");
                    dst.delete();
                }
                return null;
            }

            @Override
            protected void onProgressUpdate(Void... vals) {
            }

            @Override
            protected void onPostExecute(Void result) {

                // This runs on the UI thread, where the toast and the content resolver insert are
                // made. dst.exists() is false after a skipped or failed copy.
                if(isExternalStorageAvailable && dst.exists()) {
                    // Now add to gallery
                    addImageToGallery(dst.getAbsolutePath(), mActivity, time);
                }
                else {
                    // This toast is shown both when storage is not mounted and when the copy
                    // failed.
                    Toast.makeText(Buzz.getAppContext(), "Storage is in use, unable to save media",
                            Toast.LENGTH_SHORT).show();
                }
            }

        }.execute();
    }

}
