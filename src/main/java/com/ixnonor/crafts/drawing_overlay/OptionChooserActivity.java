/*
 * Lets the user prepare an image for tracing. The image comes either from the system picker
 * (fromGallery extra) or from an "imageLink" URL loaded with Glide, and is kept in finalBitmap. In
 * gallery mode, remove-background and sketch buttons are wired once a picture is picked:
 * runBackgroundRemoval runs ML Kit subject segmentation and hands the foreground to a
 * ModelResultCallback, while processImage chains grayscale, sketch and contrast GPUImage filters.
 * The AR and canvas buttons write finalBitmap to a cached PNG, expose it through FileProvider and
 * start CameraOverlayActivity or ScreenTracingActivity with its uri.
 */
package com.ixnonor.crafts.drawing_overlay;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.google.android.gms.tasks.Task;

import androidx.activity.result.ActivityResultLauncher;

import androidx.activity.result.contract.ActivityResultContracts.GetContent;

import kotlin.io.CloseableKt;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Ref.ObjectRef;

import com.bumptech.glide.request.target.CustomTarget;

import com.bumptech.glide.request.transition.Transition;

import rstream.diy.papercrafts.R;

import jp.co.cyberagent.android.gpuimage.GPUImage;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageContrastFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageGrayscaleFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageSketchFilter;

import com.google.mlkit.vision.common.InputImage;

import com.google.mlkit.vision.segmentation.subject.SubjectSegmentation;
import com.google.mlkit.vision.segmentation.subject.SubjectSegmentationResult;
import com.google.mlkit.vision.segmentation.subject.SubjectSegmenter;
import com.google.mlkit.vision.segmentation.subject.SubjectSegmenterOptions;

import kotlin.Unit;

public final class OptionChooserActivity extends AppCompatActivity {

    /**
     * The image that the AR and canvas buttons export. It is replaced by the picked image, the
     * link load, the segmentation result or the sketch output, and is null until one of these
     * happens.
     */
    private Bitmap finalBitmap;
    private String imageLink = "";
    /**
     * Set true by ModelResultCallback after a successful removal; while it is true,
     * remove-background clicks do nothing.
     */
    private boolean isProcessing;
    /**
     * Set true only by onSketchClick after the filters run, and sketch clicks are ignored while it
     * is true, so the sketch filters apply at most once per activity instance.
     */
    private boolean backgroundRemoved;

    private LinearLayout mainButtonsLayout;
    private LinearLayout removeBgButton;
    private LinearLayout sketchConvertButton;
    private LinearLayout arDrawingButton;
    private LinearLayout canvasDrawingButton;
    private ImageView sampleImage;
    private ImageView checkImageView;

    private SharedPreferences sharedPreferences;

    /**
     * Assigned in the instance initializer at the end of the class, which runs before onCreate.
     */
    private final ActivityResultLauncher<String> imagePickerLauncher;

    // Accessors for ModelResultCallback, which is declared outside this class.
    public static final ImageView getSampleImage(OptionChooserActivity activity) {
        return activity.sampleImage;
    }

    public static final void setProcessing(OptionChooserActivity activity, boolean processing) {
        activity.isProcessing = processing;
    }

    public static final void setFinalBitmap(OptionChooserActivity activity, Bitmap bitmap) {
        activity.finalBitmap = bitmap;
    }


