/*
 * Robolectric tests for NewOnboardingActivity. Each test starts the local API server and then
 * works on the package-named preferences: it seeds them, launches the activity through launch,
 * which commits the routing flags and idles the main looper, and checks what the activity stored,
 * loaded or started. The tests cover where a launch leads, the onboarding page's URL and the
 * prices it gets through its JavaScript bridge, stored catalogue prices, back handling, the offer
 * notification on pause, once-a-day fetches, the seven-day consumable premium and purchase flags.
 * Tests that need the page call online before launching; the routing test launches without it.
 */
package com.ixnonor.crafts.newOnboarding;

import static com.ixnonor.crafts.TestLoopers.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.ixnonor.crafts.activity.SplashScreen;
import com.ixnonor.crafts.fragment.lanugage.LanguageActivity;
import com.ixnonor.crafts.onboarding_activity.GetPremiumHelper;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import requestparams.AppRequestParams;
import rstream.diy.papercrafts.R;

/** Where onboarding leads, the page and its prices, back, the offer notification, the daily fetches. */
@RunWith(RobolectricTestRunner.class)
public class NewOnboardingActivityTest {
    private Context context;
    /**
     * These are the preferences the activity reads and writes; tests seed them before a launch and
     * check them afterwards.
     */
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        // Started before any HTTPS client is made: a client made earlier does not trust its certificate.
        server.LocalApiServer.start();
        context = ApplicationProvider.getApplicationContext();
        prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    }

    /** Robolectric's default network lacks the internet capability, so it reads as offline. */
    private void online() {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
    }

    private ActivityController<NewOnboardingActivity> launch(boolean appOpened, Intent intent) {
        // notLangLoaded set to false skips the language picker that a first launch opens, and
        // appOpened then picks the screen: false shows the onboarding page, true forwards to
        // SplashScreen, as the first two tests show. commit writes synchronously, so the activity
        // sees these values when it is created.
        prefs.edit().putBoolean("notLangLoaded", false).putBoolean("appOpened", appOpened).commit();
        ActivityController<NewOnboardingActivity> controller =
                Robolectric.buildActivity(NewOnboardingActivity.class, intent).setup();
        // Idling here lets the posted page load and routing run, so callers can inspect the result
        // at once.
        idle();
        return controller;
    }

    private NewOnboardingActivity onboardingPage() {
        online();
        return launch(false, null).get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ShadowWebView page(NewOnboardingActivity activity) {
        return shadowOf(activity.getWebView());
    }

    /** The page's answer to the probe: setSubscriptionDetails exists. Returns what the page then receives. */
    private static JSONObject pricesSentToPage(NewOnboardingActivity activity) throws Exception {
        // The bridge object is reached through reflection, so the test can call onResult without
        // naming the object's class; passing true answers the probe as if the page defines
        // setSubscriptionDetails.
        Object android = page(activity).getJavascriptInterface("android");
        Method onResult = android.getClass().getMethod("onResult", boolean.class);
        onResult.setAccessible(true);
        onResult.invoke(android, true);
        idle();
        // The JSON is cut from just after the first "('" to the last "')":
        // javascript:setSubscriptionDetails('{...}') gives {...}. The prefix check uses the script
        // itself as its failure message.
        String js = page(activity).getLastEvaluatedJavascript();
        assertTrue(js, js.startsWith("javascript:setSubscriptionDetails('"));
        return new JSONObject(js.substring(js.indexOf("('") + 2, js.lastIndexOf("')")));
    }

    private static String dialogTitle() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The title is read from the appcompat alert layout's title view, so this helper only
        // works for appcompat dialogs.
        return ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString();
    }

    private List<Notification> posted() {
        // This returns every notification still posted, so counts include those from earlier
        // launches in the same test unless they are cancelled.
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void firstLaunchGoesToLanguagePickerThenSplash() {
        // With no seeded preferences the activity treats this as a first launch, sends the user to
        // the language picker and finishes itself.
        NewOnboardingActivity first = Robolectric.buildActivity(NewOnboardingActivity.class).setup().get();
        Intent language = shadowOf(first).getNextStartedActivity();
        assertEquals(LanguageActivity.class.getName(), language.getComponent().getClassName());
        assertTrue(language.getBooleanExtra("fromOnBoarding", false));
        assertFalse(prefs.getBoolean("notLangLoaded", true));
        assertTrue(first.isFinishing());

        // A returning user is forwarded to SplashScreen, and the deep link from the intent is
        // passed along unchanged.
        NewOnboardingActivity returning = launch(true, new Intent(context, NewOnboardingActivity.class)
                .putExtra("link", "https://content.example/app/grid.php")).get();
        Intent splash = shadowOf(returning).getNextStartedActivity();
        assertEquals(SplashScreen.class.getName(), splash.getComponent().getClassName());
        assertEquals("https://content.example/app/grid.php", splash.getStringExtra("link"));
    }

    @Test
    public void onboardingPageGetsTheTrialPricesAndPricesAreStored() throws Exception {
        NewOnboardingActivity activity = onboardingPage();
        // The expected URL is built with the same AppRequestParams query the activity is expected
        // to append.
        assertEquals("https://onboarding.example/onboarding" + new AppRequestParams(context, null, null).queryParams(context),
                page(activity).getLastLoadedUrl());
        // The probe for setSubscriptionDetails waits for the page to load instead of running in the blank one.
        assertNull(page(activity).getLastEvaluatedJavascript());
        // idleFor advances the looper's clock by five seconds and runs the delayed posts that fall
        // in that time, which include the probe.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(page(activity).getLastEvaluatedJavascript().contains("typeof setSubscriptionDetails"));
        JSONObject details = pricesSentToPage(activity);
        // These figures agree with a yearly plan at $29.99, stored in the next test, against 12 ×
        // $4.99 = $59.88 for monthly, a saving of about 49.9%; the no-trial 6-month plan's 33
        // agrees in the same way with $19.99 against 6 × $4.99 = $29.94, about 33.2%.
        assertEquals("50", details.getString("yearlySavingsPercentage"));
        assertEquals("$", details.getString("currency"));
        assertEquals("3", details.getString("trialDuration"));
        assertEquals("year", details.getString("mainDurationName"));
        assertEquals("4.99", details.getString("monthlyPrice"));
        assertEquals("6month_premium_annually_ios4_3trial", details.getString("yearlySku"));

        // Prices are stored as formatted text and billing periods as ISO 8601 durations: P1M is
        // one month and P6M six months.
        Map<String, String> stored = Map.of("lifetime", "$49.99", "monthly", "$4.99", "monthly_period", "P1M",
                "6month", "$19.99", "6month_period", "P6M", "removeAdsPrice", "$2.99", "assistantPrice", "$3.99",
                "articlesPrice", "$1.99", "fullAppConsumablePrice", "$0.99");
        for (Map.Entry<String, String> price : stored.entrySet()) {
            assertEquals(price.getKey(), price.getValue(), prefs.getString(price.getKey(), null));
        }
    }

    @Test
    public void planWithoutTrialIsSplitAsSixMonthsWithNoTrial() throws Exception {
        // Today's premium ids are already stored: the page's plan is the catalogue's 6-month plan without a trial.
        String seed = new SimpleDateFormat("dd-MMM-yyyy", Locale.getDefault()).format(new Date());
        prefs.edit().putString("PremiumIdSeed", seed).putString("annualTrialId", "6month_premium_ios4")
                .putString("6month_trial", "P7D").commit();
        JSONObject details = pricesSentToPage(onboardingPage());
        assertEquals("6mo", details.getString("mainDurationName"));
        assertEquals("6", details.getString("mainDurationMonthCount"));
        assertEquals("0", details.getString("trialDuration"));
        assertEquals("33", details.getString("yearlySavingsPercentage"));
        // The pre-seeded P7D is overwritten with an empty trial, because the chosen plan has none.
        assertEquals("", prefs.getString("6month_trial", null));

        // Pointing six_month_premiumId at the annual trial product and relaunching as a returning
        // user stores that product's price, period and trial under the 6month keys: $29.99, P1Y
        // and P3D.
        prefs.edit().putString("six_month_premiumId", "6month_premium_annually_ios4_3trial").commit();
        launch(true, null);
        assertEquals("$29.99", prefs.getString("6month", null));
        assertEquals("P1Y", prefs.getString("6month_period", null));
        assertEquals("P3D", prefs.getString("6month_trial", null));
    }

    @Test
    public void currencySymbolFor() {
        // The activity is only constructed, never created, so currencySymbolFor needs no lifecycle
        // state.
        NewOnboardingActivity activity = Robolectric.buildActivity(NewOnboardingActivity.class).get();
        assertEquals("$", activity.currencySymbolFor("USD"));
        // Lower-case codes are matched too, and a code with no known symbol comes back unchanged.
        assertEquals("₹", activity.currencySymbolFor("inr"));
        assertEquals("XYZ", activity.currencySymbolFor("XYZ"));
    }

    @Test
    public void backGoesThroughHistoryThenAsksToExitOrOffersLuck() {
        NewOnboardingActivity activity = onboardingPage();
        // setCanGoBack fakes page history on the shadow; while there is history, back steps back
        // in the page instead of leaving the screen.
        page(activity).setCanGoBack(true);
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, page(activity).getGoBackInvocations());

        page(activity).setCanGoBack(false);
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(activity.getString(R.string.exit), dialogTitle());

        // The OfferPageOpen extra loads the premium page instead of onboarding, and back there
        // opens the lucky_alert_head dialog instead of the exit dialog.
        NewOnboardingActivity offer = launch(false, new Intent(context, NewOnboardingActivity.class)
                .putExtra("OfferPageOpen", true)).get();
        assertTrue(page(offer).getLastLoadedUrl().startsWith("https://onboarding.example/premium?"));
        offer.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(offer.getString(R.string.lucky_alert_head), dialogTitle());
    }

    @Test
    public void leavingTheOnboardingPagePostsTheOfferToFreeUsersOnly() {
        // The permission is granted first, so the zero count for a purchased user shows the effect
        // of the purchased flag and not of a missing permission.
        shadowOf((android.app.Application) context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        online();
        prefs.edit().putBoolean("purchased", true).commit();
        // Pausing the activity is the moment the offer notification is posted.
        launch(false, null).pause();
        assertEquals(0, posted().size());

        prefs.edit().putBoolean("purchased", false).commit();
        launch(false, null).pause();
        // The purchased launch posted nothing, so this single notification comes from the free
        // user's launch.
        assertEquals(1, posted().size());
        Notification offer = posted().get(0);
        assertEquals("2673", offer.getChannelId());
        // Tapping the notification reopens the app with showOfferPage set to true.
        assertTrue(shadowOf(offer.contentIntent).getSavedIntent().getBooleanExtra("showOfferPage", false));
    }

    @Test
    public void dailyFetchesAreStoredAndRunOnceADay() {
        online();
        // Cached from an earlier day: these two are then fetched on the daily rule, not on every launch.
        prefs.edit().putString("OtherCategories", "cached").putString("festivalDatas", "cached").commit();
        // The fetches answer asynchronously, so the test waits with idleUntil until every key has
        // been written, instead of idling once.
        launch(true, null);
        idleUntil(() -> prefs.contains("monthlyTrialId") && prefs.contains("randomCategory")
                && prefs.contains("AnimeImageGenerateCount") && prefs.contains("ketoHomeStories")
                && !"cached".equals(prefs.getString("OtherCategories", "cached"))
                && !"cached".equals(prefs.getString("festivalDatas", "cached")), 10000);
        assertEquals("monthly_premium_ios4_3trial", prefs.getString("monthlyTrialId", null));
        assertEquals("new_adsremove_iap_ios4", prefs.getString("remove_ads_premiumId", null));
        assertEquals(5, prefs.getInt("AnimeImageGenerateCount", -1));
        // The random category is one of three catalogue values, so only membership can be checked.
        assertTrue(Arrays.asList("Origami", "Paper Boats", "Paper Animals").contains(prefs.getString("randomCategory", "")));
        assertTrue(prefs.getString("OtherCategories", "").contains("Paper Flowers"));
        assertTrue(prefs.getString("festivalDatas", "").contains("Lantern Festival"));
        assertTrue(prefs.getString("ketoHomeStories", "").contains("paper crane"));

        // Every value is overwritten with a marker and ketoHomeStories is emptied; after a
        // same-day relaunch all markers survive, so none of these is fetched twice in one day, not
        // even the empty ketoHomeStories.
        prefs.edit().putString("monthlyTrialId", "kept").putInt("AnimeImageGenerateCount", 9)
                .putString("randomCategory", "kept").putString("OtherCategories", "kept")
                .putString("festivalDatas", "kept").putString("ketoHomeStories", "").commit();
        launch(true, null);
        // The condition never holds, so this idles for the whole limit, giving any stray fetch
        // time to land before the checks.
        idleUntil(() -> false, 1500);
        assertEquals("kept", prefs.getString("monthlyTrialId", null));
        assertEquals(9, prefs.getInt("AnimeImageGenerateCount", -1));
        assertEquals("kept", prefs.getString("randomCategory", null));
        assertEquals("kept", prefs.getString("OtherCategories", null));
        assertEquals("kept", prefs.getString("festivalDatas", null));
        assertEquals("", prefs.getString("ketoHomeStories", null));
    }

    @Test
    public void consumablePremiumLastsSevenDays() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        // One day is 86,400,000 milliseconds.
        long day = 24L * 60 * 60 * 1000;
        prefs.edit().putBoolean("ConsumablePremiumFullApp", true)
                .putString("fullAppConsumablePurchaseDate", format.format(new Date(System.currentTimeMillis() - 8 * day))).commit();
        launch(true, null);
        assertFalse(prefs.getBoolean("ConsumablePremiumFullApp", true));
        assertFalse(prefs.getBoolean("premiumapp", true));

        prefs.edit().putBoolean("ConsumablePremiumFullApp", true)
                .putString("fullAppConsumablePurchaseDate", format.format(new Date(System.currentTimeMillis() - day))).commit();
        launch(true, null);
        assertTrue(prefs.getBoolean("ConsumablePremiumFullApp", false));
    }

    @Test
    public void onlyACompletedPurchaseSetsItsFlag() throws Exception {
        NewOnboardingActivity activity = onboardingPage();
        WebView webView = activity.getWebView();
        Uri purchase = Uri.parse("app://purchase?sku=6month_premium_annually_ios4_3trial");
        assertTrue(page(activity).getWebViewClient().shouldOverrideUrlLoading(webView, request(purchase)));
        idle();
        for (String flag : new String[]{"purchased", "monthlySubscribed", "sixMonthSubscribed", "ConsumablePremiumFullApp", "premiumapp"}) {
            assertFalse(flag, prefs.getBoolean(flag, false));
        }

        // Billing's own reports, handed to the activity's helper.
        GetPremiumHelper helper = ReflectionHelpers.getField(activity, "getPremium");
        List<Purchase> annualTrial = List.of(new Purchase(
                "{\"productIds\":[\"6month_premium_annually_ios4_3trial\"],\"purchaseState\":1}", ""));
        // A USER_CANCELED result sets nothing, even when purchases come with it.
        helper.onPurchasesUpdated(BillingResult.newBuilder()
                .setResponseCode(BillingClient.BillingResponseCode.USER_CANCELED).build(), annualTrial);
        assertFalse(prefs.getBoolean("sixMonthSubscribed", false));
        helper.onPurchasesUpdated(BillingResult.newBuilder()
                .setResponseCode(BillingClient.BillingResponseCode.OK).build(), annualTrial);
        assertTrue(prefs.getBoolean("sixMonthSubscribed", false));
        // An OK result sets only the flag for this product; the general purchased flag stays
        // false.
        assertFalse(prefs.getBoolean("purchased", false));
    }

    /**
     * This is a minimal main-frame GET request carrying the given URL, enough for
     * shouldOverrideUrlLoading.
     */
    private static WebResourceRequest request(Uri url) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return url; }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }
}
