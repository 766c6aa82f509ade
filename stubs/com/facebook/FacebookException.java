// Stand-in for the Facebook Android SDK, written for this app (no network): it signs in the account set with FacebookSdk.setAccount.
package com.facebook;

public class FacebookException extends RuntimeException {

    public FacebookException() {
    }

    public FacebookException(String message) {
        super(message);
    }

    public FacebookException(String message, Throwable cause) {
        super(message, cause);
    }
}
