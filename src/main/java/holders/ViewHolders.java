package holders;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Plain RecyclerView holder around a given view, plus empty and spacer rows.
 */
public class ViewHolders extends RecyclerView.ViewHolder {

    public ViewHolders(View itemView) {
        super(itemView);
    }

    public static ViewHolders of(View view) {
        // a view moved between holders must leave its old parent first
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        return new ViewHolders(view);
    }

    /**
     * An empty row of no height.
     */
    public static ViewHolders createEmpty(ViewGroup parent) {
        return ofSpacer(parent, 0);
    }

    /**
     * An empty row of the given height in pixels.
     */
    public static ViewHolders ofSpacer(ViewGroup parent, int heightPx) {
        View view = new View(parent.getContext());
        view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, heightPx));
        return new ViewHolders(view);
    }

    public View getView() {
        return itemView;
    }
}
