package com.quaroren.buzz;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;

/**
 * The media provider as an app of this target sees it: it scans files, gives and takes _data.
 * Set up under another authority it is a document provider, which has no _data column.
 */
public class MediaProvider extends ContentProvider {
    @Override public boolean onCreate() { return true; }
    @Override public Bundle call(String method, String arg, Bundle extras) {
        Bundle out = new Bundle();
        out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
        return out;
    }
    /** Image n of the gallery is the file n.jpg in the app's cache folder. */
    @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
        if (!MediaStore.AUTHORITY.equals(uri.getAuthority())) {
            MatrixCursor doc = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME});
            doc.addRow(new Object[]{uri.getLastPathSegment() + ".jpg"});
            return doc;
        }
        MatrixCursor c = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
        c.addRow(new Object[]{new File(getContext().getCacheDir(), uri.getLastPathSegment() + ".jpg").getPath()});
        return c;
    }
    @Override public String getType(Uri uri) { return null; }

    /** Sets up the document provider; returns the uri of a document that streams the file. */
    public static Uri document(Context context, File file) {
        Robolectric.setupContentProvider(MediaProvider.class, "com.example.docs");
        Uri uri = Uri.parse("content://com.example.docs/document/9");
        Shadows.shadowOf(context.getContentResolver()).registerInputStreamSupplier(uri, () -> {
            try {
                return new FileInputStream(file);
            } catch (FileNotFoundException e) {
                throw new AssertionError(e);
            }
        });
        return uri;
    }
    @Override public Uri insert(Uri uri, ContentValues values) { return Uri.withAppendedPath(uri, "1"); }
    @Override public int delete(Uri uri, String s, String[] a) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String s, String[] a) { return 0; }
}
