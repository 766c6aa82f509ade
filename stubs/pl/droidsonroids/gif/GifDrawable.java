// Stand-in for android-gif-drawable (pl.droidsonroids.gif), written for this app (no network); the real library needs native code that can't load here, so this shows the GIF's first frame as a still image.
package pl.droidsonroids.gif;

import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

import java.io.IOException;
import java.io.InputStream;

public class GifDrawable extends BitmapDrawable {

    private float speed = 1f;

    /** Opens the asset; IOException when it is missing or is not a decodable image. */
    public GifDrawable(AssetManager assets, String assetName) throws IOException {
        super((Resources) null, decode(assets, assetName));
    }

    private static Bitmap decode(AssetManager assets, String assetName) throws IOException {
        if (assets == null || assetName == null) {
            throw new IOException("no asset");
        }
        InputStream in = assets.open(assetName);
        try {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            if (bitmap == null) {
                throw new IOException("cannot decode " + assetName);
            }
            bitmap.setDensity(Bitmap.DENSITY_NONE); // sized in GIF pixels, as the real drawable is
            return bitmap;
        } finally {
            in.close();
        }
    }

    /** Kept only; the still image does not animate. */
    public void setSpeed(float factor) {
        if (!(factor > 0f) || Float.isInfinite(factor)) {
            throw new IllegalArgumentException("speed must be positive: " + factor);
        }
        speed = factor;
    }
}
