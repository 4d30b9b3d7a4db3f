package com.ixnonor.crafts.animegenerator;

import static com.ixnonor.crafts.TestLoopers.idleUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import rstream.diy.papercrafts.R;
import server.LocalApiServer;
import xb.PermissionHelper;

/** Job 5, download: a stored favourite is saved into MediaStore through ContentResolverFileSystem. */
@RunWith(RobolectricTestRunner.class)
public class AnimeGeneratorDownloadTest {
    private static final Uri IMAGES = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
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
        dir.mkdirs();
        File file = new File(dir, "anime_fav_image_7.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(12, 12, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private void download(File file) {
        ShadowToast.reset();
        activity.onDownloadImageClicked(file.getAbsolutePath());
        String done = activity.getString(R.string.image_saved_successfully);
        idleUntil(() -> done.equals(ShadowToast.getTextOfLatestToast()), 10000);
    }

    /** Every image in MediaStore (Robolectric's FakeMediaProvider), read back; an entry with no file reads as empty. */
    private List<byte[]> storedImages() throws Exception {
        List<byte[]> images = new ArrayList<>();
        try (Cursor rows = activity.getContentResolver().query(IMAGES, new String[]{MediaStore.MediaColumns._ID}, null, null, null)) {
            while (rows.moveToNext()) {
                try (InputStream in = activity.getContentResolver().openInputStream(ContentUris.withAppendedId(IMAGES, rows.getLong(0)))) {
                    images.add(in.readAllBytes());
                } catch (FileNotFoundException e) {
                    images.add(new byte[0]);
                }
            }
        }
        return images;
    }

    @Test
    public void downloadedFavouriteIsWrittenIntoMediaStore() throws Exception {
        File file = favourite(activity.getFilesDir());
        shadowOf(activity.getApplication()).grantPermissions(STORAGE.toArray(new String[0]));
        download(file);

        List<byte[]> stored = storedImages();
        assertEquals(1, stored.size());
        assertArrayEquals(Files.readAllBytes(file.toPath()), stored.get(0));
    }

    @Test
    public void withoutPermissionItAsksAndOutsideAppFilesNothingIsCopied() throws Exception {
        download(favourite(activity.getFilesDir()));
        assertEquals(0, storedImages().size());
        assertEquals(STORAGE.get(0), shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(activity.getApplication()).grantPermissions(STORAGE.toArray(new String[0]));
        download(favourite(new File(activity.getCacheDir(), "files")));
        for (byte[] image : storedImages()) {
            assertEquals(0, image.length);
        }
    }
}
