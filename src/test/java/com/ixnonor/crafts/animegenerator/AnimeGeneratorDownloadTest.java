/*
 * Robolectric tests of the download bridge call. Each test calls downloadImage as the page would,
 * then waits until the activity's lifecycle scope has no running child jobs. It then reads the
 * latest toast and every image row in MediaStore. Storage permissions come from PermissionHelper
 * for read-and-write access to images and documents, so the test uses the same list the app
 * computes on the emulated release. One test saves a picture served by the local API server and a
 * stored favourite. The other checks the permission request, and that a file outside the app's
 * files directory is not copied.
 */
package com.ixnonor.crafts.animegenerator;

import static com.ixnonor.crafts.TestLoopers.idleUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.WebView;

import androidx.lifecycle.LifecycleOwnerKt;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kotlinx.coroutines.Job;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import ld.JavaScriptBridge;
import rstream.diy.papercrafts.R;
import server.LocalApiServer;
import xb.PermissionHelper;

/** Download: a generated picture or a stored favourite is saved into MediaStore through ContentResolverFileSystem. */
@RunWith(RobolectricTestRunner.class)
public class AnimeGeneratorDownloadTest {
    /**
     * The primary external images collection; both the save and the read-back query use it.
     */
    private static final Uri IMAGES = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
    /**
     * Computed through the same helper as the app, so the grant and the expected first requested
     * permission follow the SDK level Robolectric runs.
     */
    private static final List<String> STORAGE = PermissionHelper.Companion.getPermissions(
            PermissionHelper.Access.READ_AND_WRITE,
            Arrays.asList(PermissionHelper.Media.Image, PermissionHelper.Media.Document), PermissionHelper.Scope.Self);

    private AnimeGeneratorActivity activity;

    @Before
    public void setUp() {
        LocalApiServer.start();
        activity = Robolectric.setupActivity(AnimeGeneratorActivity.class);
    }

    private static File favourite(File dir) throws Exception {
        // The directory may not exist yet, as with the "files" folder under the cache dir in the
        // second test.
        dir.mkdirs();
        File file = new File(dir, "anime_fav_image_7.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A real PNG, so the bytes copied into MediaStore can be compared with the file on
            // disk.
            Bitmap.createBitmap(12, 12, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** The page's own call: AndroidBridge.downloadImage with the picture's URL or the favourite's path; returns the toast shown. */
    private String download(String url) {
        // Cleared first so an earlier download's toast is not mistaken for this one's; null
        // afterwards means no toast was shown.
        ShadowToast.reset();
        ((JavaScriptBridge) shadowOf((WebView) activity.findViewById(R.id.webView))
                .getJavascriptInterface("AndroidBridge")).downloadImage(url);
        // The wait assumes the download runs as a child of the lifecycle scope's job, so no
        // children left means the save has finished or failed.
        Job screen = (Job) LifecycleOwnerKt.getLifecycleScope(activity).getCoroutineContext().get(Job.Key);
        idleUntil(() -> !screen.getChildren().iterator().hasNext(), 10000);
        return ShadowToast.getTextOfLatestToast();
    }

    /** Every image in MediaStore (Robolectric's FakeMediaProvider), read back; an entry with no file reads as empty. */
    private List<byte[]> storedImages() throws Exception {
        List<byte[]> images = new ArrayList<>();
        // Only _ID is queried; each row's bytes are then read back through its own content Uri.
        try (Cursor rows = activity.getContentResolver().query(IMAGES, new String[]{MediaStore.MediaColumns._ID}, null, null, null)) {
            while (rows.moveToNext()) {
                try (InputStream in = activity.getContentResolver().openInputStream(ContentUris.withAppendedId(IMAGES, rows.getLong(0)))) {
                    images.add(in.readAllBytes());
                } catch (FileNotFoundException e) {
                    // A row whose file was never written reads as empty, so an insert without a
                    // completed copy still counts as one row.
                    images.add(new byte[0]);
                }
            }
        }
        return images;
    }

    @Test
    public void generatedPictureAndFavouriteAreWrittenIntoMediaStore() throws Exception {
        // Granted up front so the save goes ahead without a permission request.
        shadowOf(activity.getApplication()).grantPermissions(STORAGE.toArray(new String[0]));
        // The URL the prompt page makes for "paper crane" with the anime model.
        String generated = "https://api.example/jwtimage/generate-image.php?prompt=paper%20crane&model=anime";
        String done = activity.getString(R.string.image_saved_successfully);
        assertEquals(done, download(generated));
        File file = favourite(activity.getFilesDir());
        assertEquals(done, download(file.getAbsolutePath()));

        List<byte[]> stored = storedImages();
        assertEquals(2, stored.size());
        // Fetches the same URL again to get the bytes the local server returns for it.
        try (InputStream served = new URL(generated).openStream()) {
            assertArrayEquals(served.readAllBytes(), stored.get(0));
        }
        assertArrayEquals(Files.readAllBytes(file.toPath()), stored.get(1));
    }

    @Test
    public void withoutPermissionItAsksAndOutsideAppFilesNothingIsCopied() throws Exception {
        // Neither a save left for the permission nor a failed one reports success.
        assertNull(download(favourite(activity.getFilesDir()).getAbsolutePath()));
        assertEquals(0, storedImages().size());
        // The first permission in the helper's list is the one the blocked save asked for.
        assertEquals(STORAGE.get(0), shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(activity.getApplication()).grantPermissions(STORAGE.toArray(new String[0]));
        // A favourite-named file under the cache dir lies outside getFilesDir, so it must not be
        // copied: no toast, and any row present stays without content.
        assertNull(download(favourite(new File(activity.getCacheDir(), "files")).getAbsolutePath()));
        for (byte[] image : storedImages()) {
            assertEquals(0, image.length);
        }
    }
}
