/*
 * Shows the keto explore screen from the activity_keto_explore layout, with no further logic.
 */
package com.ixnonor.crafts.keto;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import rstream.diy.papercrafts.R;

public class KetoExplore extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_keto_explore);
    }
}
