/*
 * Robolectric tests that start each host activity and check, through its support fragment manager,
 * that the expected fragment sits in the container view. The diet screen also checks that its
 * fragment reached the resumed state. The AI screen checks that recreating the activity still
 * leaves a single fragment.
 */
package com.ixnonor.crafts.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.fragment.app.Fragment;

import com.ixnonor.crafts.diet_list.DietListActivity;
import com.ixnonor.crafts.diet_list.DietListFragment;
import com.ixnonor.crafts.fragment.newAI.NewAIActivity;
import com.ixnonor.crafts.fragment.streak.StreakActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import ai.AiFragment;
import rstream.diy.papercrafts.R;
import streak.StreakFragment;

/** Each host screen shows its fragment in its container. */
@RunWith(RobolectricTestRunner.class)
public class FragmentScreensTest {

    @Test
    public void dietListShowsItsFragment() {
        // setupActivity drives create, start and resume, so the fragment should be resumed by the
        // time of the check.
        DietListActivity activity = Robolectric.setupActivity(DietListActivity.class);
        Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container_diet);
        assertTrue(shown instanceof DietListFragment);
        assertTrue(shown.isResumed());
    }

    @Test
    public void streakShowsItsFragment() {
        StreakActivity activity = Robolectric.setupActivity(StreakActivity.class);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container_streak) instanceof StreakFragment);
    }

    @Test
    public void aiFragmentIsAddedOnFirstCreationOnly() {
        ActivityController<NewAIActivity> controller = Robolectric.buildActivity(NewAIActivity.class).setup();
        assertTrue(controller.get().getSupportFragmentManager().findFragmentById(R.id.ai_fragment_container) instanceof AiFragment);

        // recreate() destroys and rebuilds the activity from its saved state; the restored
        // fragment plus a freshly added one would make the count two.
        controller.recreate();
        NewAIActivity recreated = controller.get();
        assertEquals(1, recreated.getSupportFragmentManager().getFragments().size());
        assertTrue(recreated.getSupportFragmentManager().findFragmentById(R.id.ai_fragment_container) instanceof AiFragment);
    }
}
