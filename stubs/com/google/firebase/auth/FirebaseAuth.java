// Stand-in for Firebase Auth (not served here): signs in, on this device only, the account named
// by the Google ID token it is given.
package com.google.firebase.auth;

import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

public final class FirebaseAuth {

    private static FirebaseAuth instance;

    private FirebaseUser currentUser;

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) {
            instance = new FirebaseAuth();
        }
        return instance;
    }

    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        try {
            FirebaseUser user = userFromToken(credential.idToken);
            currentUser = user;
            return Tasks.forResult(() -> user);
        } catch (JSONException | IllegalArgumentException e) {
            return Tasks.forException(e);
        }
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public void signOut() {
        currentUser = null;
    }

    /** A JWT names the account in its "sub" and "name" claims; any other token is the uid itself. */
    private static FirebaseUser userFromToken(String idToken) throws JSONException {
        String[] parts = idToken.split("\\.");
        if (parts.length != 3) {
            return new FirebaseUser(idToken, null);
        }
        String payload = new String(Base64.decode(parts[1], Base64.URL_SAFE), StandardCharsets.UTF_8);
        JSONObject claims = new JSONObject(payload);
        return new FirebaseUser(claims.getString("sub"), claims.optString("name", null));
    }
}
