/*
 * Robolectric tests that drive AnimeGeneratorActivity through the JavaScriptBridge it registers on
 * its WebView as "AndroidBridge", calling bridge methods as the page would. They then check
 * SharedPreferences, files, dialogs, started intents and the last URL or script the shadow WebView
 * received. A local API server is started before each test so network calls from the activity get
 * answers. Idling the main looper lets work posted back to the main thread finish before
 * assertions.
 */
package com.ixnonor.crafts.animegenerator;

import static com.ixnonor.crafts.TestLoopers.idleUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.util.Base64;
import android.webkit.WebView;

import androidx.test.core.app.ApplicationProvider;

import com.ixnonor.crafts.newOnboarding.NewOnboardingActivity;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import ld.JavaScriptBridge;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWebView;

import rstream.diy.papercrafts.R;

/** The generator page and its bridge calls (favourites, limit, voice, back, ads, login, daily reset). */
@RunWith(RobolectricTestRunner.class)
public class AnimeGeneratorActivityTest {
    /**
     * Base64 PNG payload sent as a data URL; the favourite test checks the stored file against
     * Base64.decode of this same string.
     */
    private static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==";
    private SharedPreferences prefs;
    /**
     * Set by each launch, so page() and bridge() always look at the most recent activity.
     */
    private AnimeGeneratorActivity activity;

    @Before
    public void setUp() {
        // Started before any HTTPS client is made: a client made earlier does not trust its certificate.
        server.LocalApiServer.start();
        // The same preference file the activity reads and writes, so tests can seed counters and
        // flags before or after launching.
        Context context = ApplicationProvider.getApplicationContext();
        prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    }

    private AnimeGeneratorActivity launch(Intent intent) {
        // setup() runs create through resume; the idle that follows runs anything posted to the
        // main looper meanwhile.
        activity = Robolectric.buildActivity(AnimeGeneratorActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    private AnimeGeneratorActivity launch() {
        return launch(new Intent(ApplicationProvider.getApplicationContext(), AnimeGeneratorActivity.class));
    }

    /**
     * Runs only tasks already queued; work still running on other threads needs
     * TestLoopers.idleUntil instead.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ShadowWebView page() {
        return shadowOf((WebView) activity.findViewById(R.id.webView));
    }

    private JavaScriptBridge bridge() {
        return (JavaScriptBridge) page().getJavascriptInterface("AndroidBridge");
    }

    /**
     * Formats today as yyyyMMdd in the default locale, so the reset test can compare the stored
     * date as a plain string.
     */
    private static String today() {
        return new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(new Date());
    }

    @Test
    public void favouriteIsStoredAsAFileAndRemovedWithIt() throws Exception {
        launch();
        // The data URL is written to a file, and the file's path, not the image, goes into the
        // JSON array under animeImageFavorites.
        bridge().favAction("fav", "data:image/png;base64," + PNG);
        idle();
        JSONArray stored = new JSONArray(prefs.getString("animeImageFavorites", "[]"));
        assertEquals(1, stored.length());
        File file = new File(stored.getString(0));
        // Compares canonical paths so that two spellings of the same directory still compare
        // equal.
        assertEquals(activity.getFilesDir().getCanonicalPath(), file.getParentFile().getCanonicalPath());
        assertArrayEquals(Base64.decode(PNG, Base64.DEFAULT), Files.readAllBytes(file.toPath()));

        // Removal takes the stored path and must drop both the array entry and the file itself.
        bridge().favAction("remove-fav", file.getPath());
        idle();
        assertEquals(0, new JSONArray(prefs.getString("animeImageFavorites", "[]")).length());
        assertFalse(file.exists());
    }

    @Test
    public void freeUserAtTheLimitIsOfferedPremium() {
        launch();
        // Remembered so the test can show that hitting the limit leaves the page as it was instead
        // of reloading it.
        String promptPage = page().getLastLoadedUrl();
        prefs.edit().putInt("DailyImageGenerateCount", 4).commit();
        // The page reports the fifth image of the day, then asks to generate again.
        bridge().imageGenerated();
        // imageGenerated adds one to the day's count: 4 becomes 5.
        assertEquals(5, prefs.getInt("DailyImageGenerateCount", 0));
        bridge().checkGenerateLimit("anime");
        idle();
        // At 5 a free user gets no reload; the limit dialog appears instead.
        assertEquals(promptPage, page().getLastLoadedUrl());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.buttonAction).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(NewOnboardingActivity.class.getName(), started.getComponent().getClassName());
        // The dialog's button opens onboarding with the fromCardView extra, whose value equals its
        // key.
        assertEquals("fromCardView", started.getStringExtra("fromCardView"));

        // Back at 4, under the free limit of 5, the check reloads the page through JavaScript.
        prefs.edit().putInt("DailyImageGenerateCount", 4).commit();
        bridge().checkGenerateLimit("anime");
        idle();
        assertEquals("javascript:reloadPage()", page().getLastLoadedUrl());
    }

    @Test
    public void paidUserIsCappedAtFifty() {
        // Set before launch so the activity sees a subscriber from the start.
        prefs.edit().putBoolean("monthlySubscribed", true).commit();
        launch();
        String promptPage = page().getLastLoadedUrl();
        prefs.edit().putInt("DailyImageGenerateCount", 50).commit();
        bridge().checkGenerateLimit("anime");
        idle();
        assertEquals(promptPage, page().getLastLoadedUrl());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // For a subscriber the dialog's button only closes it; no onboarding or purchase screen is
        // started.
        dialog.findViewById(R.id.buttonAction).performClick();
        assertFalse(dialog.isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // 49 is below the paid cap of 50, so generation goes on and the page reloads.
        prefs.edit().putInt("DailyImageGenerateCount", 49).commit();
        bridge().checkGenerateLimit("anime");
        idle();
        assertEquals("javascript:reloadPage()", page().getLastLoadedUrl());
    }

    @Test
    public void voiceInputIsFedBackAndBackGoesToThePage() {
        launch();
        bridge().startVoiceInput();
        idle();
        // The recognizer is started for a result; receiveResult below delivers its answer as if
        // the user had spoken.
        Intent speech = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, speech.getAction());
        Intent result = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
                new ArrayList<>(Arrays.asList("a \"paper\" fox", "other")));
        shadowOf(activity).receiveResult(speech, Activity.RESULT_OK, result);
        // Only the first alternative is sent, and its quotes are escaped so the JavaScript string
        // literal stays intact.
        assertEquals("javascript:feedText(\"a \\\"paper\\\" fox\")", page().getLastLoadedUrl());

        // Back is handed to the page's goBack() instead of closing the activity.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals("javascript:goBack()", page().getLastLoadedUrl());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void fromFavoritesLoadsTheFavouritePageWithItsPath() {
        String path = new File(ApplicationProvider.getApplicationContext().getFilesDir(), "anime_fav_image_1.png").getPath();
        launch(new Intent(ApplicationProvider.getApplicationContext(), AnimeGeneratorActivity.class)
                .putExtra("fromFavorites", true).putExtra("favFilePath", path));
        // Opening from favourites loads the favourite page from the app's assets with a query
        // appended, and keeps the path for the page to read back through the bridge.
        assertTrue(page().getLastLoadedUrl().startsWith("file:///android_asset/ai-anime-art-web/anime-aiart-favpage.html?"));
        assertEquals(path, bridge().getFavFilePath());
    }

