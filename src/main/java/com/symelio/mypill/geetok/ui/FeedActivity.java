/*
 * Hosts the community feeds as one fragment per FeedProvider perspective, all added to one
 * container and switched by hiding all but the selected one, with the matching tab marked.
 * FeedProvider reads the posts and answers through the onFeedRead callbacks; a non-null result
 * makes that fragment rebuild from the cache by detaching and attaching it again. The connector is
 * started in onResume with a ConnectorHandler, which delivers its answers on the UI thread, and
 * likes and PostActivity launches go through CellHandler. A counter shared by feed reads, like
 * requests and connector answers keeps the progress bar running while any of them is pending.
 */
package com.symelio.mypill.geetok.ui;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.symelio.mypill.R;
import com.symelio.mypill.generic.controls.NavigationBar;
import com.symelio.mypill.geetok.backend.GeetokConnector;
import com.symelio.mypill.geetok.backend.requests.DoActionRequest;
import com.symelio.mypill.geetok.backend.requests.UndoActionRequest;
import com.symelio.mypill.geetok.dao.Post;
import com.symelio.mypill.geetok.dao.UserPost;
import com.symelio.mypill.geetok.feed.FeedProvider;
import com.symelio.mypill.geetok.feed.FeedProvider.FeedView;
import com.symelio.mypill.geetok.feed.QueryResult;
import com.symelio.mypill.logic.ServiceManager;
import com.bravomex.Bravomex;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

/**
 * The community screen: one FeedFragment per perspective (Recent, Popular, Notifications).
 */
