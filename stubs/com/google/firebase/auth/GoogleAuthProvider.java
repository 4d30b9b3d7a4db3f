// Stand-in for Firebase Auth's GoogleAuthProvider (not served here).
package com.google.firebase.auth;

public final class GoogleAuthProvider {

    private GoogleAuthProvider() {
    }

    /** The access token is not needed to name the account, so only the ID token is kept. */
    public static AuthCredential getCredential(String idToken, String accessToken) {
        return new AuthCredential(idToken);
    }
}
