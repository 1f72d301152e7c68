// Stand-in for com.google.android.gms.auth.api.signin.GoogleSignIn (Google Sign-In, play-services-auth).
// Google sign-in is a service that is not rebuilt. The signed-in account is kept in the app's
// preferences, the way Play services keeps it for the app: SignInHubActivity (the sign-in screen)
// stores it, signOut clears it.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

public final class GoogleSignIn {
    static final String EXTRA_EMAIL = "com.google.android.gms.auth.api.signin.EMAIL";
    static final String EXTRA_DISPLAY_NAME = "com.google.android.gms.auth.api.signin.DISPLAY_NAME";
    static final String EXTRA_SCOPES = "com.google.android.gms.auth.api.signin.SCOPES";

    private static final String PREFS = "com.google.android.gms.signin";
    private static final String KEY_EMAIL = "email";
    private static final String KEY_DISPLAY_NAME = "display_name";
    private static final String KEY_SCOPES = "scopes";

    private GoogleSignIn() {
    }

    /**
     * The account the app last signed in with, or null when it never did or signed out since.
     */
    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        SharedPreferences preferences = preferences(context);
        String email = preferences.getString(KEY_EMAIL, null);
        if (email == null) {
            return null;
        }
        Set<Scope> scopes = new LinkedHashSet<>();
        for (String uri : preferences.getStringSet(KEY_SCOPES, new HashSet<String>())) {
            scopes.add(new Scope(uri));
        }
        return new GoogleSignInAccount(email, preferences.getString(KEY_DISPLAY_NAME, null), scopes);
    }

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient(context, options);
    }

    /**
     * Reads the account from the result of the sign-in intent. A result without an account (no
     * data, or a screen that signed nobody in) fails with an ApiException.
     */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        if (data == null || data.getStringExtra(EXTRA_EMAIL) == null) {
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.INTERNAL_ERROR)));
        }
        Set<Scope> scopes = new LinkedHashSet<>();
        String[] uris = data.getStringArrayExtra(EXTRA_SCOPES);
        if (uris != null) {
            for (String uri : uris) {
                scopes.add(new Scope(uri));
            }
        }
        return Tasks.forResult(new GoogleSignInAccount(data.getStringExtra(EXTRA_EMAIL),
                data.getStringExtra(EXTRA_DISPLAY_NAME), scopes));
    }

    static Intent toIntent(GoogleSignInAccount account) {
        String[] uris = new String[account.getGrantedScopes().size()];
        int i = 0;
        for (Scope scope : account.getGrantedScopes()) {
            uris[i++] = scope.getScopeUri();
        }
        return new Intent()
                .putExtra(EXTRA_EMAIL, account.getEmail())
                .putExtra(EXTRA_DISPLAY_NAME, account.getDisplayName())
                .putExtra(EXTRA_SCOPES, uris);
    }

    static void store(Context context, GoogleSignInAccount account) {
        Set<String> uris = new HashSet<>();
        for (Scope scope : account.getGrantedScopes()) {
            uris.add(scope.getScopeUri());
        }
        preferences(context).edit()
                .putString(KEY_EMAIL, account.getEmail())
                .putString(KEY_DISPLAY_NAME, account.getDisplayName())
                .putStringSet(KEY_SCOPES, uris)
                .commit();
    }

    static void clear(Context context) {
        preferences(context).edit().clear().commit();
    }

    private static SharedPreferences preferences(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
