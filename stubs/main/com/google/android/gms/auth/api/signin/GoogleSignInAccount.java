// Stand-in for Google Play services' GoogleSignInAccount (play-services-auth is not served here): only what this project calls.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {
    private final String email;

    public GoogleSignInAccount(String email) {
        this.email = email;
    }

    public String getEmail() {
        return email;
    }
}
