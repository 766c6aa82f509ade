/*
 * Lazily builds one Volley ImageLoader on the app's shared request queue. It keeps decoded bitmaps
 * in an in-memory LruCache, keyed by whatever key Volley passes in.
 */
package com.quaroren.buzz.http;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import com.android.volley.toolbox.ImageLoader;
import com.quaroren.buzz.Buzz;

/**
 * Holds the one Volley image loader, which keeps decoded images in a memory cache and uses the
 * app's request queue.
 */
public class VolleySingleton {

    private static VolleySingleton instance;
    private final ImageLoader imageLoader;

    private VolleySingleton() {
        imageLoader = new ImageLoader(Buzz.getInstance().getRequestQueue(), new ImageLoader.ImageCache() {
            // LruCache counts each entry as 1 unless sizeOf is overridden. So this holds at most
            // 20 bitmaps, whatever their size, and drops the least recently used one first.
            private final LruCache<String, Bitmap> cache = new LruCache<>(20);

            @Override
            public Bitmap getBitmap(String url) {
                return cache.get(url);
            }

            @Override
            public void putBitmap(String url, Bitmap bitmap) {
                cache.put(url, bitmap);
            }
        });
    }

    /**
     * Synchronized, so two threads calling it first cannot build two loaders. The first call needs
     * Buzz.onCreate to have run.
     */
    public static synchronized VolleySingleton getInstance() {
        if (instance == null) {
            instance = new VolleySingleton();
        }
        return instance;
    }

    public ImageLoader getImageLoader() {
        return imageLoader;
    }
}
