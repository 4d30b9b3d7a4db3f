/*
 * Runs one Google-then-Firebase sign-in or sign-out, chosen by the "dataAction" extra, then
 * finishes itself and reports the outcome to the caller through setResult. Sign-in opens the
 * Google picker, turns the returned ID token into a Firebase credential in handleSignInResult, and
 * ends in onSignInComplete. Sign-out clears the Google session first and then the Firebase session
 * in onSignOutComplete. firebaseAuth and googleSignInClient are set in onCreate and must exist
 * before either flow starts.
 */
package com.ixnonor.crafts.fragment.newAI;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.auth.FirebaseUser;
import com.ixnonor.crafts.activity.MainActivity;

import rstream.diy.papercrafts.R;

public final class NewLoginActivity extends AppCompatActivity {

    private FirebaseAuth firebaseAuth;
    private GoogleSignInClient googleSignInClient;
    /**
     * Tags the picker launch so onActivityResult can tell its reply apart from other results.
     */
    private final int signInRequestCode = 1000;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_new_login);

        firebaseAuth = FirebaseAuth.getInstance();
        // Asking for the ID token with the web client id is what lets getIdToken return a token;
        // without it, handleSignInResult takes the null-token path.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestIdToken(getString(R.string.default_web_client_id))
                .build();

        googleSignInClient = GoogleSignIn.getClient(this, gso);

        // Any other value, or a missing extra, finishes at once without setResult, so the caller
        // sees RESULT_CANCELED.
        String action = getIntent().getStringExtra("dataAction");
        if ("signIn".equals(action)) {
            startSignIn();
        } else if ("signOut".equals(action)) {
            startSignOut();
        } else {
            finish();
        }
    }

    private void startSignIn() {
        Intent signInIntent = googleSignInClient.getSignInIntent();
        startActivityForResult(signInIntent, signInRequestCode);
    }

    private void startSignOut() {
        // The listener runs whether or not the Google sign-out succeeded, since onSignOutComplete
        // never looks at the task.
        googleSignInClient.signOut().addOnCompleteListener(this, task1 -> onSignOutComplete(NewLoginActivity.this, task1));
    }

    /**
     * Static and given the activity explicitly; it signs out of Firebase after Google and always
     * answers RESULT_OK with status "signOutSuccess".
     */
    private static final void onSignOutComplete(NewLoginActivity activity, Task it) {
        activity.firebaseAuth.signOut();
        Toast.makeText(activity, "Signed out successfully", Toast.LENGTH_SHORT).show();

        Intent resultIntent = new Intent();
        resultIntent.putExtra("status", "signOutSuccess");
        activity.setResult(RESULT_OK, resultIntent);

        activity.finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == signInRequestCode) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleSignInResult(task);
        }
    }

    private void handleSignInResult(Task<GoogleSignInAccount> task) {
        try {
            // getResult rethrows a failed sign-in as ApiException, which the catch below turns
            // into a toast and a finish.
            GoogleSignInAccount account = task.getResult(ApiException.class);
            String idToken = (account != null) ? account.getIdToken() : null;

            if (idToken != null) {
                // The second argument is the access token, which a Google ID-token credential does
                // not need.
                AuthCredential credential = GoogleAuthProvider.getCredential(idToken, null);

                // Finishing is left to onSignInComplete, so the activity stays open until Firebase
                // answers.
                firebaseAuth.signInWithCredential(credential).addOnCompleteListener(task1 -> onSignInComplete(NewLoginActivity.this, task1));
            } else {
                Toast.makeText(this, "ID token is null", Toast.LENGTH_SHORT).show();

                // Return passive response
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        } catch (ApiException e) {
            // Only a cancelled sign-in gets the cancelled text. This path finishes without
            // setResult, so the caller also gets RESULT_CANCELED.
            String message = e.getStatusCode() == GoogleSignInStatusCodes.SIGN_IN_CANCELLED ? "Sign-in cancelled" : "Sign in failed";
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();

            finish();
        }
    }

    private static final void onSignInComplete(NewLoginActivity activity, Task task) {
        // In every branch the result is set before finish, which is what delivers it to the
        // caller.
        if (task.isSuccessful()) {
            FirebaseAuth mAuth = activity.firebaseAuth;
            FirebaseUser user = mAuth.getCurrentUser();
            Toast.makeText(activity, "Signed in as: " + (user != null ? user.getDisplayName() : null), Toast.LENGTH_SHORT).show();

            // Store result in intent and setResult so calling activity knows it worked
            Intent resultIntent = new Intent();
            resultIntent.putExtra("status", "signInSuccess");
            activity.setResult(RESULT_OK, resultIntent);

            // "fromSettings" and any unknown or missing value only return the result; only
            // "foodLogger" also opens MainActivity.
            String fromWhichPage = activity.getIntent().getStringExtra("fromWhichPage");
            if ("fromSettings".equals(fromWhichPage)) {
                // Do nothing
            } else if ("foodLogger".equals(fromWhichPage)) {
                Intent mainIntent = new Intent(activity, MainActivity.class);
                // NEW_TASK with CLEAR_TASK empties the current task before MainActivity starts, so
                // MainActivity becomes its root, started with showCalorieTracker set to true.
                mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                mainIntent.putExtra("showCalorieTracker", true);
                activity.startActivity(mainIntent);
            }

        } else {
            // Even on failure, setResult passively
            activity.setResult(Activity.RESULT_CANCELED);
        }

        activity.finish();
    }

}
