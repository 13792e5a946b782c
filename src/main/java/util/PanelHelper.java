package util;

import android.view.View;

/**
 * Small view animations for panels.
 */
public class PanelHelper {

    /**
     * Fades the view out and then removes it from the layout (GONE).
     */
    public static void hide(final View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        view.animate().alpha(0f).setDuration(200).withEndAction(() -> {
            view.setVisibility(View.GONE);
            view.setAlpha(1f);
        });
    }
}
