/*
 * Lets the user trace a chosen picture over the live camera image: a translucent copy of the
 * bitmap sits above the preview and can be dragged, pinch-scaled, zoomed with one bar and faded
 * with another. onCreate wires the views, listeners and gesture detector, and registers the
 * activity as the SurfaceHolder callback. surfaceCreated checks the camera permission, asking for
 * it when missing, or opens the camera and starts the preview. A grant in
 * onRequestPermissionsResult re-enters surfaceCreated. A lock flag freezes dragging, pinching and
 * the zoom bar, and an arrow slides the panel of bars down or back up.
 */
package com.ixnonor.crafts.drawing_overlay;

import android.animation.ObjectAnimator;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import kotlin.ranges.RangesKt;

import rstream.diy.papercrafts.R;

public final class CameraOverlayActivity extends AppCompatActivity implements SurfaceHolder.Callback {
   /**
    * Opened in surfaceCreated and released in surfaceDestroyed. It stays null while the permission
    * is missing.
    */
   private Camera camera;
   /**
    * Scale of the overlay, shared by the zoom bar and the pinch gesture. Each of them writes it
    * and applies it to both axes.
    */
   private float scaleFactor = 1.0F;
   /**
    * While true, touches are not consumed, so drag and pinch stop, and the zoom bar is disabled
    * and ignored. Opacity stays adjustable.
    */
   private boolean locked;
   private ImageView arrowImageView;
   private LinearLayout seekbarLayout;
   private RelativeLayout cameraPreviewLayout;
   private ImageView lockImageView;
   /**
    * Measured once after layout by measureSeekbarLayout. togglePanel uses the difference between
    * this and maxTranslationY as the slide distance.
    */
   private float seekbarTopY;
   private float maxTranslationY;
   /**
    * Starts true because the panel begins at translationY 0, fully shown.
    */
   private boolean panelExpanded = true;
   private Animation popupAnimation;
   private Animation popdownAnimation;
   private SurfaceView surfaceView;
   private ImageView overlayImageView;
   private SeekBar opacitySeekBar;
   private SeekBar zoomSeekBar;
   private ScaleGestureDetector scaleDetector;
   private SurfaceHolder surfaceHolder;
   /**
    * Last touch point, reset on each down and each move, so a move adds only the step since the
    * previous event.
    */
   private float lastTouchX;
   private float lastTouchY;
   /**
    * Accumulated drag distance, applied as the overlay's translation.
    */
   private float overlayOffsetX;
   private float overlayOffsetY;
   private Bitmap finalBitmap;
   private boolean bitmapLoaded;

   private ImageView overlayImageView(){
      return overlayImageView;
   }

   private boolean locked(){
      return locked;
   }

   private float scaleFactor(){
      return scaleFactor;
   }

   private void scaleFactor(float factor){
      scaleFactor = factor;
   }

   private void handleBackPress() {
      showExitDialog();
   }

   /**
    * Runs through post from onCreate, after layout, when getY and getHeight hold measured values.
    * The slide distance maxTranslationY - seekbarTopY equals height - size. Example: a 300 px
    * panel at density 2 (size 112 px) slides down 188 px and leaves 112 px in view.
    */
   private static final void measureSeekbarLayout(CameraOverlayActivity activity, float size) {
      activity.seekbarTopY = activity.seekbarLayout.getY();
      activity.maxTranslationY = activity.seekbarTopY + activity.seekbarLayout.getHeight() - size;
   }

   private static final void onArrowClick(CameraOverlayActivity activity, View it) {
      activity.togglePanel();
   }

   /**
    * Flips the lock, swaps the icon between the open and closed keyhole, and disables the zoom bar
    * while locked.
    */
   private static final void onLockClick(CameraOverlayActivity activity, View it) {
      if (activity.locked) {
         activity.locked = false;
         activity.lockImageView.setImageResource(R.drawable.lock_keyhole_open);
         activity.zoomSeekBar.setEnabled(true);
      } else {
         activity.locked = true;
         activity.lockImageView.setImageResource(R.drawable.lock_keyhole);
         activity.zoomSeekBar.setEnabled(false);
      }
   }

