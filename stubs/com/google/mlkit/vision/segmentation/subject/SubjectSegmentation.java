// Stand-in for ML Kit subject segmentation (not served here): instead of a model, the subject is
// every pixel that differs from the image's border colour; the rest becomes transparent.
package com.google.mlkit.vision.segmentation.subject;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.android.gms.tasks.Tasks;

public final class SubjectSegmentation {

    /** How far, per colour channel, a pixel may be from the border colour and still be background. */
    private static final int TOLERANCE = 24;

    private SubjectSegmentation() {
    }

    public static SubjectSegmenter getClient(SubjectSegmenterOptions options) {
        return image -> Tasks.forResult(new SubjectSegmentationResult(
                options.foregroundBitmap ? foreground(image.getBitmapInternal()) : null));
    }

    private static Bitmap foreground(Bitmap input) {
        int width = input.getWidth();
        int height = input.getHeight();
        int[] pixels = new int[width * height];
        input.getPixels(pixels, 0, width, 0, 0, width, height);

        // The border colour is the average of the edge pixels.
        long red = 0;
        long green = 0;
        long blue = 0;
        int count = 0;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if (y == 0 || x == 0 || y == height - 1 || x == width - 1) {
                    int pixel = pixels[y * width + x];
                    red += Color.red(pixel);
                    green += Color.green(pixel);
                    blue += Color.blue(pixel);
                    count++;
                }
            }
        }
        int borderRed = (int) (red / count);
        int borderGreen = (int) (green / count);
        int borderBlue = (int) (blue / count);

        for (int i = 0; i < pixels.length; i++) {
            int pixel = pixels[i];
            if (Math.abs(Color.red(pixel) - borderRed) <= TOLERANCE
                    && Math.abs(Color.green(pixel) - borderGreen) <= TOLERANCE
                    && Math.abs(Color.blue(pixel) - borderBlue) <= TOLERANCE) {
                pixels[i] = Color.TRANSPARENT;
            }
        }
        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        output.setPixels(pixels, 0, width, 0, 0, width, height);
        return output;
    }
}
