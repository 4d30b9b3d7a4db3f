/*
 * Receives the result of OptionChooserActivity.runBackgroundRemoval as a one-argument Kotlin
 * function. A non-null bitmap is shown in the sample image through Glide and written to the
 * activity's finalBitmap, its processing flag and the shared ObjectRef. A null result, passed on a
 * segmentation failure or an empty foreground, only shows a toast. invoke adapts the untyped
 * Function1 call to onBitmapResult.
 */
package com.ixnonor.crafts.drawing_overlay;

import android.graphics.Bitmap;
import android.widget.ImageView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Ref.ObjectRef;

import kotlin.Unit;

final class ModelResultCallback extends Lambda implements Function1 {
    final OptionChooserActivity activity;
    /**
     * A mutable holder shared with the remove-background click listener; it is overwritten with
     * the cut-out result.
     */
    final ObjectRef bitmapRef;

    ModelResultCallback(OptionChooserActivity activity, ObjectRef bitmap) {
        super(1);
        this.activity = activity;
        this.bitmapRef = bitmap;
    }

    public final void onBitmapResult(Bitmap result) {
        if (result != null) {
            RequestBuilder requester = Glide.with(this.activity).load(result).fitCenter();
            ImageView imageView = OptionChooserActivity.getSampleImage(this.activity);
            if (imageView != null) {
                requester.into(imageView);
                // Once this flag is true, onRemoveBgClick ignores further clicks.
                OptionChooserActivity.setProcessing(this.activity, true);
                OptionChooserActivity.setFinalBitmap(this.activity, result);
                this.bitmapRef.element = result;
            } else {
                Intrinsics.throwUninitializedPropertyAccessException("sample_image");
                throw null;
            }
        } else {
            Toast.makeText(this.activity, "Model is downloading, please try again in a few seconds.", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public Object invoke(Object result) {
        // The cast assumes the caller passes a Bitmap or null.
        this.onBitmapResult((Bitmap) result);
        return Unit.INSTANCE;
    }
}