    /**
     * Null uri means the picker was cancelled: a toast is shown and the screen is left. Otherwise
     * the full-size bitmap is decoded, shown and stored. The remove-background and sketch
     * listeners are attached only here, so those buttons do nothing until a picture is picked.
     */
    private static final void onImagePicked(OptionChooserActivity activity, Uri uri) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        if (uri != null) {
            try {
                // The ObjectRef wrapper lets the click lambda and each ModelResultCallback share
                // one mutable reference to the bitmap.
                ObjectRef bitmap = new ObjectRef();
                // An unreadable uri makes getBitmap throw IOException, which the catch below turns
                // into a toast.
                bitmap.element = MediaStore.Images.Media.getBitmap(activity.getContentResolver(), uri);
                Intrinsics.checkNotNullExpressionValue(bitmap.element, "bitmap");
                activity.finalBitmap = (Bitmap) bitmap.element;
                RequestBuilder requester = Glide.with(activity).load((Bitmap) bitmap.element).fitCenter();
                ImageView imageView = activity.sampleImage;
                if (imageView == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("sample_image");
                    throw null;
                }
                requester.into(imageView);
                LinearLayout removeBgButton = activity.removeBgButton;
                if (removeBgButton == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("removeBgButton");
                    throw null;
                }
                removeBgButton.setOnClickListener((view) -> {
                    onRemoveBgClick(activity, bitmap, view);
                });
                LinearLayout sketchConvertButton = activity.sketchConvertButton;
                if (sketchConvertButton == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("sketchConvertButton");
                    throw null;
                }
                sketchConvertButton.setOnClickListener((view) -> {
                    onSketchClick(activity, view);
                });
            } catch (IOException e) {
                e.printStackTrace();
                Toast.makeText(activity, "Failed to load image", Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(activity, "No image selected", Toast.LENGTH_SHORT).show();
            activity.onBackPressed();
        }
    }

    /**
     * Segments the current finalBitmap, which is already the sketch output if sketch was clicked
     * first. Each click wraps the same bitmap holder in a new ModelResultCallback.
     */
    private static final void onRemoveBgClick(OptionChooserActivity activity, ObjectRef bitmap, View view) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        Intrinsics.checkNotNullParameter(bitmap, "$bitmap");
        if (!activity.isProcessing) {
            Bitmap currentBitmap = activity.finalBitmap;
            if (currentBitmap == null) {
                Intrinsics.throwUninitializedPropertyAccessException("finalBitmap");
                throw null;
            }
            activity.runBackgroundRemoval(currentBitmap, new ModelResultCallback(activity, bitmap));
        }
    }


