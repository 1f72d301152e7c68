// Stand-in for com.google.android.gms.auth.GoogleAuthException (Google Play services auth), the
// failure GoogleAuthUtil.getToken reports. google-api-client-android's GoogleAccountCredential
// catches it.
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {
    public GoogleAuthException(String message) {
        super(message);
    }
}