public class FeedActivity extends Activity implements FeedFragment.FeedDelegate, FeedProvider.FeedReadListener,
        ConnectorHandler.ActivityListener {

    /**
     * Results with other request codes are only passed on to ServiceManager.
     */
    private static final int POST_ACTIVITY_REQUEST = 1;

    /** The tab of each perspective, in the order of FeedProvider.Perspective. */
    private static final int[] TAB_IDS = { R.id.feed_tab_recent, R.id.feed_tab_popular, R.id.feed_tab_notifications };

    private GeetokConnector connector;
    private FeedProvider feedProvider;
    /**
     * feedViews, fragments and TAB_IDS share one index, which is also the tag FeedProvider gets
     * and hands back in the onFeedRead callbacks.
     */
    private FeedView[] feedViews;
    private FeedFragment[] fragments;
    /**
     * Saved and restored under "position" so a recreated screen opens on the same tab.
     */
    private int currentPosition = 0;

    /**
     * Number of loading operations still pending. The bar runs while this is above zero.
     */
    private int progressBarCount = 0;
    private SmoothProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ServiceManager.getInstance().initServices(this);
        setContentView(R.layout.geetok_feed_activity);

        progressBar = (SmoothProgressBar) findViewById(R.id.loadingbar);

        connector = new GeetokConnector("GEETOK_API_KEY_PLACEHOLDER", Bravomex.getInstance().getPlatform()
                .getBravomexUDID());
        // This activity is both the context and the listener that receives read starts, ends and
        // results.
        feedProvider = new FeedProvider(this, connector, this);

        NavigationBar navigationBar = new NavigationBar(this, (ViewGroup) findViewById(R.id.feed_root), R.string.Community);
        // The current feed view goes along so PostActivity knows which category and perspective
        // the new post belongs to.
        navigationBar.addButton(R.drawable.navbar_new_post, null, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(FeedActivity.this, PostActivity.class);
                intent.setAction(PostActivity.ACTION_NEW_POST);
                putFeedView(intent, feedViews[currentPosition]);
                startActivityForResult(intent, POST_ACTIVITY_REQUEST);
            }
        });
        navigationBar.addSearchButton(R.drawable.navbar_search, R.drawable.navbar_cross, new SearchHandler());
        // The filter outlives the screen, so a search left active shows again.
        if (FeedProvider.getSearchText() != null) {
            navigationBar.setSearchText(FeedProvider.getSearchText());
        }

        if (savedInstanceState != null) {
            // Read before the fragment loop, because showOnly below uses it to pick the visible
            // fragment.
            currentPosition = savedInstanceState.getInt("position");
        }

        FeedProvider.Perspective[] perspectives = FeedProvider.Perspective.values();
        feedViews = new FeedView[perspectives.length];
        fragments = new FeedFragment[perspectives.length];
        FragmentManager fragmentManager = getFragmentManager();
        // All adds and the show and hide steps go into one transaction, so the fragments never
        // appear before one of them is chosen.
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        for (int i = 0; i < perspectives.length; i++) {
            // Every feed uses the General category; only the perspective differs.
            feedViews[i] = new FeedView(FeedProvider.Category.General, perspectives[i]);
            // A recreated activity gets its fragments back from the FragmentManager.
            fragments[i] = (FeedFragment) fragmentManager.findFragmentByTag("feed" + i);
            // Tags are "feed0", "feed1" and so on, matching the index, so a recreated activity
            // finds each fragment at its old position.
            if (fragments[i] == null) {
                fragments[i] = FeedFragment.newInstance(i, feedViews[i]);
                transaction.add(R.id.feed_container, fragments[i], "feed" + i);
            }
            findViewById(TAB_IDS[i]).setOnClickListener(new TabHandler(i));
        }
        showOnly(transaction, currentPosition);
        transaction.commit();
    }

    @Override
    protected void onResume() {
        super.onResume();
        ServiceManager.getInstance().activityResumed(this);

        // A new ConnectorHandler is made on every resume, including the return from PostActivity.
        connector.start(this, new ConnectorHandler(this, this, connector));
        // Served from the cache while it is fresh, which also shows what PostActivity changed.
        loadFragmentData(currentPosition, false);
    }

    /**
     * Stopped only here, not in onStop, so the registration that follows a login started from
     * this screen still completes while the login screen covers it.
     */
    @Override
    protected void onDestroy() {
        connector.shouldStop();
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("position", currentPosition);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ServiceManager.getInstance().onActivityResult(requestCode, resultCode, data);
        // A deleted, reported or ignored post leaves every feed.
        if (requestCode == POST_ACTIVITY_REQUEST && resultCode == PostActivity.RESULT_POST_DELETED && data != null) {
            for (FeedFragment fragment : fragments) {
                fragment.deletePost(data.getStringExtra(PostActivity.EXTRA_POST_ID));
            }
        }
    }

    /**
     * Only ordinals are sent, so the receiver maps them back by enum order; reordering Category or
     * Perspective would change what they mean, for example Popular now sent as 1.
     */
    private static void putFeedView(Intent intent, FeedView feedView) {
        intent.putExtra(PostActivity.EXTRA_POST_CATEGORY, feedView.category.ordinal());
        intent.putExtra(PostActivity.EXTRA_POST_PERSPECTIVE, feedView.perspective.ordinal());
    }

    private void selectFragment(int position) {
        // Set before the load below, so later searches and the new-post button act on this feed.
        currentPosition = position;
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        showOnly(transaction, position);
        transaction.commit();
        // shouldClean is false, so the provider may answer from its cache.
        loadFragmentData(position, false);
    }

    /**
     * Shows the fragment at position and hides the others, with its tab marked selected.
     */
    private void showOnly(FragmentTransaction transaction, int position) {
        // For position 2 of three, fragments 0 and 1 are hidden, 2 is shown and only tab 2 is
        // marked selected.
        for (int i = 0; i < fragments.length; i++) {
            if (i == position) {
                transaction.show(fragments[i]);
            } else {
                transaction.hide(fragments[i]);
            }
            findViewById(TAB_IDS[i]).setSelected(i == position);
        }
    }

    /**
     * The fragment builds its list from the cache when its view is created, so it is detached and
     * attached again to show what the cache holds now.
     */
    private void reloadFragment(int position) {
        // An answer posted before onDestroy may run after it.
        if (isDestroyed()) {
            return;
        }
        // commitAllowingStateLoss lets an answer that lands after onSaveInstanceState still run,
        // where commit would throw an IllegalStateException.
        getFragmentManager().beginTransaction().detach(fragments[position]).attach(fragments[position])
                .commitAllowingStateLoss();
    }

    /**
     * Recent and Popular are always readable; Notifications only when GeetokConnector reports a
     * login.
     */
    private boolean isFeedReadable(int position) {
        // Without a user the connector sends no notifications request and never answers.
        return feedViews[position].perspective != FeedProvider.Perspective.Notifications
                || GeetokConnector.isLoggedIn(this, true);
    }

    @Override
    public CellHandler createPostListViewItemHandler(FeedView feedView) {
        return new CellHandler(feedView);
    }

    @Override
    public void loginForFragment(int position) {
        // The position is not used; the connector's login covers every feed, and
        // registrationCompleted then refreshes the Notifications one.
        connector.login(true);
    }

    @Override
    public void loadFragmentData(int position, boolean shouldClean) {
        if (isFeedReadable(position)) {
            // readNext false asks for the first page; shouldClean is passed through from the
            // fragment.
            feedProvider.readPosts(position, feedViews[position], shouldClean, false);
        }
    }

    @Override
    public void loadNextFragmentData(int position) {
        if (isFeedReadable(position)) {
            // readNext true asks for the page after the one held, which FeedProvider keeps in the
            // result's cursor.
            feedProvider.readPosts(position, feedViews[position], false, true);
        }
    }

    @Override
    public void onFeedReadStart(int tag) {
        // Counted on the calling thread, while the matching end is posted to the UI thread.
        startLoadingIndication();
    }

    @Override
    public void onFeedReadEnd(int tag) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                stopLoadingIndication();
            }
        });
    }

    @Override
    public void onFeedReadResult(final int tag, final QueryResult queryResult, boolean fromCache, boolean readNext) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A null result reloads nothing; the loading count is still lowered through
                // onFeedReadEnd.
                if (queryResult != null) {
                    reloadFragment(tag);
                }
            }
        });
    }

    @Override
    public synchronized void startLoadingIndication() {
        // Two reads starting take the count from 0 to 1, which starts the bar, then to 2; the
        // first to end leaves 1 and the bar running, and the second reaches 0 and stops it.
        if (progressBarCount == 0) {
            progressBar.setVisibility(View.VISIBLE);
            progressBar.progressiveStart();
        }
        progressBarCount++;
    }

    @Override
    public synchronized void stopLoadingIndication() {
        // An extra stop at zero leaves the count at zero, so it can't go negative, and calls
        // progressiveStop again.
        if (progressBarCount > 0) {
            progressBarCount--;
        }
        if (progressBarCount == 0) {
            progressBar.progressiveStop();
        }
    }

    @Override
    public void registrationCompleted() {
        // The notifications feed shows its list instead of the login button now.
        for (int i = 0; i < feedViews.length; i++) {
            if (feedViews[i].perspective == FeedProvider.Perspective.Notifications) {
                reloadFragment(i);
                loadFragmentData(i, false);
            }
        }
    }

    @Override
    public void postChanged(FeedView feedView, Post post) {
        for (FeedFragment fragment : fragments) {
            // Every fragment is refreshed because the changed post may be shown in more than one
            // feed.
            fragment.notifyDataChanged();
        }
    }

    @Override
    public void postCreated(Post post) {
    }

    @Override
    public void postDeleted(Post post) {
    }

    @Override
    public void postArrived(UserPost post) {
    }

    private class TabHandler implements View.OnClickListener {
        private int position;

        private TabHandler(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View view) {
            selectFragment(position);
        }
    }

    private class SearchHandler implements NavigationBar.SearchListener {
        @Override
        public void onSearch(String searchText) {
            // Only the visible feed is loaded now; the others pick up the filter when their tab is
            // chosen, since selectFragment loads too.
            feedProvider.setFilter(FeedProvider.Filter.SearchText, searchText);
            loadFragmentData(currentPosition, false);
        }

        @Override
        public void onSearchClear() {
            // Clearing also reloads the visible feed, so its unfiltered posts show again.
            feedProvider.clearFilter();
            loadFragmentData(currentPosition, false);
        }
    }

    /**
     * Handles the rows of one feed's list.
     */
    public class CellHandler implements ListViewPost.CellListener {
        private FeedView feedView;

        public CellHandler(FeedView feedView) {
            this.feedView = feedView;
        }

        @Override
        public void onRowClicked(View view, FeedView feedView, Post post) {
            // The post id and its feed view let PostActivity find the post; a deleted post comes
            // back through onActivityResult.
            Intent intent = new Intent(FeedActivity.this, PostActivity.class);
            intent.setAction(PostActivity.ACTION_VIEW_POST);
            intent.putExtra(PostActivity.EXTRA_POST_ID, post.id);
            putFeedView(intent, feedView);
            startActivityForResult(intent, POST_ACTIVITY_REQUEST);
        }

        @Override
        public void onLikeClick(View view, FeedView feedView, Post post) {
            // Started before the request; the connector's answer, handled by ConnectorHandler,
            // lowers the count again.
            startLoadingIndication();
            // A post already liked is unliked through UndoActionRequest, otherwise liked through
            // DoActionRequest.
            if (post.liked) {
                connector.undoAction(feedView, post, UndoActionRequest.Action.Like);
            } else {
                connector.doAction(feedView, post, DoActionRequest.Action.Like);
            }
        }

        @Override
        public void onRowTouched(View view, ListViewPost.ViewHolder holder) {
        }
    }
}
