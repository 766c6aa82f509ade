/*
 * Keeps app-wide state. onCreate stores the running instance in a static field, so the static
 * getters can reach the context, the private "buzz" preferences and the version code from
 * anywhere. It also initialises Sugar and the universal image loader, with its default
 * configuration, before any screen can use them. A single Volley queue is made on first use, and
 * every request added through addToRequestQueue gets the same tag. The DisplayImageOptions are
 * built once, when the class loads, and handed out by the getters.
 */
package com.quaroren.buzz;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.orm.SugarContext;

/**
 * The application: holds the app context, the shared preferences, the one Volley queue and the
 * image loader options. Sugar and the image loader are set up when the app starts.
 */
public class Buzz extends Application {

    private static final String TAG = "Buzz";
    private static final String PREFERENCES = "buzz";

    /**
     * Set in onCreate. Until then getInstance returns null, and getAppContext and the preference
     * getter would throw a NullPointerException.
     */
    private static Buzz instance;
    private RequestQueue requestQueue;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        // Sugar must be initialised before any model is saved or queried, so it is set up here,
        // when the app starts.
        SugarContext.init(this);
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
    }

    public static Buzz getInstance() {
        return instance;
    }

    public static Context getAppContext() {
        return instance.getApplicationContext();
    }

    public static SharedPreferences getAppSharedPreferences() {
        return getAppContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * The version code from the manifest; 0 if the package can't be read.
     */
    public static int getAppVersion() {
        try {
            return getAppContext().getPackageManager()
                    .getPackageInfo(getAppContext().getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /**
     * Built on the first call and reused afterwards, so VolleySingleton and addToRequestQueue
     * share one queue.
     */
    public RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        return requestQueue;
    }

    public <T> void addToRequestQueue(Request<T> req) {
        // Every request carries the same tag, so RequestQueue.cancelAll(TAG) would cancel them all
        // at once.
        req.setTag(TAG);
        getRequestQueue().add(req);
    }

    // The profile photo file is replaced in place, so it is read from disk each time.
    private static final DisplayImageOptions registrationAvatarOptions = new DisplayImageOptions.Builder()
            .cacheInMemory(false)
            .cacheOnDisk(false)
            .considerExifParams(true)
            .build();

    private static final DisplayImageOptions avatarOptions = new DisplayImageOptions.Builder()
            .showImageOnLoading(R.drawable.ic_stat_artwork)
            .showImageForEmptyUri(R.drawable.ic_stat_artwork)
            .showImageOnFail(R.drawable.ic_stat_artwork)
            .cacheInMemory(true)
            .build();

    /**
     * Memory-cached and rotated by EXIF, with no placeholders and no disk caching set.
     */
    private static final DisplayImageOptions localImageOptions = new DisplayImageOptions.Builder()
            .cacheInMemory(true)
            .considerExifParams(true)
            .build();

    public static DisplayImageOptions getRegistrationAvatarLoaderOptions() {
        return registrationAvatarOptions;
    }

    public static DisplayImageOptions getMessagesAvatarLoaderOptions() {
        return avatarOptions;
    }

    /**
     * Returns the same object as the messages getter, so any change to avatarOptions affects both
     * lists.
     */
    public static DisplayImageOptions getConversationsAvatarLoaderOptions() {
        return avatarOptions;
    }

    public static DisplayImageOptions getLocalImageLoaderOptions() {
        return localImageOptions;
    }
}
