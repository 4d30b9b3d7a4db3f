/*
 * Robolectric tests for StreakRewardActivity's two start paths; each test first sets the shadow
 * network's capabilities with online and then builds, starts and idles the activity through
 * launch. Online, the WebView loads the bundled share card with AppRequestParams' query string,
 * registers appInterface and a RewardWebViewClient, and once the page finishes the client calls
 * showCard with the intent's writerPageCount. Offline, a no-connection dialog stands in for the
 * page: retry checks the network again and cancel finishes the activity.
 */
package com.ixnonor.crafts.fragment.streak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.test.core.app.ApplicationProvider;

import ce.AppJavascriptInterface;
import ce.RewardWebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowWebView;

import requestparams.AppRequestParams;
import rstream.diy.papercrafts.R;

/** The streak share card loads with its query, interface and client; offline gives retry/cancel. */
@RunWith(RobolectricTestRunner.class)
public class StreakRewardActivityTest {

    /** Robolectric's default network lacks the internet capability, so it reads as offline. */
    private static void online(boolean internet) {
        ConnectivityManager connectivity = (ConnectivityManager) ApplicationProvider.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        if (internet) {
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        }
        // This replaces the active network's capabilities, so a later call overrides an earlier
        // one; the offline test relies on that to go online between a launch and its retry click.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
    }

    private static StreakRewardActivity launch() {
        // The count of 7 is the value the finished page is expected to receive as showCard(7).
        Intent intent = new Intent(ApplicationProvider.getApplicationContext(), StreakRewardActivity.class)
                .putExtra("writerPageCount", 7);
        StreakRewardActivity activity = Robolectric.buildActivity(StreakRewardActivity.class, intent).setup().get();
        // Idling the main looper runs the work the activity posted, such as the page load or the
        // offline dialog, before the test looks at it.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static ShadowWebView page(StreakRewardActivity activity) {
        // The WebView is looked up by id on every call, so one helper serves any launched
        // activity.
        return shadowOf((WebView) activity.findViewById(R.id.rewardWebView));
    }

    @Test
    public void onlineLoadsTheShareCard() {
        online(true);
        StreakRewardActivity activity = launch();
        ShadowWebView page = page(activity);
        // The expected URL is built from the same AppRequestParams query the activity is expected
        // to use, so the test follows that query rather than fixing its parameters.
        assertEquals("file:///android_asset/shareCard/shareCard.html?"
                + new AppRequestParams(activity, null, null).getQueryString(activity), page.getLastLoadedUrl());
        assertTrue(page.getJavascriptInterface("appInterface") instanceof AppJavascriptInterface);
        assertTrue(page.getWebViewClient() instanceof RewardWebViewClient);
        // The page's scripts get no access to other local files or origins.
        WebSettings settings = ((WebView) activity.findViewById(R.id.rewardWebView)).getSettings();
        assertFalse(settings.getAllowFileAccessFromFileURLs());
        assertFalse(settings.getAllowUniversalAccessFromFileURLs());

        // The page has loaded: its client hands it the count.
        page.getWebViewClient().onPageFinished(activity.findViewById(R.id.rewardWebView), page.getLastLoadedUrl());
        assertEquals("showCard(7)", page.getLastEvaluatedJavascript());
    }

    @Test
    public void offlineAsksToRetryUntilCancelledOrOnline() {
        online(false);
        StreakRewardActivity activity = launch();
        AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(first.isShowing());
        assertEquals(activity.getString(R.string.no_connection), shadowOf(first).getTitle().toString());
        // While offline nothing is loaded; the dialog is shown instead of the page.
        assertNull(page(activity).getLastLoadedUrl());

        // Retrying while still offline checks again and shows a new dialog rather than the first
        // one, which assertNotSame confirms.
        first.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog second = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(first, second);
        assertTrue(second.isShowing());
        assertNull(page(activity).getLastLoadedUrl());

        // The negative button cancels, and cancelling finishes the activity.
        second.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());

        // Retry once the connection is back loads the card.
        StreakRewardActivity again = launch();
        // Going online only after this launch and before the retry click shows that the connection
        // is checked again when retry is pressed, not only at launch.
        online(true);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(page(again).getLastLoadedUrl().startsWith("file:///android_asset/shareCard/shareCard.html?"));
        assertFalse(again.isFinishing());
    }
}
