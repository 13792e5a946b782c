package zc;

/**
 * Home page of the main screen (pager position 0): the home article list, category 0 on the
 * server. A refresh also reloads the category list and lets the host rebuild its tabs.
 */
public class HomeFragment extends ArticleListFragment {

    /**
     * Implemented by the screen hosting the home page (MainActivity).
     */
    public interface Host {

        /** Rebuilds the tabs from the category store. */
        void reloadCategories();

        /** Refreshes the drawer, the brand banner and all pages. */
        void refreshAll();

        /** Moves the pager to the given position. */
        void selectTab(int position);
    }

    private Host host;

    public HomeFragment() {
    }

    public void setHost(Host host) {
        this.host = host;
    }

    public void scrollToTop(boolean animate) {
        scrollListToTop(animate);
    }

    @Override
    int getListCategoryId() {
        return 0;
    }

    @Override
    void onRefreshed() {
        if (host != null) {
            host.reloadCategories();
        }
    }
}