    /**
     * Runs the three GPUImage passes synchronously on the calling thread over finalBitmap
     * (possibly the cut-out), then shows and stores the result.
     */
    private static final void onSketchClick(OptionChooserActivity activity, View it) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        if (!activity.backgroundRemoved) {
            Bitmap currentBitmap = activity.finalBitmap;
            if (currentBitmap == null) {
                Intrinsics.throwUninitializedPropertyAccessException("finalBitmap");
                throw null;
            }
            Bitmap processedBitmap = activity.processImage(activity, currentBitmap);
            RequestBuilder requester = Glide.with(activity).load(processedBitmap).fitCenter();
            ImageView imageView = activity.sampleImage;
            if (imageView == null) {
                Intrinsics.throwUninitializedPropertyAccessException("sample_image");
                throw null;
            }

            requester.into(imageView);
            activity.finalBitmap = processedBitmap;
            activity.backgroundRemoved = true;
        }
    }



    /**
     * finalBitmap must be set first; on the link path that happens only after the image load
     * completes. Until then, or when the load failed, a click only says that no image is loaded.
     */
    private static final void onArClick(OptionChooserActivity activity, View it) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        Bitmap currentBitmap = activity.finalBitmap;
        if (currentBitmap == null) {
            Toast.makeText(activity, "No image loaded", Toast.LENGTH_SHORT).show();
            return;
        }
        // The file is written before the next screen starts, so the uri already points at the
        // current image.
        Uri bitmapUri = activity.saveBitmapToUri(activity, currentBitmap);
        Intent intent = new Intent(activity, CameraOverlayActivity.class);
        intent.putExtra("bitmap_uri", bitmapUri.toString());
        // The started activity needs this grant to read the FileProvider uri.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(intent);
    }

    /**
     * Same export as the AR button, but it starts ScreenTracingActivity.
     */
    private static final void onCanvasClick(OptionChooserActivity activity, View it) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        Bitmap currentBitmap = activity.finalBitmap;
        if (currentBitmap == null) {
            Toast.makeText(activity, "No image loaded", Toast.LENGTH_SHORT).show();
            return;
        }
        Uri bitmapUri = activity.saveBitmapToUri(activity, currentBitmap);

        Intent intent = new Intent(activity, ScreenTracingActivity.class);
        intent.putExtra("bitmap_uri", bitmapUri.toString());
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(intent);
    }

    /**
     * Forwards the segmentation result to SegmentationCallback.invoke.
     */
    private static final void onModelSuccessDispatch(Function1 callback, Object result) {
        Intrinsics.checkNotNullParameter(callback, "$tmp0");
        callback.invoke(result);
    }

    /**
     * Closes the dialog and reports null, which ModelResultCallback turns into a toast.
     * modelDownloaded stays false, so the next attempt still reads "Downloading model...".
     */
    private static final void onModelFailure(ProgressDialog progressDialog, Function1 onResult, Exception e) {
        Intrinsics.checkNotNullParameter(progressDialog, "$progressDialog");
        Intrinsics.checkNotNullParameter(onResult, "$onResult");
        Intrinsics.checkNotNullParameter(e, "e");
        Log.d("modelCheck", "model download on failure listener");
        progressDialog.dismiss();
        e.printStackTrace();
        onResult.invoke(null);
    }


    /**
     * Applies three filters in sequence, each pass taking the previous pass's output: grayscale,
     * then sketch, then contrast.
     */
    public final Bitmap processImage(Context context, Bitmap bitmap) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(bitmap, "bitmap");

        GPUImage processor = new GPUImage(context);
        processor.setFilter(new GPUImageGrayscaleFilter());

        Bitmap processedBitmap = processor.getBitmapWithFilterApplied(bitmap);

        processor.setFilter(new GPUImageSketchFilter());

        processedBitmap = processor.getBitmapWithFilterApplied(processedBitmap);

        processor.setFilter(new GPUImageContrastFilter());

        processedBitmap = processor.getBitmapWithFilterApplied(processedBitmap);

        Intrinsics.checkNotNullExpressionValue(processedBitmap, "processedBitmap");

        return processedBitmap;
    }

    /**
     * Shows a non-cancelable dialog and runs segmentation asynchronously on a new client. It
     * reports through onResult either the foreground bitmap, or null when no foreground was
     * returned or the task failed.
     */
    public final void runBackgroundRemoval(Bitmap bitmap, Function1<? super Bitmap, Unit> onResult) {
        Intrinsics.checkNotNullParameter(bitmap, "bitmap");
        Intrinsics.checkNotNullParameter(onResult, "onResult");
        Log.d("modelCheck", "model download started");

        SharedPreferences preferences = sharedPreferences;
        if (preferences == null) {
            Intrinsics.throwUninitializedPropertyAccessException("sharedPreferences");
            throw null;
        }

        ProgressDialog progressDialog = new ProgressDialog(this);
        // The stored flag chooses the message: before any success the model may still need
        // downloading.
        progressDialog.setMessage(preferences.getBoolean("modelDownloaded", false)
                ? "Removing Background..."
                : "Downloading model...");
        progressDialog.setCancelable(false);
        progressDialog.show();

        // Rotation 0 treats the bitmap as already upright.
        InputImage image = InputImage.fromBitmap(bitmap, 0);
        Intrinsics.checkNotNullExpressionValue(image, "fromBitmap(bitmap, 0)");
        // Foreground output must be enabled here, or getForegroundBitmap has nothing to return.
        SubjectSegmenterOptions options = (new SubjectSegmenterOptions.Builder()).enableForegroundBitmap().build();
        Intrinsics.checkNotNullExpressionValue(options, "Builder()\n            .e…ap()\n            .build()");
        SubjectSegmenter segmenter = SubjectSegmentation.getClient(options);
        Intrinsics.checkNotNullExpressionValue(segmenter, "getClient(options)");

        Task task = segmenter.process(image);

        // The local class captures progressDialog and onResult from this call, so each removal
        // closes its own dialog and notifies its own callback.
        final class SegmentationCallback extends Lambda implements Function1 {
            SegmentationCallback() {
                super(1);
            }

            public final void onSegmentationResult(SubjectSegmentationResult maskResult) {
                Bitmap resultBitmap = maskResult.getForegroundBitmap();
                SharedPreferences prefs = OptionChooserActivity.this.sharedPreferences;
                if (prefs == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("sharedPreferences");
                    throw null;
                }
                // The flag is set on every success, even when no foreground was found, so later
                // dialogs say "Removing Background...".
                prefs.edit().putBoolean("modelDownloaded", true).apply();
                progressDialog.dismiss();
                if (resultBitmap != null) {
                    Log.d("modelCheck", "model download on success listener bitmap not null");
                    onResult.invoke(resultBitmap);
                } else {
                    Log.d("modelCheck", "model download on success listener bitmap null");
                    onResult.invoke(null);
                }

            }

            @Override
            public Object invoke(Object result) {
                this.onSegmentationResult((SubjectSegmentationResult) result);
                return Unit.INSTANCE;
            }
        }

        Function1 callback = new SegmentationCallback();
        // Task listeners added without an executor run on the main thread, which lets them touch
        // the dialog and views.
        task.addOnSuccessListener((result) -> {
            onModelSuccessDispatch(callback, result);
        }).addOnFailureListener((e) -> {
            onModelFailure(progressDialog, onResult, e);
        });
        // Each removal makes its own client, released once its task is done.
        task.addOnCompleteListener((done) -> segmenter.close());
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_option_chooser);


        // The same private preferences file that DrawingImageListActivity uses for its cache; here
        // only "modelDownloaded" is read and written.
        SharedPreferences sharedPreferences = this.getSharedPreferences(this.getPackageName(), Context.MODE_PRIVATE);
        Intrinsics.checkNotNullExpressionValue(sharedPreferences, "getSharedPreferences(pac…me, Context.MODE_PRIVATE)");
        this.sharedPreferences = sharedPreferences;


        View findViewById = findViewById(R.id.mainButtonsLayout);
        Intrinsics.checkNotNullExpressionValue(findViewById, "findViewById(R.id.mainButtonsLayout)");
        this.mainButtonsLayout = (LinearLayout) findViewById;
        findViewById = findViewById(R.id.removeBgButton);
        Intrinsics.checkNotNullExpressionValue(findViewById, "findViewById(R.id.removeBgButton)");
        this.removeBgButton = (LinearLayout) findViewById;
        findViewById = findViewById(R.id.sketchConvertButton);
        Intrinsics.checkNotNullExpressionValue(findViewById, "findViewById(R.id.sketchConvertButton)");
        this.sketchConvertButton = (LinearLayout) findViewById;
        findViewById = findViewById(R.id.arDrawingButton);
        Intrinsics.checkNotNullExpressionValue(findViewById, "findViewById(R.id.arDrawingButton)");
        this.arDrawingButton = (LinearLayout) findViewById;
        findViewById = findViewById(R.id.canvasDrawingButton);
        Intrinsics.checkNotNullExpressionValue(findViewById, "findViewById(R.id.canvasDrawingButton)");
        this.canvasDrawingButton = (LinearLayout) findViewById;
        findViewById = findViewById(R.id.sample_image);
        Intrinsics.checkNotNullExpressionValue(findViewById, "findViewById(R.id.sample_image)");
        this.sampleImage = (ImageView) findViewById;
        findViewById = findViewById(R.id.checkImageView);
        Intrinsics.checkNotNullExpressionValue(findViewById, "findViewById(R.id.checkImageView)");
        this.checkImageView = (ImageView) findViewById;

        // The extra selects gallery mode; when it is absent, the screen loads the link passed as
        // "imageLink".
        boolean fromGallery = this.getIntent().getBooleanExtra("fromGallery", false);
        if (fromGallery) {
            // The picker result arrives in onImagePicked through the launcher's callback.
            this.imagePickerLauncher.launch("image/*");
        } else {
            this.imageLink = String.valueOf(this.getIntent().getStringExtra("imageLink"));
            LinearLayout buttonsLayout = this.mainButtonsLayout;
            if (buttonsLayout == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mainButtonsLayout");
                throw null;
            }

            // In link mode the main button row is hidden, while the AR and canvas listeners below
            // are still attached.
            buttonsLayout.setVisibility(View.GONE);
            boolean hasLink = true;
            if (this.imageLink.length() <= 0) {
                hasLink = false;
            }

            if (hasLink) {
                // override with fitCenter scales the image to fit within 1024×1024 and keeps its
                // aspect ratio; for example, a 2048×1536 source becomes 1024×768.
                RequestBuilder requester = Glide.with(this)
                        .asBitmap().load(this.imageLink).override(1024, 1024).fitCenter();

                // A CustomTarget is used because the bitmap must go both into finalBitmap and into
                // the view.
                requester.into(new CustomTarget<Bitmap>() {
                    @Override
                    public void onLoadCleared(Drawable placeholder) {
                    }

                    @Override
                    public void onLoadFailed(Drawable errorDrawable) {
                        super.onLoadFailed(errorDrawable);
                        Log.d("imageFailed", "image failed to load in glide");
                    }

                    @Override
                    public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                        Intrinsics.checkNotNullParameter(resource, "resource");
                        // In link mode this is the only place that assigns finalBitmap.
                        finalBitmap = resource;
                        ImageView imageView = sampleImage;
                        if (imageView == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("sample_image");
                            throw null;
                        }
                        imageView.setImageBitmap(resource);
                    }
                });
            }
        }

        LinearLayout arButton = this.arDrawingButton;
        if (arButton == null) {
            Intrinsics.throwUninitializedPropertyAccessException("arDrawingButton");
            throw null;
        }

        // The AR and canvas buttons are wired in both modes.
        arButton.setOnClickListener((view) -> {
            onArClick(this, view);
        });
        View canvasButton = this.canvasDrawingButton;
        if (canvasButton != null) {
            canvasButton.setOnClickListener((view) -> {
                onCanvasClick(this, view);
            });
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("canvasDrawingButton");
            throw null;
        }
    }


    /**
     * Every export overwrites the same "temp_bitmap.png" in the cache directory. PNG is lossless,
     * so the quality argument of 100 has no effect.
     */
    public final Uri saveBitmapToUri(Context context, Bitmap bitmap) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(bitmap, "bitmap");

        try {
            File file = new File(context.getCacheDir(), "temp_bitmap.png");
            FileOutputStream stream = new FileOutputStream(file);
            Throwable failure = null;

            try {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            } catch (Throwable e) {
                failure = e;
                throw e;
            } finally {
                // Closes the stream; if compress threw, any close failure is added to that
                // exception as suppressed instead of replacing it.
                CloseableKt.closeFinally(stream, failure);
            }

            // The authority must match a FileProvider declared in the manifest whose paths cover
            // the cache directory, or getUriForFile throws IllegalArgumentException.
            Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".my.package.name.provider", file);
            Intrinsics.checkNotNullExpressionValue(uri, "getUriForFile(\n         …           file\n        )");
            return uri;
        } catch (Throwable thrown) {
            // Any failure, such as an IOException from opening the file, propagates unchecked out
            // of the click handler that called this method.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions without declaring them.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so no ClassCastException occurs and the original
        // throwable leaves unchanged; the RuntimeException return type only lets callers write
        // throw sneakyThrow(...).
        throw (T) thrown;
    }

    {
        // Registration happens here because registerForActivityResult must be called before the
        // activity reaches STARTED.
        this.imagePickerLauncher = this.registerForActivityResult(new GetContent(),
                uri -> OptionChooserActivity.onImagePicked(this, uri));
    }
}
