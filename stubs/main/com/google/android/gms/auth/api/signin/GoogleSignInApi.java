// Stand-in for Google Play services' sign-in API (play-services-auth is not served here): only what this project calls.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

public final class GoogleSignInApi {
    public static final String ACTION = "com.google.android.gms.auth.GOOGLE_SIGN_IN", EMAIL = "email";

    /** The intent that opens the sign-in window for the client's options. */
    public Intent getSignInIntent(GoogleApiClient client) {
        // Ignores the client; Play services' intent carries its sign-in options.
        return new Intent(ACTION);
    }

    /** The sign-in window's answer: signed in when it gives an e-mail, signed out otherwise. */
    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        String email = data == null ? null : data.getStringExtra(EMAIL);
        return new GoogleSignInResult(email == null ? null : new GoogleSignInAccount(email));
    }
}
