/*
 * Starts OptionChooserActivity with fromGallery set, captures the gallery picker intent that the
 * activity launches at once, and answers it with a file URI to a 20x20 PNG, with a file that does
 * not exist, or with a cancellation. Native graphics mode and the RealGetBitmap shadow make the
 * picked file really decode, so the sample view, the background removal and the images handed to
 * CameraOverlayActivity and ScreenTracingActivity all carry real pixels. handedOn reads each
 * handed-on image back through the content resolver, which lets the tests compare pixels with the
 * picked image.
 */
package com.ixnonor.crafts.drawing_overlay;

import static com.ixnonor.crafts.TestLoopers.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ImageView;

import androidx.core.content.FileProvider;
import androidx.test.core.app.ApplicationProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;

import rstream.diy.papercrafts.R;

/** An image from the gallery picker, background removal, and the AR and canvas screens. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = OptionChooserActivityTest.RealGetBitmap.class)
public class OptionChooserActivityTest {
    /** Robolectric's shadow answers getBitmap with a blank 100x100 image; this runs the platform's code. */
    @Implements(MediaStore.Images.Media.class)
    public static class RealGetBitmap {
        /**
         * Replaces the shadowed static method and forwards to the framework's own getBitmap
         * through the reflector.
         */
        @Implementation
        protected static Bitmap getBitmap(ContentResolver resolver, Uri uri) {
            return reflector(Media.class).getBitmap(resolver, uri);
        }
    }

    @ForType(MediaStore.Images.Media.class)
    interface Media {
        @Static
        @Direct
        Bitmap getBitmap(ContentResolver resolver, Uri uri);
    }

    private OptionChooserActivity activity;
    private Intent picker;
    private Bitmap picked;

    @Before
    public void setUp() throws Exception {
        // FileProvider keeps the roots it parsed in a static map, and every test has a new data dir.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        // The field is private; without clearing it, a cached root could still point into the
        // previous test's data directory, and the handed-on content URIs would not resolve.
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();

        // A white border around a red centre: the segmentation stand-in keeps only the centre.
        picked = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        picked.eraseColor(Color.WHITE);
        // Pixels 5 to 14 on both axes are red, so (10,10) is red and (0,0) is white in the picked
        // image.
        for (int y = 5; y < 15; y++) {
            for (int x = 5; x < 15; x++) {
                picked.setPixel(x, y, Color.RED);
            }
        }
        Intent intent = new Intent(ApplicationProvider.getApplicationContext(), OptionChooserActivity.class)
                .putExtra("fromGallery", true);
        activity = Robolectric.buildActivity(OptionChooserActivity.class, intent).setup().get();
        // The picker is started during creation, so its request is already queued when setup
        // returns; keeping its intent lets receiveResult match that request.
        picker = shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    private void pick() throws Exception {
        // Writes the picked image into the cache directory and returns its file URI as the
        // picker's result data.
        File file = new File(activity.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            picked.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    /** Clicks a button; reads back the image at the started screen's bitmap_uri. */
    private Bitmap handedOn(int button, Class<?> screen) throws Exception {
        activity.findViewById(button).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(screen.getName(), started.getComponent().getClassName());
        // The receiving screen needs read permission on the content URI, so a missing grant flag
        // fails here.
        assertTrue((started.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Decodes the URI back into a bitmap so the caller can compare pixels rather than
        // references.
        try (InputStream in = activity.getContentResolver().openInputStream(Uri.parse(started.getStringExtra("bitmap_uri")))) {
            return BitmapFactory.decodeStream(in);
        }
    }

    @Test
    public void pickedImageShowsAndGoesToArAndCanvas() throws Exception {
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        assertEquals("image/*", picker.getType());

        pick();
        ImageView sample = activity.findViewById(R.id.sample_image);
        // The sample view gets its drawable some time after the result callback, so the test waits
        // up to 5 s for it.
        idleUntil(() -> sample.getDrawable() != null, 5000);
        assertNotNull(sample.getDrawable());

        // sameAs compares size, config and pixel data, so both screens must receive the picked
        // image with no change at all.
        assertTrue(picked.sameAs(handedOn(R.id.arDrawingButton, CameraOverlayActivity.class)));
        assertTrue(picked.sameAs(handedOn(R.id.canvasDrawingButton, ScreenTracingActivity.class)));
    }

    @Test
    public void removingTheBackgroundKeepsTheSubjectOnce() throws Exception {
        pick();
        ImageView sample = activity.findViewById(R.id.sample_image);
        idleUntil(() -> sample.getDrawable() != null, 5000);
        Drawable before = sample.getDrawable();

        // The click shows a ProgressDialog; the drawable is swapped for a new object once removal
        // is done, and by then the dialog must be gone.
        activity.findViewById(R.id.removeBgButton).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog);
        idleUntil(() -> sample.getDrawable() != before, 5000);
        assertNotSame(before, sample.getDrawable());
        assertFalse(progress.isShowing());

        Bitmap result = handedOn(R.id.arDrawingButton, CameraOverlayActivity.class);
        // After removal the white border at (0,0) is transparent and the red centre at (10,10) is
        // kept.
        assertEquals(Color.TRANSPARENT, result.getPixel(0, 0));
        assertEquals(Color.RED, result.getPixel(10, 10));

        // A second removal is ignored: no new progress dialog.
        activity.findViewById(R.id.removeBgButton).performClick();
        assertSame(progress, ShadowDialog.getLatestDialog());
    }

    @Test
    public void imageThatFailsToLoadGoesToNeitherScreen() {
        // A file URI that was never written, so loading fails, and neither button may then start a
        // screen or close this one.
        Uri missing = Uri.fromFile(new File(activity.getCacheDir(), "missing.png"));
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(missing));
        // Clears anything started so far, so the null check below sees only what the two clicks
        // started.
        shadowOf(activity).clearNextStartedActivities();
        activity.findViewById(R.id.arDrawingButton).performClick();
        activity.findViewById(R.id.canvasDrawingButton).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void dismissedPickerClosesTheScreen() {
        // A cancelled result with no data finishes the activity instead of leaving it without an
        // image.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_CANCELED, null);
        assertTrue(activity.isFinishing());
    }
}
