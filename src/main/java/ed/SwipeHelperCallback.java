package ed;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * ItemTouchHelper callback that only reports swipes: dragging moves nothing, and a swiped row's
 * adapter position goes to the SwipeListener, which removes the row itself.
 */
public class SwipeHelperCallback extends ItemTouchHelper.SimpleCallback {

    public interface SwipeListener {
        void onSwiped(int position);
    }

    private SwipeListener swipeListener;

    public SwipeHelperCallback(int dragDirs, int swipeDirs) {
        super(dragDirs, swipeDirs);
    }

    public void setSwipeListener(SwipeListener listener) {
        this.swipeListener = listener;
    }

    @Override
    public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder,
                          @NonNull RecyclerView.ViewHolder target) {
        return false;
    }

    @Override
    public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
        int position = viewHolder.getAdapterPosition();
        // A row that is already being removed has no position any more.
        if (swipeListener != null && position != RecyclerView.NO_POSITION) {
            swipeListener.onSwiped(position);
        }
    }
}
