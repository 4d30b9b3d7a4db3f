/*
 * Runs DrawingImageListActivity against LocalApiServer with the app's shared preferences either
 * seeded or left empty, and checks which path the activity takes. A cache whose lastFetchDate is
 * today is shown and left alone. No cache shows a progress dialog until the served list arrives.
 * An older date shows the cached list at once while a fetch replaces it. The stored JSON and
 * lastFetchDate are read back to tell whether a fetch happened, and idleUntil with a timeout
 * covers the delay before a fetch result lands.
 */
package com.ixnonor.crafts.drawing_overlay;

import static com.ixnonor.crafts.TestLoopers.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import rstream.diy.papercrafts.R;
import server.LocalApiServer;

/** Cached tracing categories are shown and refetched at most once a day; gallery and category taps. */
@RunWith(RobolectricTestRunner.class)
public class DrawingImageListActivityTest {
    /**
     * Two categories, Boats with one image and Cranes with two; their names differ from those in
     * the served list, so the names on screen and in storage show whether a fetch happened.
     */
    private static final String CACHED = "[{\"category\":\"Boats\",\"name\":\"boats\",\"images\":[\"https://content.example/images/paper-boat.png\"]},"
            + "{\"category\":\"Cranes\",\"name\":\"cranes\",\"images\":[\"https://content.example/images/paper-crane.png\",\"https://content.example/images/paper-fox.png\"]}]";

    private SharedPreferences prefs;
    private DrawingImageListActivity activity;

    @Before
    public void setUp() {
        // Started before every test so that any fetch has a server to reach.
        LocalApiServer.start();
        Context app = ApplicationProvider.getApplicationContext();
        prefs = app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE);
    }

    /**
     * Today's date as yyyy-MM-dd in the default locale; the tests store it as lastFetchDate to
     * mark a fresh cache and expect it back after a fetch.
     */
    private static String today() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
    }

    private RecyclerView open() {
        activity = Robolectric.setupActivity(DrawingImageListActivity.class);
        return activity.findViewById(R.id.categoryRecyclerView);
    }

    /**
     * Measures and lays out the list first so its visible children exist, then reads the
     * categoryName text of the child at the given position.
     */
    private static String shownName(RecyclerView list, int position) {
        list.measure(1080, 1920);
        list.layout(0, 0, 1080, 1920);
        return ((TextView) list.getChildAt(position).findViewById(R.id.categoryName)).getText().toString();
    }

    @Test
    public void cachedListIsShownWithoutAFetchAndItsTapsOpenTheChooser() {
        prefs.edit().putString("tracingImagesJson", CACHED).putString("lastFetchDate", today()).commit();
        RecyclerView list = open();

        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Boats", shownName(list, 0));
        assertEquals("Cranes", shownName(list, 1));
        // A fetch would replace the cache with the server's list.
        idleUntil(() -> !CACHED.equals(prefs.getString("tracingImagesJson", "")), 1500);
        assertEquals(CACHED, prefs.getString("tracingImagesJson", ""));

        activity.findViewById(R.id.button_gallery).performClick();
        Intent gallery = shadowOf(activity).getNextStartedActivity();
        assertEquals(OptionChooserActivity.class.getName(), gallery.getComponent().getClassName());
        assertTrue(gallery.getBooleanExtra("fromGallery", false));

        // Child 1 is Cranes; only its first image link is passed on as imageLink.
        list.getChildAt(1).performClick();
        Intent category = shadowOf(activity).getNextStartedActivity();
        assertEquals(OptionChooserActivity.class.getName(), category.getComponent().getClassName());
        assertEquals("https://content.example/images/paper-crane.png", category.getStringExtra("imageLink"));
    }

    @Test
    public void missingOrOldCacheIsFetchedAndStoredWithToday() throws Exception {
        String served;
        // The exact JSON the local server answers with, read from the test resources so the stored
        // cache can be compared with it as a string.
        try (InputStream in = getClass().getResourceAsStream("/server/data/api.example/sparkle-drawing.php.json")) {
            served = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }

        // No cache: a progress dialog shows until the server's list arrives, is shown and is stored.
        RecyclerView list = open();
        // The progress dialog is already showing right after setup, before any fetch has
        // completed.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog);
        // Waits for an adapter holding the two served categories, since the adapter can still be
        // null right after setup.
        idleUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2, 10000);
        assertEquals("Paper Animals", shownName(list, 0));
        assertEquals("Origami", shownName(list, 1));
        assertFalse(progress.isShowing());
        assertEquals(served, prefs.getString("tracingImagesJson", ""));
        assertEquals(today(), prefs.getString("lastFetchDate", ""));

        // Yesterday's cache is shown at once (no dialog) and refreshed in the background.
        prefs.edit().putString("tracingImagesJson", CACHED).putString("lastFetchDate", "2000-01-01").commit();
        open();
        // The latest dialog is still the one from the first open, so this open showed no progress
        // dialog.
        assertSame(progress, ShadowDialog.getLatestDialog());
        idleUntil(() -> served.equals(prefs.getString("tracingImagesJson", "")), 10000);
        assertEquals(served, prefs.getString("tracingImagesJson", ""));
        assertEquals(today(), prefs.getString("lastFetchDate", ""));
    }
}
