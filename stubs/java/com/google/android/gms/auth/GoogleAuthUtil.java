// Stand-in for com.google.android.gms.auth.GoogleAuthUtil (Google Play services auth), the token
// source google-api-client-android's GoogleAccountCredential calls (getToken, invalidateToken).
// Play services is not rebuilt: a token is issued for the account the app is signed in with
// (GoogleSignIn) when every requested OAuth2 scope was granted at sign-in; otherwise the user must
// sign in again (UserRecoverableAuthException with the sign-in screen's intent). Tokens are kept in
// the app's preferences until invalidated.
package com.google.android.gms.auth;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;

import java.io.IOException;
import java.util.Arrays;
import java.util.Map;
import java.util.UUID;

public final class GoogleAuthUtil {
    private static final String PREFS = "com.google.android.gms.auth.tokens";
    private static final String OAUTH2_PREFIX = "oauth2:";

    private GoogleAuthUtil() {
    }

    public static String getToken(Context context, String accountName, String scope)
            throws IOException, UserRecoverableAuthException, GoogleAuthException {
        if (scope == null || !scope.startsWith(OAUTH2_PREFIX)) {
            throw new GoogleAuthException("Unsupported scope: " + scope);
        }
        String[] uris = scope.substring(OAUTH2_PREFIX.length()).trim().split("\\s+");
        Scope[] scopes = new Scope[uris.length];
        for (int i = 0; i < uris.length; i++) {
            scopes[i] = new Scope(uris[i]);
        }
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(context);
        if (account == null || !account.getEmail().equals(accountName)
                || !account.getGrantedScopes().containsAll(Arrays.asList(scopes))) {
            GoogleSignInOptions options = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestEmail()
                    .requestScopes(scopes[0], Arrays.copyOfRange(scopes, 1, scopes.length))
                    .build();
            Intent intent = GoogleSignIn.getClient(context, options).getSignInIntent();
            throw new UserRecoverableAuthException("NeedPermission", intent);
        }
        SharedPreferences tokens = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String key = accountName + " " + scope;
        synchronized (GoogleAuthUtil.class) {
            String token = tokens.getString(key, null);
            if (token == null) {
                token = UUID.randomUUID().toString();
                tokens.edit().putString(key, token).commit();
            }
            return token;
        }
    }

    /**
     * Forgets the token, so the next getToken issues a new one.
     */
    public static void invalidateToken(Context context, String token) {
        SharedPreferences tokens = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        synchronized (GoogleAuthUtil.class) {
            SharedPreferences.Editor editor = tokens.edit();
            for (Map.Entry<String, ?> entry : tokens.getAll().entrySet()) {
                if (entry.getValue().equals(token)) {
                    editor.remove(entry.getKey());
                }
            }
            editor.commit();
        }
    }
}
