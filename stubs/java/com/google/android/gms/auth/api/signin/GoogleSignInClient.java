// Stand-in for com.google.android.gms.auth.api.signin.GoogleSignInClient (Google Sign-In).
// The sign-in intent opens SignInHubActivity, the stand-in sign-in screen; signOut clears the
// stored account so getLastSignedInAccount returns null afterwards.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient {
    private final Context context;
    private final GoogleSignInOptions options;

    GoogleSignInClient(Context context, GoogleSignInOptions options) {
        this.context = context.getApplicationContext();
        this.options = options;
    }

    public Intent getSignInIntent() {
        String[] uris = new String[options.scopes.size()];
        int i = 0;
        for (Scope scope : options.scopes) {
            uris[i++] = scope.getScopeUri();
        }
        return new Intent(context, SignInHubActivity.class).putExtra(GoogleSignIn.EXTRA_SCOPES, uris);
    }

    public Task<Void> signOut() {
        GoogleSignIn.clear(context);
        return Tasks.forResult(null);
    }
}
