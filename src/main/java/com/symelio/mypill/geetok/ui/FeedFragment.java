/*
 * Shows one feed tab as a pull-to-refresh list whose rows ListViewAdapter builds from whatever
 * FeedProvider holds for the tab's FeedView when the view is created. The fragment loads nothing
 * itself. The host activity, cast to FeedDelegate, supplies the row handler and is asked to reload
 * on pull, to fetch more when the list reaches its end, and to log in when a Notifications tab is
 * shown to a logged-out user. The host then calls notifyDataChanged or deletePost, which need
 * onCreateView to have run first because adapter is set there.
 */
package com.symelio.mypill.geetok.ui;

import android.app.Fragment;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.Button;
import android.widget.ListView;

import com.symelio.mypill.R;
import com.symelio.mypill.geetok.backend.GeetokConnector;
import com.symelio.mypill.geetok.feed.FeedProvider;
import com.symelio.mypill.geetok.feed.FeedProvider.FeedView;
import com.symelio.mypill.geetok.feed.FeedProvider.Perspective;
import com.symelio.mypill.geetok.feed.QueryResult;
import com.symelio.mypill.geetok.ui.FeedActivity.CellHandler;
import com.symelio.mypill.utils.Utils;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

public class FeedFragment extends Fragment implements OnScrollListener {

    private static final String ARG_CATEGORY = "category";
    private static final String ARG_PERSPECTIVE = "sort";
    private static final String ARG_POSITION = "position";
    /**
     * Value of firstVisibleItem + visibleItemCount at the last load request, kept so that one
     * end-of-list position triggers only one load.
     */
    private int previousLast = 0;
    private PullToRefreshListView ptrListView;
    private ListViewAdapter adapter;
    /**
     * Index of this tab, passed back to every FeedDelegate call so the host knows which fragment
     * asked.
     */
    private int position;
    private FeedView feedView;

    /**
     * Returns a new instance of this fragment for the given position and feed view.
     */
    public static FeedFragment newInstance(int position, FeedView feedView) {
        // FeedView is stored as two enum ordinals in the arguments Bundle, which Android keeps
        // when it recreates the fragment, and onCreateView rebuilds it from them.
        FeedFragment fragment = new FeedFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_POSITION, position);
        args.putInt(ARG_CATEGORY, feedView.category.ordinal());
        args.putInt(ARG_PERSPECTIVE, feedView.perspective.ordinal());
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Android recreates fragments through this public no-argument constructor, so all state must
     * come from the arguments set in newInstance.
     */
    public FeedFragment() {
    }

    public FeedDelegate getFeedDelegate() {
        // The host activity must implement FeedDelegate, or this cast throws ClassCastException.
        return ((FeedDelegate) getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.geetok_feed_fragment, container, false);
        Bundle args = getArguments();
        position = args.getInt(ARG_POSITION);
        feedView = new FeedView(args.getInt(ARG_CATEGORY), args.getInt(ARG_PERSPECTIVE));

        // The adapter is built from a snapshot of the provider's posts at this moment. A missing
        // result becomes an empty QueryResult so the adapter takes its feed branch instead of the
        // branch that yields only a new-post row.
        QueryResult query = FeedProvider.getPosts(feedView);
        if (query == null)
            query = new QueryResult();
        adapter = ListViewAdapter.createAdapter(inflater, getActivity(), feedView, query, null, null, 0, getFeedDelegate()
                .createPostListViewItemHandler(feedView), null);

        ptrListView = (PullToRefreshListView) rootView.findViewById(R.id.geetok_listview);

        ptrListView.setOnRefreshListener(new PullToRefreshHandler());

        ListView listView = ptrListView.getRefreshableView();
        listView.setAdapter(adapter);
        listView.setOnScrollListener(this);
        listView.setDividerHeight(0);
        listView.setDivider(new ColorDrawable(android.R.color.transparent));
        listView.setBackgroundColor(getResources().getColor(R.color.geetok_background));

        View loginRequiredView = rootView.findViewById(R.id.login_required);
        Button loginRequiredButton = (Button) rootView.findViewById(R.id.login_required_button);

        // A Notifications tab without a login swaps the list for the login prompt. Every other
        // case, logged in or not, shows the list.
        boolean loggedin = GeetokConnector.isLoggedIn(getActivity(), true);
        if (feedView.perspective == Perspective.Notifications && !loggedin) {
            ptrListView.setVisibility(View.GONE);
            loginRequiredView.setVisibility(View.VISIBLE);
            loginRequiredButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The host is told which tab asked, presumably so it can reload that tab after
                    // login.
                    getFeedDelegate().loginForFragment(position);
                }
            });
        } else {
            ptrListView.setVisibility(View.VISIBLE);
            loginRequiredView.setVisibility(View.GONE);
        }

        return rootView;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Reacts only when the scrolled view carries the geetok_listview id.
        switch (view.getId()) {
            case R.id.geetok_listview:

                // Determine if the last item is visible.
                final int lastItem = firstVisibleItem + visibleItemCount;

                // For example, 10 rows with rows 6 to 9 visible give 6 + 4 = 10, so a load is
                // requested and previousLast becomes 10. Further scroll events at 10 do nothing
                // until more rows raise the total. An empty list gives 0 == 0, but previousLast
                // starts at 0, so no request is made.
                if (lastItem == totalItemCount && previousLast != lastItem) { // to avoid multiple calls for last item
                    previousLast = lastItem;
                    Log.d(Utils.getGTLogTag(this), "Last item reached, loading next bulk of posts");
                    getFeedDelegate().loadNextFragmentData(position);
                }
        }
    }

    public void notifyDataChanged() {
        Log.v(Utils.getGTLogTag(this), "Updating fragment " + position + " listview");
        // Only redraws the adapter's existing row items. The rows are not rebuilt from
        // FeedProvider here.
        adapter.notifyDataSetChanged();
    }

    public void deletePost(String postId) {
        adapter.deletePost(postId);
    }

    private class PullToRefreshHandler implements OnRefreshListener<ListView> {
        @Override
        public void onRefresh(PullToRefreshBase<ListView> refreshView) {
            // The true flag asks the host for a clean reload. The refresh indicator is closed as
            // soon as this call returns.
            getFeedDelegate().loadFragmentData(position, true);
            ptrListView.onRefreshComplete();
        }
    }

    /**
     * Contract the host activity must implement. The fragment only requests work through it and
     * never fetches data itself.
     */
    public interface FeedDelegate {
        CellHandler createPostListViewItemHandler(FeedView feedView);

        void loginForFragment(int position);

        void loadFragmentData(int position, boolean shouldClean);

        void loadNextFragmentData(int position);
    }
}
