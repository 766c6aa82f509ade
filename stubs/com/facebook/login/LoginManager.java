// Stand-in for the Facebook Android SDK, written for this app (no network): it signs in the account set with FacebookSdk.setAccount.
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookSdk;

import org.json.JSONObject;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

public class LoginManager {

    private static final LoginManager INSTANCE = new LoginManager();

    private volatile FacebookCallback<LoginResult> callback;

    private LoginManager() {
    }

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    /** The last registered callback gets the results. */
    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    /** Posts on the main looper: onSuccess for the account set in FacebookSdk.setAccount, onCancel if none. */
    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        final JSONObject account = FacebookSdk.getAccount();
        final Set<String> granted = new LinkedHashSet<String>();
        if (permissions != null) {
            granted.addAll(permissions);
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                FacebookCallback<LoginResult> cb = callback;
                if (cb == null) {
                    return;
                }
                if (account == null) {
                    cb.onCancel();
                } else {
                    String token = "stub-" + UUID.randomUUID().toString().replace("-", "");
                    cb.onSuccess(new LoginResult(new AccessToken(token, account.optString("id", null)), granted));
                }
            }
        });
    }
}
