// Stand-in for the Google sign-in screen of Google Play services (play-services-auth's
// SignInHubActivity). The device has one Google account: the first account of type "com.google"
// that AccountManager holds (tests may add one with ShadowAccountManager), else a local one. The
// screen signs that account in with the scopes the sign-in intent asks for, stores it for the app
// and returns it as the activity result (read by GoogleSignIn.getSignedInAccountFromIntent).
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.os.Bundle;

import com.google.android.gms.common.api.Scope;

import java.util.LinkedHashSet;
import java.util.Set;

public class SignInHubActivity extends Activity {
    private static final String LOCAL_EMAIL = "reader@example.com";
    private static final String LOCAL_DISPLAY_NAME = "Reader";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String email = LOCAL_EMAIL;
        String displayName = LOCAL_DISPLAY_NAME;
        Account[] accounts = AccountManager.get(this).getAccountsByType("com.google");
        if (accounts.length > 0) {
            email = accounts[0].name;
            int at = email.indexOf('@');
            displayName = at > 0 ? email.substring(0, at) : email;
        }
        Set<Scope> scopes = new LinkedHashSet<>();
        String[] uris = getIntent().getStringArrayExtra(GoogleSignIn.EXTRA_SCOPES);
        if (uris != null) {
            for (String uri : uris) {
                scopes.add(new Scope(uri));
            }
        }
        GoogleSignInAccount account = new GoogleSignInAccount(email, displayName, scopes);
        GoogleSignIn.store(this, account);
        setResult(RESULT_OK, GoogleSignIn.toIntent(account));
        finish();
    }
}
