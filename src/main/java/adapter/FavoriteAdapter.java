/*
 * Binds a list of image file paths to rows of thumbnails, each loaded from disk with Glide.
 * Tapping a row starts AnimeGeneratorActivity with the flag fromFavorites and that row's path. The
 * adapter reads the caller's list directly, so whoever changes that list must notify the adapter
 * afterwards.
 */
package adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.ixnonor.crafts.animegenerator.AnimeGeneratorActivity;

import java.io.File;
import java.util.List;

import rstream.diy.papercrafts.R;

/** Shows each saved favourite image file; a tap opens it in the generator's favourites page. */
public class FavoriteAdapter extends RecyclerView.Adapter<FavoriteAdapter.ViewHolder> {

    /**
     * Held by reference, not copied; row i in the view is paths.get(i).
     */
    private final List<String> paths;
    private final Activity activity;

    public FavoriteAdapter(List<String> paths, Activity activity) {
        this.paths = paths;
        this.activity = activity;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_favorite, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        String path = paths.get(position);
        // The file is loaded through Glide tied to the activity, so loading follows that
        // activity's lifecycle.
        Glide.with(activity).load(new File(path)).into(holder.image);
        // A new listener is set on every bind and captures this position's path, so a recycled row
        // never opens the path it showed before.
        holder.itemView.setOnClickListener(v -> {
            Intent intent = new Intent(activity, AnimeGeneratorActivity.class);
            intent.putExtra("fromFavorites", true);
            intent.putExtra("favFilePath", path);
            activity.startActivity(intent);
        });
    }

    @Override
    public int getItemCount() {
        return paths.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView image;

        ViewHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.favImage);
        }
    }
}
