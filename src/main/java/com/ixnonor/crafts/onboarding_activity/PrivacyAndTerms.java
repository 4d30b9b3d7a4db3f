/*
 * Fills one title and body pair from string resources, depending on which extra the launch intent
 * carries.
 */
package com.ixnonor.crafts.onboarding_activity;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import rstream.diy.papercrafts.R;

/** Shows the privacy policy for the "privacy" extra, the terms of use for "termsofuse". */
public class PrivacyAndTerms extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_and_terms);

        TextView title = findViewById(R.id.policyTitle);
        TextView body = findViewById(R.id.policyText);
        // Only the extra's presence is checked, not its value; privacy wins if both are set, and
        // with neither the layout's own texts stay.
        if (getIntent().hasExtra("privacy")) {
            title.setText(R.string.screens_privacy_title);
            body.setText(R.string.screens_privacy_text);
        } else if (getIntent().hasExtra("termsofuse")) {
            title.setText(R.string.screens_terms_title);
            body.setText(R.string.screens_terms_text);
        }
    }
}
