// Stand-in for com.google.android.gms.auth.api.signin.GoogleSignInOptions (Google Sign-In).
// Holds the scopes a sign-in asks for.
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.Scopes;
import com.google.android.gms.common.api.Scope;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class GoogleSignInOptions {
    /** The user's id and basic profile. */
    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions(
            new LinkedHashSet<>(Arrays.asList(new Scope(Scopes.OPEN_ID), new Scope(Scopes.PROFILE))));

    final Set<Scope> scopes;

    private GoogleSignInOptions(Set<Scope> scopes) {
        this.scopes = Collections.unmodifiableSet(scopes);
    }

    public static final class Builder {
        private final Set<Scope> scopes = new LinkedHashSet<>();

        public Builder(GoogleSignInOptions options) {
            scopes.addAll(options.scopes);
        }

        public Builder requestEmail() {
            scopes.add(new Scope(Scopes.EMAIL));
            return this;
        }

        public Builder requestScopes(Scope scope, Scope... scopes) {
            this.scopes.add(scope);
            this.scopes.addAll(Arrays.asList(scopes));
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(new LinkedHashSet<>(scopes));
        }
    }
}