    @Test
    public void aNewDayResetsTheCounter() {
        // A stored date other than today's makes the launch zero the count and store today's date;
        // a second launch on the same day must keep the count.
        prefs.edit().putString("AnimeImageDate", "20000101").putInt("DailyImageGenerateCount", 7).commit();
        launch();
        assertEquals(0, prefs.getInt("DailyImageGenerateCount", -1));
        assertEquals(today(), prefs.getString("AnimeImageDate", ""));

        prefs.edit().putInt("DailyImageGenerateCount", 7).commit();
        launch();
        assertEquals(7, prefs.getInt("DailyImageGenerateCount", -1));
    }

    @Test
    public void loginStoresTheServersToken() {
        launch();
        // Login finishes off the main thread, so the looper is pumped until the token appears or
        // ten seconds pass.
        idleUntil(() -> prefs.contains("AnimeGeneratorToken"), 10000);
        // The token is stored Base64-encoded; decoded, the local server's value must begin with
        // "user:".
        String token = new String(Base64.decode(prefs.getString("AnimeGeneratorToken", ""), Base64.DEFAULT));
        assertTrue(token, token.startsWith("user:"));
    }

    @Test
    public void rewardedAdClosedTellsThePageAndANewOneLoads() {
        ConnectivityManager connectivity = (ConnectivityManager) ApplicationProvider.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Reports a connected Wi-Fi network before launch, because the ad path is expected to
        // check connectivity.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        prefs.edit().putBoolean("showAds", true).commit();
        launch();
        bridge().showRewardedAd();
        idle();
        // The first ad, once dismissed, ends with onRewardAdClosed() evaluated on the page.
        assertEquals("onRewardAdClosed()", page().getLastEvaluatedJavascript());

        // A second request is answered by the ad loaded after the first was dismissed.
        ((WebView) activity.findViewById(R.id.webView)).evaluateJavascript("marker()", null);
        bridge().showRewardedAd();
        // If no new ad had loaded, the last script would still be marker(), the one evaluated just
        // before.
        assertEquals("onRewardAdClosed()", page().getLastEvaluatedJavascript());
    }
}
