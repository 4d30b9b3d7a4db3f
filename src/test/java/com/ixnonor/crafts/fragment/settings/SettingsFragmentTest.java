/*
 * Starts MainActivity, which hosts SettingsFragment in main_container, clicks the settings cards,
 * and reads back the shared preferences, TextViews, started intents and alert dialogs the clicks
 * change. setUp installs the WorkManager test instance before any launch, because the activity
 * enqueues unique work while starting. launch idles the main looper so work posted during creation
 * is done before any assertion. The theme card behaves differently for free and paid users, which
 * the monthlySubscribed preference decides.
 */
package com.ixnonor.crafts.fragment.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.test.core.app.ApplicationProvider;
import androidx.work.WorkManager;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.ixnonor.crafts.activity.MainActivity;
import com.ixnonor.crafts.animegenerator.favorite.AnimeFavoriteActivity;
import com.ixnonor.crafts.newOnboarding.NewOnboardingActivity;
import com.ixnonor.crafts.onboarding_activity.PrivacyAndTerms;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import rstream.diy.papercrafts.R;

/** The settings cards, in the main screen that hosts them and schedules the workers. */
@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        Context context = ApplicationProvider.getApplicationContext();
        prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        // Must run before MainActivity is created, since the activity schedules its workers during
        // start-up.
        WorkManagerTestInitHelper.initializeTestWorkManager(context);
    }

    private MainActivity launch() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // Runs anything the activity or its fragment posted during creation, so the card labels
        // are final.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void mainScreenHostsSettingsAndSchedulesTheWorkers() throws Exception {
        // Preferences present before launch, written with commit so they are stored when the
        // activity starts.
        prefs.edit().putString("randomCategory", "Origami")
                .putString("main", "[{\"category\":\"Origami\",\"short_description\":\"Fold\",\"imgurl\":\"x.png\"}]").commit();
        MainActivity activity = launch();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.main_container) instanceof SettingsFragment);
        // appOpened is set as a side effect of starting the main screen.
        assertTrue(prefs.getBoolean("appOpened", false));
        WorkManager workManager = WorkManager.getInstance(activity);
        // Each unique work name must have exactly one entry, so the scheduling was neither skipped
        // nor repeated.
        for (String name : new String[]{"onboardingNotifications", "streakNotify", "categoryNotification"}) {
            assertEquals(name, 1, workManager.getWorkInfosForUniqueWork(name).get().size());
        }
        // The version label shows that the view setup ran through.
        assertEquals("Version 1.0", text(activity, R.id.version));
    }

    @Test
    public void notificationCardFlipsPrefAndLabel() {
        MainActivity activity = launch();
        // With no notification preference stored, the label starts out as notify_on.
        assertEquals(activity.getString(R.string.notify_on), text(activity, R.id.autoMayarrow));

        activity.findViewById(R.id.autoMay).performClick();
        // The getter default is true, so the check passes only if the click actually wrote false.
        assertFalse(prefs.getBoolean("notification", true));
        assertEquals(activity.getString(R.string.notify_off), text(activity, R.id.autoMayarrow));

        activity.findViewById(R.id.autoMay).performClick();
        // Here the default is false, so the second click must have written true back.
        assertTrue(prefs.getBoolean("notification", false));
        assertEquals(activity.getString(R.string.notify_on), text(activity, R.id.autoMayarrow));
    }

    @Test
    public void themeCardOffersPremiumToFreeUsers() {
        MainActivity activity = launch();
        // No subscription preference is set, so the click only opens a dialog and themeOfApp stays
        // unset, read back as the -1 default.
        activity.findViewById(R.id.darkTheme).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(-1, prefs.getInt("themeOfApp", -1));

        // The positive button opens NewOnboardingActivity with a fromCardView extra whose value
        // equals its own key.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(NewOnboardingActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("fromCardView", started.getStringExtra("fromCardView"));
    }

    @Test
    public void themeCardCyclesForPaidUsers() {
        // monthlySubscribed set to true makes the theme card cycle instead of showing the dialog.
        prefs.edit().putBoolean("monthlySubscribed", true).commit();
        MainActivity activity = launch();
        // Starts at Auto; each click moves Auto to Dark to Light and back to Auto, storing 2, 1
        // and -1, AppCompat's night-yes, night-no and follow-system modes.
        assertEquals("Auto", text(activity, R.id.darkThemearrow));
        String[] labels = {"Dark", "Light", "Auto"};
        int[] modes = {2, 1, -1};
        for (int i = 0; i < 3; i++) {
            activity.findViewById(R.id.darkTheme).performClick();
            assertEquals(labels[i], text(activity, R.id.darkThemearrow));
            // The getter default is 0, which is none of the expected modes, so a click that wrote
            // nothing fails.
            assertEquals(modes[i], prefs.getInt("themeOfApp", 0));
            assertEquals(modes[i], AppCompatDelegate.getDefaultNightMode());
        }
    }

    @Test
    public void cardsOpenTheirScreens() {
        MainActivity activity = launch();
        // The privacy card opens PrivacyAndTerms with a privacy extra whose value equals its own
        // key.
        activity.findViewById(R.id.privacyPolicy).performClick();
        Intent privacy = shadowOf(activity).getNextStartedActivity();
        assertEquals(PrivacyAndTerms.class.getName(), privacy.getComponent().getClassName());
        assertEquals("privacy", privacy.getStringExtra("privacy"));

        activity.findViewById(R.id.favs).performClick();
        assertEquals(AnimeFavoriteActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // The preferences card reuses NewOnboardingActivity and picks its page through the
        // openPage extra, here changePref.
        activity.findViewById(R.id.changePrefs).performClick();
        Intent prefsPage = shadowOf(activity).getNextStartedActivity();
        assertEquals(NewOnboardingActivity.class.getName(), prefsPage.getComponent().getClassName());
        assertEquals("changePref", prefsPage.getStringExtra("openPage"));
    }
}
