/*
 * Writes small PNG files into the app's files directory, stores their absolute paths as a JSON
 * array under the animeImageFavorites preference, then starts AnimeFavoriteActivity and lays its
 * grid out at a fixed 1080x1920 so there are child views to count and tap. Each test checks the
 * grid's span count against the number of favourites, and the two-item test also checks the intent
 * that a tap on the second item starts.
 */
package com.ixnonor.crafts.animegenerator.favorite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import com.ixnonor.crafts.animegenerator.AnimeGeneratorActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import rstream.diy.papercrafts.R;

/** The stored favourites are listed, one column for one, two otherwise; a tap opens the generator. */
@RunWith(RobolectricTestRunner.class)
public class AnimeFavoriteActivityTest {
    private AnimeFavoriteActivity activity;

    /**
     * Encodes a blank 6x6 ARGB bitmap as a PNG in the files directory and returns its absolute
     * path, the form in which the favourites list stores it and the tap hands it on.
     */
    private static String favourite(String name) throws Exception {
        File file = new File(ApplicationProvider.getApplicationContext().getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(6, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getAbsolutePath();
    }

    private RecyclerView open(String... paths) {
        Context app = ApplicationProvider.getApplicationContext();
        JSONArray stored = new JSONArray();
        for (String path : paths) {
            stored.put(path);
        }
        // commit writes synchronously, so the JSON list is in place before setupActivity runs
        // onCreate and reads it.
        app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).edit()
                .putString("animeImageFavorites", stored.toString()).commit();
        activity = Robolectric.setupActivity(AnimeFavoriteActivity.class);
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        // Without an explicit measure and layout the RecyclerView has no size, so it creates no
        // child views and getChildCount would be zero.
        list.measure(1080, 1920);
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    @Test
    public void twoFavouritesShowInTwoColumnsAndATapOpensTheGenerator() throws Exception {
        String first = favourite("anime_fav_image_1.png");
        String second = favourite("anime_fav_image_2.png");
        RecyclerView list = open(first, second);

        assertEquals(2, list.getChildCount());
        assertEquals(2, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());

        // Child 1 is the second favourite, so its path, not the first one's, must come back as
        // favFilePath.
        list.getChildAt(1).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(AnimeGeneratorActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra("fromFavorites", false));
        assertEquals(second, started.getStringExtra("favFilePath"));
    }

    @Test
    public void oneFavouriteFillsTheWidth() throws Exception {
        RecyclerView list = open(favourite("anime_fav_image_3.png"));
        assertEquals(1, list.getChildCount());
        assertEquals(1, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
    }
}
