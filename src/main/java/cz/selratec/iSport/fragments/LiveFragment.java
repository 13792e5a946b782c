/*
 * Lists live matches with pull-to-refresh. loadLive fills a list off the main thread through
 * App.getSettings().fetchLiveMatches, then hands it to MatchListAdapter and sets the adapter on
 * the list again after each load. Tapping the logo scrolls back to the top.
 */
package cz.selratec.iSport.fragments;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import cz.selratec.iSport.App;
import cz.dornetix.isport.MainActivity;
import cz.selratec.iSport.R;
import cz.selratec.iSport.model.MatchListAdapter;

import java.util.ArrayList;

/**
 * Fragment zobrazujici seznam zapasu.
 */
public class LiveFragment extends Fragment {
    private ListView listView;
    private MatchListAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_live, container, false);

        // The cast requires the hosting activity to be MainActivity.
        adapter = new MatchListAdapter((MainActivity) getActivity());
        listView = (ListView) rootView.findViewById(R.id.listview);

        final SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh);
        swipeRefreshLayout.setColorSchemeResources(R.color.red);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull always shows the spinner and passes true on to the fetch.
                loadLive(swipeRefreshLayout, true, getActivity());
            }
        });

        View emptyView = rootView.findViewById(R.id.empty_view);
        listView.setEmptyView(emptyView);

        // logo presune list na zacatek
        View logoView = rootView.findViewById(R.id.logo);
        logoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listView.smoothScrollToPosition(0);
            }
        });

        emptyView.setVisibility(View.GONE);

        // After recreation the load runs without the swipe spinner, and the same false value also
        // goes to fetchLiveMatches.
        if (savedInstanceState != null) {
            loadLive(swipeRefreshLayout, false, getActivity());
        } else {
            loadLive(swipeRefreshLayout, true, getActivity());
        }

        return rootView;
    }

    /**
     * progressActive both decides whether the spinner starts and is passed to the fetch; the
     * spinner is switched off at the end either way.
     */
    public void loadLive(final SwipeRefreshLayout swipeRefreshLayout, final boolean progressActive, final Context ctx) {
        // Raw list filled in doInBackground and read only in onPostExecute.
        final ArrayList matches = new ArrayList();
        AsyncTask<Void, Void, Integer> fetchTask = new AsyncTask<Void, Void, Integer>() {
            @Override
            protected void onPreExecute() {
                if (progressActive) {
                    swipeRefreshLayout.setRefreshing(true);
                }
                super.onPreExecute();
            }

            protected Integer doInBackground(Void... x) {
                return App.getSettings().fetchLiveMatches(matches,
                        progressActive, ctx);
            }

            protected void onPostExecute(Integer result) {
                super.onPostExecute(result);
                adapter.setMatches(matches);
                // The adapter is attached only after a load completes, so the list shows nothing
                // before the first one.
                listView.setAdapter(adapter);
                // Called unconditionally, unlike the start in onPreExecute.
                swipeRefreshLayout.setRefreshing(false);
            }
        };
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            fetchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            fetchTask.execute();
        }
    }
}
