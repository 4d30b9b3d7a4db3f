/*
 * Launches NewLoginActivity with dataAction and fromWhichPage extras, answers the Google sign-in
 * screen it starts for result, and checks the activity's result code, its status extra, the
 * Firebase current user and the screens it started. A signIn answered with an account that has an
 * ID token signs in to Firebase and ends OK, while a missing token or a status-only answer ends
 * cancelled. signOut ends OK and clears the user, and a null action finishes without starting
 * anything. setUp signs out first so every test begins with no current user.
 */
package com.ixnonor.crafts.fragment.newAI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;

import androidx.test.core.app.ApplicationProvider;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GoogleAuthProvider;
import com.ixnonor.crafts.activity.MainActivity;

import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** The dataAction extra: signIn / signOut / other, and where a sign-in for the food logger leads. */
@RunWith(RobolectricTestRunner.class)
public class NewLoginActivityTest {
    /**
     * A three-part dotted token whose middle part is the URL-safe, unpadded, unwrapped Base64 of a
     * JSON body with sub u1 and name Ada, the name later expected as the Firebase display name.
     */
    private static final String TOKEN = "eyJhbGciOiJub25lIn0."
            + Base64.encodeToString("{\"sub\":\"u1\",\"name\":\"Ada\"}".getBytes(StandardCharsets.UTF_8),
            Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP) + ".sig";

    @Before
    public void setUp() {
        FirebaseAuth.getInstance().signOut();
    }

    /**
     * setup runs the whole start-up lifecycle, so anything the activity starts there is already
     * queued when this returns.
     */
    private static NewLoginActivity launch(String action, String page) {
        Intent intent = new Intent(ApplicationProvider.getApplicationContext(), NewLoginActivity.class)
                .putExtra("dataAction", action).putExtra("fromWhichPage", page);
        return Robolectric.buildActivity(NewLoginActivity.class, intent).setup().get();
    }

    /** Answers the Google sign-in screen with an account, or with a status only. */
    private static void answer(NewLoginActivity activity, Intent result) {
        // Takes the pending sign-in request and requires request code 1000, so the answer reaches
        // the handler for that code.
        ShadowActivity.IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1000, signIn.requestCode);
        shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_OK, result);
        // Idles the main looper so callbacks posted while the answer was handled run before the
        // test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Puts an account under the googleSignInAccount extra; idToken may be null to exercise the
     * no-token path, and id u1 and name Ada match the token body.
     */
    private static Intent account(String idToken) {
        return new Intent().putExtra("googleSignInAccount", GoogleSignInAccount.zaa("u1", idToken, null, "Ada", null,
                null, null, 0L, "u1", Collections.emptySet()));
    }

    @Test
    public void signInWithAGoogleAccountEndsOk() {
        NewLoginActivity activity = launch("signIn", "fromSettings");
        answer(activity, account(TOKEN));

        // The display name Ada, taken from the token, shows that Firebase accepted the credential.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("signInSuccess", shadowOf(activity).getResultIntent().getStringExtra("status"));
        assertEquals("Ada", FirebaseAuth.getInstance().getCurrentUser().getDisplayName());
        // Drains every started intent; when sign-in comes from settings, none of them may be
        // MainActivity.
        for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
            assertNotEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        }
    }

    @Test
    public void foodLoggerSignInOpensTheCalorieTracker() {
        NewLoginActivity activity = launch("signIn", "foodLogger");
        answer(activity, account(TOKEN));

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // When sign-in comes from the food logger, the activity also starts MainActivity with
        // showCalorieTracker set to true.
        Intent main = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(main.getBooleanExtra("showCalorieTracker", false));
    }

    @Test
    public void noTokenOrACancelledSignInEndsWithoutSuccess() {
        NewLoginActivity activity = launch("signIn", "foodLogger");
        // An account without an ID token still finishes, but with RESULT_CANCELED.
        answer(activity, account(null));
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());

        activity = launch("signIn", "foodLogger");
        // A result with only a status and no account; it leads to the cancellation toast and
        // leaves no Firebase user.
        answer(activity, new Intent().putExtra("googleSignInStatus", new Status(12501)));
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertEquals("Sign-in cancelled", ShadowToast.getTextOfLatestToast());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
    }

    @Test
    public void signOutEndsOkAndNoActionFinishesAtOnce() {
        // Signs in first so that signOut has a user to clear, using the same token as the sign-in
        // tests.
        FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential(TOKEN, null));
        NewLoginActivity activity = launch("signOut", null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("signOutSuccess", shadowOf(activity).getResultIntent().getStringExtra("status"));
        assertNull(FirebaseAuth.getInstance().getCurrentUser());

        // With no dataAction the activity finishes during setup and starts nothing.
        activity = launch(null, null);
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
