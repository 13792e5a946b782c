package zc;

import android.os.Bundle;

import androidx.annotation.NonNull;

/**
 * One category page of the main screen: the article list of the category set by the pager
 * adapter.
 */
public class CategoryFragment extends ArticleListFragment {

    private static final String KEY_CATEGORY = "cat";

    private int categoryId = -1;

    public CategoryFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // a restored page knows its category before the adapter sets it again
        if (savedInstanceState != null && categoryId < 0) {
            categoryId = savedInstanceState.getInt(KEY_CATEGORY, -1);
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_CATEGORY, categoryId);
    }

    /**
     * A changed category drops the list shown so far and loads the new one.
     */
    public void setCategoryId(int categoryId) {
        if (this.categoryId != categoryId) {
            this.categoryId = categoryId;
            reload();
        }
    }

    /**
     * Returns false when the list was already at the top.
     */
    public boolean scrollToTop(boolean animate) {
        return scrollListToTop(animate);
    }

    @Override
    int getListCategoryId() {
        return categoryId;
    }
}
