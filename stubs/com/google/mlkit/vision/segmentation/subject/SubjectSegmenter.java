// Stand-in for ML Kit's SubjectSegmenter (not served here).
package com.google.mlkit.vision.segmentation.subject;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.common.InputImage;

import java.io.Closeable;

public interface SubjectSegmenter extends Closeable {

    Task<SubjectSegmentationResult> process(InputImage image);

    /** The stand-in holds no model, so there is nothing to release. */
    @Override
    default void close() {
    }
}
