// Stand-in for the Facebook Android SDK, written for this app (no network): it signs in the account set with FacebookSdk.setAccount.
package com.facebook;

public interface FacebookCallback<RESULT> {

    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
