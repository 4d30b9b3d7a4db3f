package tracing;

import java.util.List;

/** One tracing category: its title, its name and the image URLs it offers. */
public class CategoryItem {

    private final String category;
    private final String name;
    private final List<String> images;

    public CategoryItem(String category, String name, List<String> images) {
        this.category = category;
        this.name = name;
        this.images = images;
    }

    public String getCategory() {
        return category;
    }

    /** The first image URL, or "" when the category has none. */
    public String getImage() {
        return images.isEmpty() ? "" : images.get(0);
    }
}
