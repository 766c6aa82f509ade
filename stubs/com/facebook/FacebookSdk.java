// Stand-in for the Facebook Android SDK, written for this app (no network): it signs in the account set with FacebookSdk.setAccount.
package com.facebook;

import android.content.Context;

import org.json.JSONObject;

public final class FacebookSdk {

    private static volatile JSONObject account;

    private FacebookSdk() {
    }

    /** Nothing to set up here (no app id, no network); the context is not kept. */
    public static void sdkInitialize(Context context) {
    }

    /** The profile (id, first_name, gender, ...) that logs in next; null means the login is cancelled. */
    public static void setAccount(JSONObject profile) {
        account = profile;
    }

    /** For this stand-in's own classes. */
    public static JSONObject getAccount() {
        return account;
    }
}
