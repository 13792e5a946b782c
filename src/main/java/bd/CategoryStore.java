package bd;

import cz.dornetix.isport.model.Category;

import java.util.ArrayList;

/**
 * The category list of the main screen, filled from the server by Api.loadCategories. The tabs
 * read it on the main thread, so the list is swapped as a whole.
 */
public class CategoryStore {

    private volatile ArrayList<Category> categories = new ArrayList<>();

    public Iterable<Category> getCategories() {
        return categories;
    }

    /**
     * Null when the index is outside the list.
     */
    public Category getCategory(int index) {
        final ArrayList<Category> list = categories;
        if (index < 0 || index >= list.size()) {
            return null;
        }
        return list.get(index);
    }

    public void setCategories(ArrayList<Category> list) {
        categories = list;
    }
}
