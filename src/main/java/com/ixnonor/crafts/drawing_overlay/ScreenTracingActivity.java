/*
 * Opens the content URI passed as bitmap_uri, decodes it and shows it in tracingImage; without the
 * extra the layout is left as it is.
 */
package com.ixnonor.crafts.drawing_overlay;

import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;
import java.io.InputStream;

import rstream.diy.papercrafts.R;

/** Shows the image at "bitmap_uri" full screen, with the screen kept on, to trace over. */
public class ScreenTracingActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_screen_tracing);

        String bitmapUri = getIntent().getStringExtra("bitmap_uri");
        if (bitmapUri != null) {
            // The stream is closed once decoded; an IOException from opening or closing it is
            // rethrown unchecked and ends the activity's creation.
            try (InputStream input = getContentResolver().openInputStream(Uri.parse(bitmapUri))) {
                ImageView image = findViewById(R.id.tracingImage);
                image.setImageBitmap(BitmapFactory.decodeStream(input));
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
