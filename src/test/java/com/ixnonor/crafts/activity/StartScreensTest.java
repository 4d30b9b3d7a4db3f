/*
 * Robolectric tests of two start screens. The splash must forward its "link" extra to MainActivity
 * and finish. The language list must save the tapped language, then either continue to onboarding
 * or just close, depending on the fromOnBoarding extra. Started activities are read back from the
 * shadow's queue of launched intents rather than actually run.
 */
package com.ixnonor.crafts.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import androidx.test.core.app.ApplicationProvider;

import com.ixnonor.crafts.fragment.lanugage.LanguageActivity;
import com.ixnonor.crafts.newOnboarding.NewOnboardingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import rstream.diy.papercrafts.R;

/** The screens onboarding hands over to: the language list on first launch, the splash for a returning user. */
@RunWith(RobolectricTestRunner.class)
public class StartScreensTest {
    /**
     * Application context, so SharedPreferences written by the activities are read from the same
     * store.
     */
    private final Context context = ApplicationProvider.getApplicationContext();

    @Test
    public void splashForwardsToMainWithTheLink() {
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class,
                new Intent(context, SplashScreen.class).putExtra("link", "crafts://origami")).setup().get();
        // getNextStartedActivity pops the intent queued by startActivity; null here would mean the
        // splash launched nothing.
        Intent main = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("crafts://origami", main.getStringExtra("link"));
        assertTrue(splash.isFinishing());
    }

    @Test
    public void languageChoiceIsSavedAndOnboardingGoesOn() {
        LanguageActivity fromOnboarding = Robolectric.buildActivity(LanguageActivity.class,
                new Intent(context, LanguageActivity.class).putExtra("fromOnBoarding", true)).setup().get();
        ListView list = fromOnboarding.findViewById(R.id.languageList);
        // Position 1 is expected to map to "es", so this check depends on the list's order of
        // languages.
        list.performItemClick(null, 1, 1);
        assertEquals("es", context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).getString("languageset", ""));
        assertEquals(NewOnboardingActivity.class.getName(), shadowOf(fromOnboarding).getNextStartedActivity().getComponent().getClassName());
        assertTrue(fromOnboarding.isFinishing());

        // Started without the extra, as when opened from elsewhere: it must finish without
        // launching anything.
        LanguageActivity fromSettings = Robolectric.setupActivity(LanguageActivity.class);
        ((ListView) fromSettings.findViewById(R.id.languageList)).performItemClick(null, 2, 2);
        assertNull(shadowOf(fromSettings).getNextStartedActivity());
        assertTrue(fromSettings.isFinishing());
    }
}
