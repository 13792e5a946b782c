package cz.selratec.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cz.selratec.iSport.R;

/**
 * A list that refreshes when pulled down at its top. A header above the first row grows with the
 * pull; let go past the threshold, it shows that the list is refreshing and calls the listener,
 * until onRefreshComplete. setRefreshing starts a refresh from code. While refresh is disabled,
 * pulling does nothing.
 */
public class PullToRefreshListView extends ListView {

	public interface OnRefreshListener {
		void onRefresh(PullToRefreshListView listView);
	}

	private TextView header;
	private OnRefreshListener listener;
	private ListAdapter customAdapter;
	private boolean refreshEnabled = true;
	private boolean scrollEnabled = true;
	private boolean refreshing;
	private float downY = -1;
	private int pull;
	private int threshold;

	public PullToRefreshListView(Context context) {
		super(context);
		init();
	}

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public PullToRefreshListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		threshold = (int) (60 * getResources().getDisplayMetrics().density);
		header = new TextView(getContext());
		header.setGravity(Gravity.CENTER);
		header.setText(R.string.pull_to_refresh);
		addHeaderView(header, null, false);
		setHeaderHeight(0);
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		customAdapter = adapter;
		super.setAdapter(adapter);
	}

	/**
	 * The adapter that was set (getAdapter gives the list's wrapper with the header).
	 */
	public ListAdapter getCustomAdapter() {
		return customAdapter;
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		this.listener = listener;
	}

	public void setRefreshEnabled(boolean enabled) {
		refreshEnabled = enabled;
	}

	/**
	 * A list that may not scroll ignores drags (taps still reach its rows).
	 */
	public void setScrollEnabled(boolean enabled) {
		scrollEnabled = enabled;
	}

	public void setRefreshing() {
		refreshing = true;
		header.setText(R.string.refreshing);
		setHeaderHeight(threshold);
		setSelection(0);
		if (listener != null) {
			listener.onRefresh(this);
		}
	}

	public void onRefreshComplete() {
		refreshing = false;
		header.setText(R.string.pull_to_refresh);
		setHeaderHeight(0);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!scrollEnabled && ev.getAction() == MotionEvent.ACTION_MOVE) {
			return true;
		}
		switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				pull = 0;
				downY = refreshEnabled && !refreshing && getFirstVisiblePosition() == 0 ? ev.getY() : -1;
				break;
			case MotionEvent.ACTION_MOVE:
				if (downY >= 0) {
					// the header follows half of the finger's way down
					pull = Math.max(0, (int) (ev.getY() - downY) / 2);
					header.setText(pull > threshold ? R.string.release_to_refresh : R.string.pull_to_refresh);
					setHeaderHeight(pull);
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (downY >= 0) {
					downY = -1;
					if (pull > threshold) {
						setRefreshing();
					} else {
						setHeaderHeight(0);
					}
				}
				break;
		}
		return super.onTouchEvent(ev);
	}

	private void setHeaderHeight(int height) {
		header.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, height));
	}
}