   /**
    * Opens the system details screen for this app, where the user can grant the camera permission
    * after a permanent denial.
    */
   private static final void openAppSettings(CameraOverlayActivity activity, DialogInterface it, int which) {
      Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
      intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
      activity.startActivity(intent);
   }

   /**
    * Asks before leaving the screen. Exit finishes the activity and Cancel only closes the dialog.
    * onCreate routes the back press here.
    */
   private void showExitDialog() {
      final CameraOverlayActivity activity = this;
      (new AlertDialog.Builder(this))
         .setTitle(
            "Exit Confirmation"
         )
         .setMessage(
            "Are you sure? You will lose your current progress."
         )
         .setPositiveButton(
            "Exit",
            new DialogInterface.OnClickListener() {
               @Override
               public final void onClick(DialogInterface dialog, int which) {
                  activity.finish();
               }
            }
         )
         .setNegativeButton(
            "Cancel",
            new DialogInterface.OnClickListener() {
               @Override
               public final void onClick(DialogInterface dialog, int which) {
                  dialog.dismiss();
               }
            }
         )
         .show();
   }

   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      // 100 is the request code used by both permission requests in this class.
      if (requestCode == 100) {
         boolean noResults = grantResults.length == 0;

         // An empty result counts as a denial. On a grant, surfaceCreated runs again with the
         // stored holder so the preview starts now.
         if (!noResults && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            this.surfaceCreated(surfaceHolder);
         } else if (!ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.CAMERA")) {
            final CameraOverlayActivity activity = CameraOverlayActivity.this;
            (new AlertDialog.Builder(this))
                  .setTitle("Camera Permission Denied").setMessage("You have denied camera permission permanently. Please enable it in settings.").setPositiveButton("Open Settings", new DialogInterface.OnClickListener() {
               @Override
               public final void onClick(DialogInterface dialog, int which) {
                  openAppSettings(activity, dialog, which);
               }
            }).setNegativeButton("Cancel", null).show();
         }
      }

   }

   /**
    * The activity receives only touches that no view consumed. Each unlocked event goes to the
    * pinch detector first, then down and move drive the drag. Returning true keeps the rest of the
    * gesture coming, while a locked state or a null event returns false.
    */
   @Override
   public boolean onTouchEvent(MotionEvent event) {
      if (event != null) {
         if (locked) {
            return false;
         } else {
            scaleDetector.onTouchEvent(event);
            // Dragging moves the overlay
            switch (event.getAction()) {
               case MotionEvent.ACTION_DOWN:
                  lastTouchX = event.getX();
                  lastTouchY = event.getY();
                  break;
               case MotionEvent.ACTION_MOVE:
                  // Example: down at (100,200), then a move to (130,190) grows the offset by
                  // (30,-10). The last point becomes (130,190), so the next move measures from
                  // there.
                  float dx = event.getX() - lastTouchX;
                  float dy = event.getY() - lastTouchY;
                  overlayOffsetX += dx;
                  overlayOffsetY += dy;
                  overlayImageView().setTranslationX(overlayOffsetX);
                  overlayImageView().setTranslationY(overlayOffsetY);
                  lastTouchX = event.getX();
                  lastTouchY = event.getY();
            }

            return true;
         }
      } else {
         return false;
      }
   }

   @Override
   public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
   }

   @Override
   public void surfaceCreated(SurfaceHolder holder) {
      // The holder is kept so onRequestPermissionsResult can call this method again after a grant.
      surfaceHolder = holder;
      int permission = ContextCompat.checkSelfPermission(this, "android.permission.CAMERA");

      Log.d("cameraPermission", "cam accepted: " + permission);

      // Without the permission, nothing is opened here, and a grant later re-enters this method.
      if (permission != PackageManager.PERMISSION_GRANTED) {
         // After an earlier denial that allows a rationale, an explanation is shown first and its
         // OK button sends the request. Otherwise the request goes out at once. Either way the
         // answer arrives in onRequestPermissionsResult.
         if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.CAMERA")) {
            final CameraOverlayActivity activity = CameraOverlayActivity.this;
            (new AlertDialog.Builder(this))
               .setTitle("Camera Permission Needed").setMessage("This app requires camera access to function properly.").setPositiveButton("OK", new DialogInterface.OnClickListener() {
                  @Override
                  public final void onClick(DialogInterface dialog, int which) {
                     requestCameraPermission(activity, dialog, which);
                  }
               }).setNegativeButton("Cancel", null).show();
         } else {
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.CAMERA"}, 100);
         }
      } else {
         // Camera.open returns the first back-facing camera, or null when there is none. In that
         // case the null checks below leave the preview unstarted. The preview is rotated 90
         // degrees.
         camera = Camera.open();
         if (camera != null) {
            camera.setDisplayOrientation(90);
         }

         Camera.Parameters parameters = null;
         if (camera != null) {
            parameters = camera.getParameters();
         }

         boolean continuousFocus;

         List<String> focusModes;
         // Continuous-picture focus is used if supported, else auto if supported. Otherwise the
         // camera keeps its default focus mode.
         if (parameters != null && (focusModes = parameters.getSupportedFocusModes()) != null && focusModes.contains("continuous-picture")) {
            continuousFocus = true;
         } else {
            continuousFocus = false;
         }

         if (!continuousFocus) {
            if (parameters != null && (focusModes = parameters.getSupportedFocusModes()) != null && focusModes.contains("auto")) {
               parameters.setFocusMode("auto");
            }
         } else {
            parameters.setFocusMode("continuous-picture");
         }

         if (camera != null) {
            camera.setParameters(parameters);
         }

         if (camera != null) {
            try {
               // The preview must be bound to the holder's surface before startPreview. An IO
               // failure here ends the activity.
               camera.setPreviewDisplay(holder);
            } catch (IOException e) {
               throw new RuntimeException(e);
            }
         }

         if (camera != null) {
            camera.startPreview();
         }
      }
   }

   @Override
   public void surfaceDestroyed(SurfaceHolder holder) {
      // Frees the camera when the surface goes away. A later surfaceCreated opens it again.
      if (camera != null) {
         camera.release();
      }

   }

   /**
    * Called from the rationale dialog's OK button, with the same request code 100 that
    * onRequestPermissionsResult checks.
    */
   private static void requestCameraPermission(CameraOverlayActivity activity, DialogInterface it, int which) {
      ActivityCompat.requestPermissions(activity, new String[]{"android.permission.CAMERA"}, 100);
   }

   /**
    * Collapsing plays the popdown animation, slides the panel down by the measured distance and
    * turns the arrow to 270 degrees. Expanding returns to translation 0 and 90 degrees. Both take
    * 200 ms, and the flag flips afterwards so the next tap does the opposite.
    */
   private void togglePanel() {
      if (panelExpanded) {
         seekbarLayout.startAnimation(popdownAnimation);
         ObjectAnimator slideDown = ObjectAnimator.ofFloat(seekbarLayout, "translationY", new float[]{maxTranslationY - seekbarTopY});
         slideDown.setDuration(200L);
         slideDown.start();
         arrowImageView.animate().rotation(270.0F).setDuration(200L).start();
      } else {
         seekbarLayout.startAnimation(popupAnimation);
         ObjectAnimator slideUp = ObjectAnimator.ofFloat(seekbarLayout, "translationY", new float[]{0.0F});
         slideUp.setDuration(200L);
         slideUp.start();
         arrowImageView.animate().rotation(90.0F).setDuration(200L).start();
      }

      panelExpanded = !panelExpanded;
   }

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.activity_camera_overlay);
      cameraPreviewLayout = this.findViewById(R.id.cameraPreviewLayout);
      lockImageView = this.findViewById(R.id.lockImageView);
      arrowImageView = this.findViewById(R.id.arrowImageView);
      seekbarLayout = this.findViewById(R.id.seekbarLayout);
      popupAnimation = AnimationUtils.loadAnimation(this, R.anim.popup_animation);
      popdownAnimation = AnimationUtils.loadAnimation(this, R.anim.popdown_animation);
      // 56dp in pixels
      final float size = 56.0F * getResources().getDisplayMetrics().density;

      seekbarLayout.post(() -> measureSeekbarLayout(this, size));

      arrowImageView.setOnClickListener(new View.OnClickListener() {
         @Override
         public final void onClick(View it) {
            onArrowClick(CameraOverlayActivity.this, it);
         }
      });

      lockImageView.setOnClickListener(new View.OnClickListener() {
         @Override
         public final void onClick(View it) {
            onLockClick(CameraOverlayActivity.this, it);
         }
      });

      this.surfaceView = findViewById(R.id.camera_preview);
      this.overlayImageView = findViewById(R.id.overlay_image);
      this.opacitySeekBar = findViewById(R.id.opacity_seekbar);
      this.zoomSeekBar = findViewById(R.id.zoom_seekbar);
      // The overlay picture comes from a content URI passed as a string extra.
      String bitmapUri = getIntent().getStringExtra("bitmap_uri");
      // Without the extra, finalBitmap stays null. A URI that can't be opened or read ends the
      // activity with a crash.
      if(bitmapUri != null){
         try (InputStream inputStream = getContentResolver().openInputStream(Uri.parse(bitmapUri))) {
            this.finalBitmap = BitmapFactory.decodeStream(inputStream);
         } catch (IOException e) {
            throw new RuntimeException(e);
         }
      }

      this.bitmapLoaded = true;

      // Glide scales the bitmap to fit inside the overlay view.
      Glide.with(this).load(finalBitmap).fitCenter().into(overlayImageView);

      // The starting alpha matches the opacity bar's starting progress: (int)(30/100*255) =
      // (int)76.5 = 76.
      this.overlayImageView().setImageAlpha(76);
      this.surfaceView.getHolder().addCallback(this);
      this.opacitySeekBar.setProgress(30);

      this.opacitySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
         @Override
         public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Progress 0..100 maps to alpha 0..255. For example, 50 gives (int)127.5 = 127.
            double alpha = (double)progress / 100;
            overlayImageView().setImageAlpha((int)(alpha * 255));
         }

         @Override
         public void onStartTrackingTouch(SeekBar seekBar) {
         }

         @Override
         public void onStopTrackingTouch(SeekBar seekBar) {
         }
      });


      // Progress 25 maps to 25/100*2+0.5 = 1.0, which matches the initial scaleFactor. This runs
      // before the listener is set, so it changes nothing on the overlay.
      this.zoomSeekBar.setProgress((int)(0.25F * 100));
      this.zoomSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
         @Override
         public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if(!locked()){
               // Progress 0..100 maps to a scale of 0.5..2.5
               scaleFactor((float)progress / 100 * 2.0F + 0.5F);
               overlayImageView().setScaleX(scaleFactor());
               overlayImageView().setScaleY(scaleFactor());
            }

         }

         @Override
         public void onStartTrackingTouch(SeekBar seekBar) {
         }

         @Override
         public void onStopTrackingTouch(SeekBar seekBar) {
         }
      });
      this.scaleDetector = new ScaleGestureDetector(this, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
         @Override
         public boolean onScale(ScaleGestureDetector detector) {
            // Pinching multiplies the current scale by the gesture's step factor, then clamps it
            // to 0.5..3.0, above the zoom bar's top of 2.5. For example, 2.8 × 1.2 = 3.36 becomes
            // 3.0. A later zoom bar move sets the scale outright and replaces the pinch result.
            scaleFactor(scaleFactor() * detector.getScaleFactor());
            scaleFactor(RangesKt.coerceIn(scaleFactor(), 0.5F, 3.0F));
            overlayImageView().setScaleX(scaleFactor());
            overlayImageView().setScaleY(scaleFactor());
            return true;
         }
      });
      // A back press opens the exit dialog instead of closing the screen right away.
      this.getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
         @Override
         public void handleOnBackPressed() {
            handleBackPress();
         }
      });
   }


}
