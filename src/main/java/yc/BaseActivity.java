package yc;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import cd.OnboardingTracker;
import cz.selratec.iSport.R;

/**
 * Base of the app's screens: lays the content out under the system bars and reports the bar
 * sizes to onInsetsChanged, sets up the toolbar, applies the theme and reports visibility.
 */
public class BaseActivity extends AppCompatActivity {

    private View insetsRoot;

    /**
     * Draws the window edge to edge and reports the system bar insets of root to
     * onInsetsChanged, now and whenever they change.
     */
    public void setupInsets(View root) {
        insetsRoot = root;
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        ViewCompat.setOnApplyWindowInsetsListener(root, (v, windowInsets) -> {
            Insets bars = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
            onInsetsChanged(bars.top, bars.bottom);
            return windowInsets;
        });
        ViewCompat.requestApplyInsets(root);
    }

    /**
     * Asks for the insets again (they come back through onInsetsChanged).
     */
    public void refreshInsets() {
        if (insetsRoot != null) {
            ViewCompat.requestApplyInsets(insetsRoot);
        }
    }

    /**
     * Status bar height (top) and navigation bar height (bottom) in pixels; subclasses pad their
     * views with them.
     */
    public void onInsetsChanged(int top, int bottom) {
    }

    /**
     * Toolbar with an up arrow; the toolbar's own title is hidden when the layout has a title
     * view of its own.
     */
    public void setupActionBar(ActionBar actionBar) {
        if (actionBar == null) return;
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(!(findViewById(R.id.title) instanceof TextView));
    }

    /**
     * Applies the day/night setting.
     */
    public void applyTheme() {
        AppCompatDelegate.setDefaultNightMode(OnboardingTracker.getNightMode(this));
    }

    /**
     * Sets the activity title again (after resume), so the window and the toolbar show it.
     */
    public void refreshTitle() {
        setTitle(getTitle());
    }

    /**
     * Called with true when the screen becomes visible (onStart) and false when it is hidden
     * (onStop).
     */
    public void onVisibilityChanged(boolean isVisible) {
    }

    @Override
    protected void onStart() {
        super.onStart();
        onVisibilityChanged(true);
    }

    @Override
    protected void onStop() {
        super.onStop();
        onVisibilityChanged(false);
    }
}
