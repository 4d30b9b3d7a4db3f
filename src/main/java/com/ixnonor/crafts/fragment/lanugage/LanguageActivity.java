/*
 * Lists language names and saves the code at the tapped position as languageset in the app's
 * shared preferences, then closes. When opened from onboarding, it first starts
 * NewOnboardingActivity so onboarding goes on.
 */
package com.ixnonor.crafts.fragment.lanugage;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.ixnonor.crafts.newOnboarding.NewOnboardingActivity;

import rstream.diy.papercrafts.R;

/** Lets the user pick the app language; the choice is saved as "languageset". */
public class LanguageActivity extends AppCompatActivity {

    /**
     * Parallel to NAMES: the list shows NAMES and the tapped position indexes CODES, so both
     * arrays need the same order and length.
     */
    private static final String[] CODES = {"en", "es", "fr", "de", "hi"};
    private static final String[] NAMES = {"English", "Espa\u00f1ol", "Fran\u00e7ais", "Deutsch", "\u0939\u093f\u0928\u094d\u0926\u0940"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_language);

        ListView list = findViewById(R.id.languageList);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, NAMES));
        list.setOnItemClickListener((parent, view, position, id) -> {
            getSharedPreferences(getPackageName(), MODE_PRIVATE).edit()
                    .putString("languageset", CODES[position]).apply();
            // finish runs in either case, so outside onboarding the user returns to the previous
            // screen.
            if (getIntent().getBooleanExtra("fromOnBoarding", false)) {
                startActivity(new Intent(this, NewOnboardingActivity.class));
            }
            finish();
        });
    }
}
