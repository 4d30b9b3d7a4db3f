/*
 * Builds CameraOverlayActivity with a bitmap_uri extra that points at a 10x10 PNG in the cache
 * directory, then drives the overlay ImageView through seek bars, hand-built touch events and
 * clicks. The main test depends on its order: opacity, pinch, slider zoom and drag all act while
 * the overlay is unlocked, the first lock click freezes every one of them, and a second lock click
 * re-enables the zoom slider. The other two tests go through back-press dispatch and a denied
 * camera permission result, and each reads the alert title of the newest dialog.
 */
package com.ixnonor.crafts.drawing_overlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import rstream.diy.papercrafts.R;

/** The overlay image over the camera preview, its sliders, lock, back and permission dialogs. */
@RunWith(RobolectricTestRunner.class)
public class CameraOverlayActivityTest {
    private CameraOverlayActivity activity;
    private ImageView overlay;

    @Before
    public void setUp() throws Exception {
        File file = new File(ApplicationProvider.getApplicationContext().getCacheDir(), "overlay.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Intent intent = new Intent(ApplicationProvider.getApplicationContext(), CameraOverlayActivity.class)
                .putExtra("bitmap_uri", Uri.fromFile(file).toString());
        activity = Robolectric.buildActivity(CameraOverlayActivity.class, intent).setup().get();
        overlay = activity.findViewById(R.id.overlay_image);
    }

    /**
     * Builds a single-pointer event at (x, y) with down time 0 and no meta state.
     */
    private static MotionEvent touch(int action, float x, float y) {
        return MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0);
    }

    /**
     * Builds a two-pointer event with ids 0 and 1, pointer 0 fixed at (100, 100) and pointer 1 at
     * (secondX, 100), so only the horizontal distance between the fingers changes.
     */
    private static MotionEvent twoFingers(int action, float secondX) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = i == 0 ? 100 : secondX;
            coords[i].y = 100;
        }
        return MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /** Two fingers 200 px apart spread to 400 px, the first one staying still. */
    private void spread() {
        activity.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 100));
        // POINTER_DOWN with index 1 shifted into the action marks the second finger as the one
        // that went down, at x=300, which is 200 px from the first finger.
        activity.onTouchEvent(twoFingers(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 300));
        // Moves the second finger in four 50 px steps, to 350, 400, 450 and 500.
        for (float x = 350; x <= 500; x += 50) {
            activity.onTouchEvent(twoFingers(MotionEvent.ACTION_MOVE, x));
        }
    }

    @Test
    public void slidersAndPinchSetOpacityAndZoomUntilLocked() {
        ((SeekBar) activity.findViewById(R.id.opacity_seekbar)).setProgress(50);
        // setProgress fires the seek bar listener even without a touch, so the alpha can be
        // checked right after the call.
        assertEquals(127, overlay.getImageAlpha());

        spread();
        // The pinch only has to push the scale above 1.2, and X and Y must stay equal, so the zoom
        // is uniform.
        assertTrue(overlay.getScaleX() > 1.2f);
        assertEquals(overlay.getScaleX(), overlay.getScaleY(), 0.001f);

        SeekBar zoom = activity.findViewById(R.id.zoom_seekbar);
        zoom.setProgress(75);
        // Progress 75 gives exactly 2.0 even though the pinch just before had already raised the
        // scale, so the slider sets an absolute scale instead of multiplying the current one.
        assertEquals(2.0f, overlay.getScaleX(), 0.001f);

        activity.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 10));
        // Dragging from (10,10) to (40,30) moves the image by the x delta, 40 - 10 = 30, and
        // onTouchEvent reports the move as consumed.
        assertTrue(activity.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 40, 30)));
        assertEquals(30f, overlay.getTranslationX(), 0.001f);

        // From here on the lock must hold: the slider is disabled, and progress 25, a drag and a
        // second pinch all leave scale 2.0 and translation 30 unchanged, with the drag reported as
        // not consumed.
        activity.findViewById(R.id.lockImageView).performClick();
        assertFalse(zoom.isEnabled());
        zoom.setProgress(25);
        assertEquals(2.0f, overlay.getScaleX(), 0.001f);
        assertFalse(activity.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 90, 90)));
        assertEquals(30f, overlay.getTranslationX(), 0.001f);
        spread();
        assertEquals(2.0f, overlay.getScaleX(), 0.001f);

        activity.findViewById(R.id.lockImageView).performClick();
        assertTrue(zoom.isEnabled());
    }

    @Test
    public void backAsksBeforeLeaving() {
        // Goes through the dispatcher, so the activity's registered back callback handles the
        // press, and the activity must not be finishing while the dialog is open.
        activity.getOnBackPressedDispatcher().onBackPressed();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertFalse(activity.isFinishing());
        assertEquals("Exit Confirmation", ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
    }

    @Test
    public void deniedCameraPermissionShowsTheSettingsDialog() {
        // Keeps the newest dialog from before the result, so the check below sees a dialog the
        // denial created and not one left over from setup.
        Dialog before = ShadowDialog.getLatestDialog();
        // Delivers request code 100 with CAMERA denied straight to the callback, without any
        // permission prompt.
        activity.onRequestPermissionsResult(100, new String[]{"android.permission.CAMERA"},
                new int[]{PackageManager.PERMISSION_DENIED});
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotSame(before, dialog);
        assertEquals("Camera Permission Denied", ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
    }
}
