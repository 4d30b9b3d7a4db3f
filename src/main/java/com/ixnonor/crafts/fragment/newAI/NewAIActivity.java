/*
 * Shows the activity_new_aiactivity layout and places a fresh AiFragment in its container.
 */
package com.ixnonor.crafts.fragment.newAI;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import ai.AiFragment;

import rstream.diy.papercrafts.R;

public final class NewAIActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        setContentView(R.layout.activity_new_aiactivity);

        // A non-null bundle means the fragment manager is already restoring the earlier
        // AiFragment, so replacing it here would throw away that state.
        if (bundle == null) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(R.id.ai_fragment_container, new AiFragment());
            transaction.commit();
        }
    }
}
