// Stand-in for the Facebook Android SDK, written for this app (no network): it signs in the account set with FacebookSdk.setAccount.
package com.facebook;

import android.content.Intent;

public interface CallbackManager {

    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManager() {
                @Override
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    return false; // the stand-in login needs no activity result
                }
            };
        }
    }
}
