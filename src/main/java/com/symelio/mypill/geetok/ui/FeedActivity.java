package com.symelio.mypill.geetok.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.symelio.mypill.geetok.dao.Post;
import com.symelio.mypill.geetok.feed.FeedProvider;
import com.symelio.mypill.geetok.feed.FeedProvider.FeedView;
import com.symelio.mypill.geetok.feed.QueryResult;
import com.symelio.mypill.logic.ServiceManager;

/**
 * The community screen: one FeedFragment per perspective (Recent, Popular, Notifications).
 */
public class FeedActivity extends Activity implements FeedFragment.FeedDelegate, FeedProvider.FeedReadListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ServiceManager.getInstance().initServices(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ServiceManager.getInstance().activityResumed(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ServiceManager.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public CellHandler createPostListViewItemHandler(FeedView feedView) {
        return new CellHandler(feedView);
    }

    @Override
    public void loginForFragment(int position) {
    }

    @Override
    public void loadFragmentData(int position, boolean shouldClean) {
    }

    @Override
    public void loadNextFragmentData(int position) {
    }

    @Override
    public void onFeedReadStart(int tag) {
    }

    @Override
    public void onFeedReadEnd(int tag) {
    }

    @Override
    public void onFeedReadResult(int tag, QueryResult queryResult, boolean fromCache, boolean readNext) {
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
        }

        @Override
        public void onLikeClick(View view, FeedView feedView, Post post) {
        }

        @Override
        public void onRowTouched(View view, ListViewPost.ViewHolder holder) {
        }
    }
}
