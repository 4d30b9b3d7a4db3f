// Stand-in for ML Kit's SubjectSegmentationResult (not served here).
package com.google.mlkit.vision.segmentation.subject;

import android.graphics.Bitmap;

public final class SubjectSegmentationResult {

    private final Bitmap foregroundBitmap;

    SubjectSegmentationResult(Bitmap foregroundBitmap) {
        this.foregroundBitmap = foregroundBitmap;
    }

    /** Null unless the options enabled the foreground bitmap, as in the library. */
    public Bitmap getForegroundBitmap() {
        return foregroundBitmap;
    }
}
