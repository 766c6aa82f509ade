package com.quaroren.buzz.model;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.quaroren.buzz.Buzz;
import com.quaroren.buzz.http.BuzzHTTPHelper;
import com.quaroren.buzz.utilities.ClientUtilities;
import com.quaroren.buzz.utilities.Log;

import java.io.IOException;

/**
 * Registers the device for pushes off the main thread, stores the token and sends it to the
 * server. Once the server's id is stored, the user's code is asked for.
 */
public class GoogleServices {

    private static final String TAG = "GoogleServices";
    private static final String SENDER_ID = "buzz";

    /**
     * Held here because the preferences keep their listeners only weakly.
     */
    private static final SharedPreferences.OnSharedPreferenceChangeListener idListener =
            new SharedPreferences.OnSharedPreferenceChangeListener() {
                @Override
                public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
                    if ("buzz_id".equals(key) && !ClientUtilities.getBuzzId().isEmpty()) {
                        prefs.unregisterOnSharedPreferenceChangeListener(this);
                        BuzzHTTPHelper.getCode();
                    }
                }
            };

    public GoogleServices() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String token = GoogleCloudMessaging.getInstance(Buzz.getAppContext()).register(SENDER_ID);
                    ClientUtilities.setDeviceToken(token);
                } catch (IOException e) {
                    Log.e(TAG, "Push registration failed: " + e.getMessage());
                    return;
                }

                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // A known id stays the same, so the code can be asked for at once.
                        boolean hasId = !ClientUtilities.getBuzzId().isEmpty();
                        if (!hasId) {
                            Buzz.getAppSharedPreferences().registerOnSharedPreferenceChangeListener(idListener);
                        }
                        BuzzHTTPHelper.updateToken();
                        if (hasId) {
                            BuzzHTTPHelper.getCode();
                        }
                    }
                });
            }
        }).start();
    }
}
