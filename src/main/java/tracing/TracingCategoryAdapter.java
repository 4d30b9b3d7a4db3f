/*
 * Binds a list of CategoryItem values to RecyclerView rows. Each row shows the category title and
 * its first image, loaded through Glide with the activity as owner. A tap starts
 * OptionChooserActivity, passing that same image URL under the "imageLink" extra.
 */
package tracing;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.ixnonor.crafts.drawing_overlay.OptionChooserActivity;

import java.util.List;

import rstream.diy.papercrafts.R;

/** Lists tracing categories; a tap opens the option chooser on the category's first image. */
public class TracingCategoryAdapter extends RecyclerView.Adapter<TracingCategoryAdapter.ViewHolder> {

    /**
     * Held as given, not copied; each position passed to onBindViewHolder indexes straight into
     * it.
     */
    private final List<CategoryItem> items;
    /**
     * Serves both as Glide's lifecycle owner and as the context that starts the chooser screen.
     */
    private final Activity activity;

    public TracingCategoryAdapter(List<CategoryItem> items, Activity activity) {
        this.items = items;
        this.activity = activity;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_tracing_category, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        CategoryItem item = items.get(position);
        holder.name.setText(item.getCategory());
        Glide.with(activity).load(item.getImage()).into(holder.image);
        // The listener captures this row's item and is set again on every bind, so a recycled row
        // never opens the category it showed before.
        holder.itemView.setOnClickListener(v -> {
            Intent intent = new Intent(activity, OptionChooserActivity.class);
            intent.putExtra("imageLink", item.getImage());
            activity.startActivity(intent);
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Looks up the two child views once per inflated row, so binding does not search the layout
     * again.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView name;
        final ImageView image;

        ViewHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.categoryName);
            image = itemView.findViewById(R.id.categoryImage);
        }
    }
}
