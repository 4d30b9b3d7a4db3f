/*
 * Shows the activity_streak layout and fills fragment_container_streak with a new StreakFragment.
 */
package com.ixnonor.crafts.fragment.streak;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import rstream.diy.papercrafts.R;

import streak.StreakFragment;

public final class StreakActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_streak);
        // Put the Streak fragment into its container
        StreakFragment streakFragment = new StreakFragment();
        FragmentManager fragmentManager = this.getSupportFragmentManager();
        // This runs on every onCreate, including recreation, so a restored StreakFragment is
        // swapped for a fresh one without its saved state.
        fragmentManager.beginTransaction().replace(R.id.fragment_container_streak, streakFragment).commit();
    }
}
