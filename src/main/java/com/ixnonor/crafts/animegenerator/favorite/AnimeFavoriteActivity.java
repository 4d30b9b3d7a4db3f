/*
 * Shows the saved favorite images in a grid over a blurred background. onCreate reads a JSON array
 * of strings from the app's private preferences and copies it into a list. It then picks one or
 * two grid columns from the list size and hands the list to FavoriteAdapter for display.
 */
package com.ixnonor.crafts.animegenerator.favorite;

import com.bumptech.glide.load.engine.DiskCacheStrategy;

import adapter.FavoriteAdapter;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import rstream.diy.papercrafts.R;

import jp.wasabeef.glide.transformations.BlurTransformation;

public final class AnimeFavoriteActivity extends AppCompatActivity {
   /**
    * Decodes an image from the app's assets and returns null when the file can't be opened or
    * read, so the caller can skip the background. Try-with-resources closes the stream either way.
    */
   private final Bitmap loadAssetBitmap(String fileName) {
      Bitmap bitmap;
      try (InputStream stream = this.getAssets().open(fileName)) {
         bitmap = BitmapFactory.decodeStream(stream);
      } catch (IOException e) {
         e.printStackTrace();
         bitmap = null;
      }
      return bitmap;
   }

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.setContentView(R.layout.activity_anime_favorite);
      TextView headingView = this.findViewById(R.id.tvHeading);
      RecyclerView recyclerView = this.findViewById(R.id.recyclerView);
      ImageView bgImageView = this.findViewById(R.id.bgImageView);

      try {
         Bitmap background = this.loadAssetBitmap("ai-anime-art-web/anime-aiart-images/image-gen-bg.png");
         if (background != null) {
            // The decoded bitmap is blurred with radius 25 at sampling 3, and both of Glide's
            // caches are bypassed for it.
            Glide.with(this).load(background).centerCrop().diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).transform(new BlurTransformation(25, 3)).into(bgImageView);
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

      headingView.setText("Favorites");
      SharedPreferences prefs = this.getSharedPreferences(this.getPackageName(), MODE_PRIVATE);
      // Favorites are stored under this key as one JSON array string. The default "[]" gives an
      // empty list, which gets the two-column grid.
      String favoritesJson = prefs.getString("animeImageFavorites", "[]");
      List<String> favorites = new ArrayList<>();
      try {
         JSONArray favoritesArray = new JSONArray(favoritesJson);
         int count = favoritesArray.length();

         for(int i = 0; i < count; ++i) {
            String favorite = favoritesArray.getString(i);
            favorites.add(favorite);
         }
      } catch (JSONException e) {
         // Stored text that doesn't parse as a JSON array ends the activity with an unchecked
         // exception.
         throw new RuntimeException(e);
      }

      // A single favorite fills the whole width
      int spanCount;
      if (favorites.size() == 1) {
         spanCount = 1;
      } else {
         spanCount = 2;
      }

      recyclerView.setLayoutManager(new GridLayoutManager(this, spanCount));
      recyclerView.setAdapter(new FavoriteAdapter(favorites, this));
   }
}
