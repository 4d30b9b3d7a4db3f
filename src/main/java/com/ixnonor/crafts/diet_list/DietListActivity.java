/*
 * Hosts the diet list screen. After inflating its layout, it places a new DietListFragment into
 * the fragment container with replace, which swaps out any fragment already held there.
 */
package com.ixnonor.crafts.diet_list;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import rstream.diy.papercrafts.R;

public class DietListActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_diet_list);

        // Show the diet list fragment in its container
        DietListFragment dietListFragment = new DietListFragment();
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container_diet, dietListFragment)
                .commit();

    }

}
