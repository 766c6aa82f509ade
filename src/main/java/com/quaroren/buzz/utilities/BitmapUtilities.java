/*
 * Image helpers for dp and pixel conversion, tinting, rounding and grayscale effects, and for
 * storing profile and thread photos as JPEG files in app-private directories. A friend's files
 * live in a directory named after the friend id, with the profile photo at <id>-profile.jpg, while
 * the user's own photo is profile.jpg in the directory that saveProfilePhoto,
 * getUILProfilePhotoPath and getProfilePhotoFile share. Gallery and camera selections go through
 * decodeBitmapFromFile, which reads the EXIF orientation, downsamples with calculateInSampleSize
 * and rotates with fixBitmapRotation. getSquareBitmap then crops the centre, and saveProfilePhoto
 * writes and uploads the result. Missing friend photos start BuzzHTTPHelper.downloadProfile.
 */
package com.quaroren.buzz.utilities;

import android.content.Context;
import android.content.ContextWrapper;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.CornerPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.quaroren.buzz.Buzz;
import com.quaroren.buzz.activities.ConversationsActivity;
import com.quaroren.buzz.activities.MessagesActivity;
import com.quaroren.buzz.http.BuzzHTTPHelper;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class BitmapUtilities {

    static final String TAG = "BitmapUtilities";

    /**
     * Adding 0.5 before truncation rounds positive results to the nearest integer. For example, 47
     * px at density 1.5 gives 31.33 + 0.5, so 31 dp.
     */
    public static int convertPxToDp(float px) {
        final float scale = Buzz.getAppContext().getResources().getDisplayMetrics().density;
        return (int) (px / scale + 0.5f);
    }

    /**
     * Same rounding in the other direction: 300 dp at density 2.625 gives 787.5 + 0.5, so 788 px.
     */
    public static int convertDpToPx(float dp) {
        final float scale = Buzz.getAppContext().getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5f);
    }

    /**
     * A BitmapDrawable hands back its own bitmap rather than a copy. Any other drawable is
     * rendered at its intrinsic size into a new ARGB_8888 bitmap, which needs a positive intrinsic
     * width and height and leaves the drawable's bounds changed.
     */
    public static Bitmap convertDrawableToBitmap(Drawable source) {
        if (source == null)
            return null;

        Bitmap bitmap;

        if (source instanceof BitmapDrawable) {
            bitmap = ((BitmapDrawable) source).getBitmap();
        } else {
            bitmap = Bitmap.createBitmap(source.getIntrinsicWidth(), source.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            source.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            source.draw(canvas);
        }

        return bitmap;
    }

    /**
     * Tints in place and returns the same object. SRC_ATOP keeps the source's alpha and paints the
     * tint colour over its visible pixels.
     */
    public static Drawable getTintedDrawable(Drawable source, int tint) {
        source.setColorFilter(tint, PorterDuff.Mode.SRC_ATOP);
        return source;
    }

    /**
     * Draws a filled rectangle, whose corners the CornerPathEffect rounds with a 30-pixel radius,
     * as a mask. SRC_IN then keeps source pixels only where that mask is opaque, so the mask must
     * be drawn first. The radius is in pixels, so corners look relatively rounder on small
     * bitmaps.
     */
    public static Bitmap getRoundedBitmap(Bitmap source) {
        final Bitmap output = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(output);

        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, source.getWidth(), source.getHeight());

        final float radius = 30;
        CornerPathEffect cornerEffect = new CornerPathEffect(radius);
        paint.setPathEffect(cornerEffect);

        paint.setAntiAlias(true);
        canvas.drawRect(0, 0, source.getWidth(), source.getHeight(), paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(source, rect, rect, paint);

        return output;
    }

    /**
     * Decodes the friend's stored profile photo at the platform's notification large-icon size, in
     * pixels truncated from getDimension. A missing or undecodable file yields null.
     */
    public static Bitmap getNotificationProfilePhotoForFriend(String friendID) {
        ContextWrapper cw = new ContextWrapper(Buzz.getAppContext());
        File directory = cw.getDir(friendID, Context.MODE_PRIVATE);
        File source = new File(directory, friendID + "-profile.jpg");

        int largeIconHeight = (int) Buzz.getAppContext().getResources().getDimension(android.R.dimen.notification_large_icon_height);
        int largeIconWidth = (int) Buzz.getAppContext().getResources().getDimension(android.R.dimen.notification_large_icon_width);

        return decodeBitmapFromFile(source.getPath(), largeIconWidth, largeIconHeight);
    }

    /**
     * Returns null while the file is absent, and starts a download only when context is a
     * ConversationsActivity or MessagesActivity, so callers have to ask again later. An existing
     * file is decoded at full size without sampling, and a read error also gives null.
     */
    public static Bitmap getProfilePhotoForFriend(Context context, String friendID) {
        Bitmap bmp = null;
        try {
            ContextWrapper cw = new ContextWrapper(Buzz.getAppContext());
            File directory = cw.getDir(friendID, Context.MODE_PRIVATE);
            File source = new File(directory, friendID + "-profile.jpg");

            if (!source.exists()) {
                if (context instanceof ConversationsActivity) {
                    BuzzHTTPHelper.downloadProfile(friendID);
                }
                if (context instanceof MessagesActivity) {
                    BuzzHTTPHelper.downloadProfile(friendID);
                }

            } else {
                FileInputStream in = new FileInputStream(source);
                bmp = BitmapFactory.decodeStream(in);
                in.close();
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
        return bmp;
    }

    public static String getUILProfilePhotoPathForFriend(String friendID) {
        ContextWrapper cw = new ContextWrapper(Buzz.getAppContext());
        File directory = cw.getDir(friendID, Context.MODE_PRIVATE);
        File source = new File(directory, friendID + "-profile.jpg");

        if (!source.exists()) {
            BuzzHTTPHelper.downloadProfile(friendID);
        }

        return "file://" + source.getAbsolutePath();
    }

    /**
     * Overwrites <id>-profile.jpg at JPEG quality 30 and returns the directory path, not the file
     * path. Write errors are only printed.
     */
    public static String saveProfilePhotoForFriend(Bitmap image, String friendID) {
        ContextWrapper cw = new ContextWrapper(Buzz.getAppContext());
        File directory = cw.getDir(friendID, Context.MODE_PRIVATE);
        File path = new File(directory, friendID + "-profile.jpg");

        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(path);
            image.compress(Bitmap.CompressFormat.JPEG, 30, fos);
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return directory.getAbsolutePath();
    }

    /**
     * The upload runs only after the write and close succeed, since any exception jumps past it to
     * the print.
     */
    public static void saveProfilePhoto(Bitmap image) {
        ContextWrapper cw = new ContextWrapper(Buzz.getAppContext());
        File directory = cw.getDir("", Context.MODE_PRIVATE);
        File path = new File(directory, "profile.jpg");

        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(path);
            image.compress(Bitmap.CompressFormat.JPEG, 30, fos);
            fos.close();

            BuzzHTTPHelper.uploadProfile();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static String getUILProfilePhotoPath() {
        ContextWrapper cw = new ContextWrapper(Buzz.getAppContext());
        File directory = cw.getDir("", Context.MODE_PRIVATE);
        File source = new File(directory, "profile.jpg");

        return "file://" + source.getAbsolutePath();
    }

    public static File getProfilePhotoFile() {
        ContextWrapper cw = new ContextWrapper(Buzz.getAppContext());
        File directory = cw.getDir("", Context.MODE_PRIVATE);
        File source = new File(directory, "profile.jpg");

        return source;
    }

    public static String saveThreadImageForFriend(Bitmap image, String filename, String friendID) {
        ContextWrapper cw = new ContextWrapper(Buzz.getAppContext());
        File directory = cw.getDir(friendID, Context.MODE_PRIVATE);
        File path = new File(directory, filename);

        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(path);
            image.compress(Bitmap.CompressFormat.JPEG, 30, fos);
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return "file://" + path.getAbsolutePath();
    }

    public static void handleGalleryProfilePhotoSelected(Uri selectedImageUri) {
        Cursor c = null;
        String[] filePathColumn = {MediaStore.Images.Media.DATA};
        // The target size is 300 dp in pixels for both sides. It is used for sampling and loading
        // before the square crop.
        int dimension = convertDpToPx(300);

        try {
            c = Buzz.getAppContext().getContentResolver().query(selectedImageUri, filePathColumn, null, null, null);
            int column = c.getColumnIndex(filePathColumn[0]);

            // The data column holds either a local file path or a remote URL
            // that has to be loaded through the image loader. An empty cursor or a provider
            // without that column gives no path, like a null value.
            String path = c.moveToFirst() && column >= 0 ? c.getString(column) : null;

            if (path != null) {
                if (path.contains("http")) {
                    ImageSize imageSize = new ImageSize(dimension, dimension);
                    // The loader delivers its bitmap later, so the analytics event below is logged
                    // before the save. Only completion is handled, so a failed load saves nothing.
                    ImageLoader.getInstance().loadImage(path, imageSize, new SimpleImageLoadingListener() {
                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            BitmapUtilities.saveProfilePhoto(BitmapUtilities.getSquareBitmap(loadedImage));
                        }
                    });
                } else {
                    Bitmap bmp = BitmapUtilities.decodeBitmapFromFile(path, dimension, dimension);
                    BitmapUtilities.saveProfilePhoto(BitmapUtilities.getSquareBitmap(bmp));
                }

            } else {
                path = selectedImageUri.getPath();

                // The URI path may embed a remote URL
                if (path.contains("http")) {
                    // Load the image from the embedded URL
                    int position = path.indexOf("http");
                    // Takes everything from the first occurrence of http to the end of the path.
                    String picturePath = selectedImageUri.getPath().substring(position, path.length());
                    ImageSize imageSize = new ImageSize(dimension, dimension);
                    ImageLoader.getInstance().loadImage(picturePath, imageSize, new SimpleImageLoadingListener() {
                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            BitmapUtilities.saveProfilePhoto(BitmapUtilities.getSquareBitmap(loadedImage));
                        }
                    });
                    // Otherwise let the image loader resolve the URI itself
                } else {
                    ImageSize imageSize = new ImageSize(dimension, dimension);
                    ImageLoader.getInstance().loadImage(selectedImageUri.toString(), imageSize, new SimpleImageLoadingListener() {
                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            BitmapUtilities.saveProfilePhoto(BitmapUtilities.getSquareBitmap(loadedImage));
                        }
                    });
                }
            }

            FlurryAgent.logEvent("Changed_Profile_Photo");
        }
        // The picker may not provide a cursor or a usable path
        catch (NullPointerException npe) {
            // A null decoded bitmap in the local-file branch also lands here, because
            // getSquareBitmap dereferences it.
            Toast toast = Toast.makeText(Buzz.getAppContext(), "There was a problem selecting that photo. Try another?", Toast.LENGTH_SHORT);
            toast.show();
        } finally {
            if (c != null)
                c.close();
        }
    }

    public static void handleCameraProfilePhotoSelected() {
        int dimension = convertDpToPx(300);
        // Reads a file named profile.jpg at the external storage root. This is separate from the
        // app-private profile.jpg that saveProfilePhoto writes.
        File source = new File(Environment.getExternalStorageDirectory(), "profile.jpg");
        Bitmap bmp = BitmapUtilities.decodeBitmapFromFile(source.getPath(), dimension, dimension);
        // A missing or unreadable camera file gives no bitmap: the same toast as the gallery's
        if (bmp == null) {
            Toast.makeText(Buzz.getAppContext(), "There was a problem selecting that photo. Try another?", Toast.LENGTH_SHORT).show();
            return;
        }
        BitmapUtilities.saveProfilePhoto(BitmapUtilities.getSquareBitmap(bmp));

        FlurryAgent.logEvent("Changed_Profile_Photo");
    }

    /**
     * Maps each EXIF orientation to a matrix; normal, undefined and unknown values return the
     * input unchanged. Flip vertical is built as a 180-degree turn followed by a horizontal
     * mirror, and transpose and transverse likewise add a mirror after a 90-degree or -90-degree
     * turn.
     */
    public static Bitmap fixBitmapRotation(Bitmap bitmap, int orientation) {
        Matrix matrix = new Matrix();

        switch (orientation) {
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                matrix.setScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                matrix.setRotate(180);
                break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                matrix.setRotate(180);
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_90:
                matrix.setRotate(90);
                break;
            case ExifInterface.ORIENTATION_TRANSPOSE:
                matrix.setRotate(90);
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                matrix.setRotate(-90);
                break;
            case ExifInterface.ORIENTATION_TRANSVERSE:
                matrix.setRotate(-90);
                matrix.postScale(-1, 1);
                break;
            default:
                return bitmap;
        }

        try {
            Bitmap bmRotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            // On success the input is recycled, so callers must use only the returned bitmap
            // afterwards.
            bitmap.recycle();
            bitmap = bmRotated;
        } catch (OutOfMemoryError e) {
            // Running out of memory gives null and leaves the input unrecycled.
            bitmap = null;
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Centre-crops to a square with the length of the shorter side. Example: 800x600 starts at x =
     * 400 − 300 = 100 and keeps 600x600. A null source throws.
     */
    public static Bitmap getSquareBitmap(Bitmap source) {
        Bitmap destination;

        if (source.getWidth() >= source.getHeight()) {
            destination = Bitmap.createBitmap(
                    source,
                    source.getWidth() / 2 - source.getHeight() / 2,
                    0,
                    source.getHeight(),
                    source.getHeight()
            );
        } else {
            destination = Bitmap.createBitmap(
                    source,
                    0,
                    source.getHeight() / 2 - source.getWidth() / 2,
                    source.getWidth(),
                    source.getWidth()
            );
        }

        return destination;
    }

    /**
     * Decodes in two passes. The first, with inJustDecodeBounds, fills only outWidth and
     * outHeight, and calculateInSampleSize turns them into a power-of-two step for the real
     * decode. Example: a 4000x3000 photo for 788x788 gives ratios 4 and 5, so step 4 and a
     * 1000x750 bitmap, which is then rotated by the EXIF tag read first. An EXIF read error
     * returns null before any decoding.
     */
    public static Bitmap decodeBitmapFromFile(String path, int reqWidth, int reqHeight) {
        int orientation;
        Bitmap bm = null;

        try {
            ExifInterface exif = new ExifInterface(path);
            orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);

            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
            options.inJustDecodeBounds = false;

            bm = BitmapFactory.decodeFile(path, options);

            bm = fixBitmapRotation(bm, orientation);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return bm;
    }

    /**
     * Stays 1 when both sides fit. Otherwise it takes the smaller of the rounded ratios. Example:
     * 4000x3000 into 600x600 gives ratios 7 and 5, so 5, which is rounded down to 4, giving
     * 1000x750.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            final int heightRatio = Math.round((float) height / (float) reqHeight);
            final int widthRatio = Math.round((float) width / (float) reqWidth);

            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;

            // -n & n isolates the lowest set bit, which equals n only for powers of two. Others
            // are rounded down to a power of two, as the decoder would, so the result is never
            // smaller than asked. For example, 6 becomes 4.
            if ((-inSampleSize & inSampleSize) != inSampleSize)
                inSampleSize = Integer.highestOneBit(inSampleSize);
        }

        return inSampleSize;
    }

    /**
     * Saturation 0 through a hardware layer paint renders the whole view in grey.
     */
    public static void setGrayScale(ImageView view) {
        Paint grayscalePaint = new Paint();
        ColorMatrix matrix = new ColorMatrix();

        matrix.setSaturation(0);

        ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);

        grayscalePaint.setColorFilter(filter);

        view.setLayerType(View.LAYER_TYPE_HARDWARE, grayscalePaint);
    }

    /**
     * Saturation 1 is the identity matrix, so colours return. The view stays on a hardware layer
     * with that paint rather than having the layer removed.
     */
    public static void removeGrayScale(ImageView view) {
        Paint grayscalePaint = new Paint();
        ColorMatrix matrix = new ColorMatrix();

        matrix.setSaturation(1);

        ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);

        grayscalePaint.setColorFilter(filter);

        view.setLayerType(View.LAYER_TYPE_HARDWARE, grayscalePaint);
    }
}
