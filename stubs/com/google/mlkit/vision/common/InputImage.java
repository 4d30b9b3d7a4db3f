// Stand-in for ML Kit's InputImage (not served here): wraps the bitmap to analyse.
package com.google.mlkit.vision.common;

import android.graphics.Bitmap;

public final class InputImage {

    private final Bitmap bitmap;

    private InputImage(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /**
     * The rotation tells a detector how to turn the image upright; the stand-in segmenter works
     * pixel by pixel in the bitmap's own layout, so it does not need it.
     */
    public static InputImage fromBitmap(Bitmap bitmap, int rotationDegrees) {
        return new InputImage(bitmap);
    }

    public Bitmap getBitmapInternal() {
        return bitmap;
    }
}
