/*
 * Serves feed pages to the UI from Cache while they are fresh, and otherwise through a
 * FeedReadConnector, then merges the responses back into the cache. readPosts records in tagKeys
 * which filtered view each request tag belongs to. The response callbacks look that tag up, create
 * or extend the QueryResult, save the cache and notify the FeedReadListener. The current filter is
 * static, so every instance shares it and it is folded into each cache key. Static helpers edit
 * all cached views in place after a local delete, update, new post or new comment, then persist.
 */
package com.symelio.mypill.geetok.feed;

import android.content.Context;
import android.util.Log;

import com.symelio.commons.LocalVariableSettings;
import com.symelio.mypill.geetok.backend.requests.ReadFeedRequest;
import com.symelio.mypill.geetok.backend.requests.ReadNotificationsRequest;
import com.symelio.mypill.geetok.dao.Post;
import com.symelio.mypill.geetok.dao.UserComment;
import com.symelio.mypill.geetok.dao.UserPost;
import com.symelio.mypill.settings.LocalVariable;
import com.symelio.mypill.utils.Utils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FeedProvider implements ReadFeedRequest.ResponseListener, ReadNotificationsRequest.ResponseListener {
    /**
     * Ten minutes; a cached result at least this old is fetched again.
     */
    private static final long CACHE_LIFE_DURATION_MILLIS = 10 * 60 * 1000;

    public static enum Category {
        General
    }

    public static enum Perspective {
        Recent,
        Popular,
        Notifications
    }

    public static enum Filter {
        None,
        SearchText,
        SearchUser
    }

    public static class FeedView {
        public Category    category;
        public Perspective perspective;

        public FeedView(Category category, Perspective perspective) {
            this.category = category;
            this.perspective = perspective;
        }

        /**
         * Builds the view from ordinal values; an out-of-range int throws
         * ArrayIndexOutOfBoundsException.
         */
        public FeedView(int category, int perspective) {
            this.category = FeedProvider.Category.values()[category];
            this.perspective = FeedProvider.Perspective.values()[perspective];
        }

        /**
         * The key joins the category and perspective ordinals, so General with Popular gives
         * "0-1".
         */
        public String getKey() {
            return this.category.ordinal() + "-" + this.perspective.ordinal();
        }
    }

    static class FilteredView extends FeedView {
        public Filter _filterType;
        public String _filterValue;

        public FilteredView(Category category, Perspective perspective, Filter filterType, String filterValue) {
            super(category, perspective);
            _filterType = filterType;
            _filterValue = filterValue;
        }

        public String getKey() {
            // With a filter, its ordinal and value are appended, so SearchUser with value "u7" on
            // "0-0" becomes "0-0-2-u7"; Cache.removeFilteredResults counts on those extra
            // hyphenated parts.
            return super.getKey() + (_filterType != Filter.None ? "-" + _filterType.ordinal() + "-" + _filterValue : "");
        }

        @Override
        public String toString() {
            return getKey();
        }
    }

    public interface FeedReadConnector {
        void readFeed(int tag, long lastTimestamp, int categoryValue, int perspectiveValue, String filterSearchText, String filterSearchUserId, ReadFeedRequest.ResponseListener responseListener);
        void readNotifications(int tag, long lastTimestamp, String geetokUserId, ReadNotificationsRequest.ResponseListener responseListener);
    }

    public interface FeedReadListener {
        void onFeedReadStart(int tag);
        void onFeedReadEnd(int tag);
        void onFeedReadResult(int tag, QueryResult queryResult, boolean fromCache, boolean readNext);
    }

    /**
     * Maps each issued request tag to the view it was made for; entries are overwritten, never
     * removed, and do not survive a restart.
     */
    private Map<Integer, FilteredView> tagKeys = new HashMap<Integer, FilteredView>();

    private FeedReadConnector connector = null;
    private FeedReadListener listener = null;
    private Context context = null;

    /**
     * Static, so the filter persists across FeedProvider instances; getFilteredView reads it
     * whenever it builds a cache key.
     */
    private static FeedProvider.Filter filterType = Filter.None;
    private static String filterValue;

    private static FilteredView getFilteredView(FeedView feedView) {
        return new FilteredView(feedView.category, feedView.perspective, filterType, filterValue);
    }

    public FeedProvider(Context context, FeedReadConnector connector, FeedReadListener listener) {
        this.connector = connector;
        this.listener = listener;
        this.context = context;
        Cache.getInstance().loadFromDisk(context);

        // With no active filter, cached search results are discarded each time a provider is
        // created.
        if (filterType == Filter.None)
            Cache.getInstance().removeFilteredResults();
    }

    public synchronized void setFilter(Filter filter, String value) {
        filterType = filter;
        filterValue = value;
        Log.v(Utils.getGTLogTag(this), "Setting filter type " + filter + ", value \"" + value + "\"");
    }

    public synchronized void clearFilter() {
        Log.v(Utils.getGTLogTag(this), "Clearing filter");
        Cache.getInstance().removeFilteredResults();
        filterType = Filter.None;
        filterValue = null;
    }

    public static synchronized FeedProvider.Filter getFilterType() {
        return filterType;
    }

    public static synchronized String getFilterValue() {
        return filterValue;
    }

    public static synchronized String getSearchText() {
        return getFilterType() == Filter.SearchText ? filterValue : null;
    }

    /**
     * Only looks up the cache, with no freshness check and no network call; it returns null for a
     * view that was never loaded.
     */
    public static QueryResult getPosts(FeedView feedView) {
        FilteredView filteredView = getFilteredView(feedView);
        QueryResult queryResult = Cache.getInstance().get(filteredView);
        Log.v(Utils.getGTLogTag(FeedProvider.class), "QueryResult for key " + filteredView + (queryResult == null ? " was not found" : " has " + queryResult.getSize() + " posts"));
        return queryResult;
    }

    public static synchronized void deletePost(Context context, Post post) {
        // Iterates over a copy of the keys. A comment is removed from its parent post in each
        // view, and a post is removed from each view by id.
        for (String key : new HashSet<String>(Cache.getInstance().getKeys())) {
            QueryResult queryResult = Cache.getInstance().get(key);
            if (post.isComment()) {
                UserPost userPost = queryResult.getPost(post.findPostId());
                if (userPost != null) {
                    // Only the first comment whose id matches is removed.
                    for (int i = 0; i < userPost.comments.size(); i++) {
                        if (userPost.comments.get(i).id.equals(post.id)) {
                            userPost.comments.remove(i);
                            break;
                        }
                    }
                }
            } else {
                queryResult.deletePost(post.findPostId());
            }
        }
        Cache.getInstance().saveToDisk(context);
    }

    public static synchronized void updatePost(Context context, UserPost post) {
        for (String key : new HashSet<String>(Cache.getInstance().getKeys())) {
            QueryResult queryResult = Cache.getInstance().get(key);
            queryResult.updatePost(post);
        }
        Cache.getInstance().saveToDisk(context);
    }

    /**
     * The new post goes only into the Recent view for the current category and filter, whatever
     * perspective is shown. If that view is not cached nothing is inserted, but the cache is still
     * saved.
     */
    public static synchronized void addNewPost(Context context, UserPost post, FeedView currentFeedView) {
        FilteredView currentKey = getFilteredView(currentFeedView);
        currentKey.perspective = Perspective.Recent;
        QueryResult queryResult = Cache.getInstance().get(currentKey);
        if (queryResult != null)
            queryResult.addNewPost(post);

        Cache.getInstance().saveToDisk(context);
    }

    public static synchronized void addNewComment(Context context, UserComment comment) {
        // There could be multiple postviews in the cache containing this same post
        String postId = comment.findPostId();
        // Each cached copy of the parent post gets the same comment instance appended to the end
        // of its list.
        List<UserPost> posts = Cache.getInstance().getPost(postId);

        if (posts != null) {
            for (UserPost post : posts)
                post.comments.add(comment);
        }

        Cache.getInstance().saveToDisk(context);
    }

    public synchronized void readPosts(int tag, FeedView feedView, boolean readFresh, boolean readNext) {
        FilteredView filteredView = getFilteredView(feedView);
        QueryResult queryResult = Cache.getInstance().get(filteredView);

        // readNext does not force a fetch for notifications, so only freshness and readFresh
        // decide there.
        boolean userReadNext = feedView.perspective != Perspective.Notifications && readNext;
        // Fetches when forced, when paging a non-notification feed, when nothing is cached, or
        // when the cached result is 10 minutes old or more; a 4-minute-old Recent result with both
        // flags false is served from cache.
        boolean regenerateCache = readFresh || userReadNext || queryResult == null || queryResult.getAgeMillis() >= CACHE_LIFE_DURATION_MILLIS;

        if (regenerateCache) {
            Log.d(Utils.getGTLogTag(this), "Reading new feed for key " + filteredView + ", existing query = " + queryResult + ", reload = " + readFresh + ", readNext = " + readNext);

            tagKeys.put(tag, filteredView);

            if (listener != null)
                listener.onFeedReadStart(tag);

            if (connector != null) {
                if (feedView.perspective == Perspective.Notifications) {
                    // Notifications send the cached timestamp whenever a result exists, while
                    // feeds send it only when readNext is set; otherwise 0 is sent.
                    long oldestTimestamp = queryResult != null ? queryResult.getTimestamp() : 0;
                    String geetokUserId = LocalVariableSettings.getString(LocalVariable.GeetokUserId, context);
                    connector.readNotifications(tag, oldestTimestamp, geetokUserId, this);
                } else {
                    long newestTimestamp = readNext && queryResult != null ? queryResult.getTimestamp() : 0;
                    // At most one of the two filter arguments is non-null, chosen by the static
                    // filter type.
                    String filterSearchUserId = filterType == Filter.SearchUser ? filterValue : null;
                    String filterSearchText = filterType == Filter.SearchText ? filterValue : null;
                    connector.readFeed(tag, newestTimestamp, feedView.category.ordinal(), feedView.perspective.ordinal(), filterSearchText, filterSearchUserId, this);
                }
            }
        } else {
            Log.v(Utils.getGTLogTag(this), "Using cached feed query for key " + filteredView + ", age = " + queryResult.getAgeMinutes() + "m");

            // A cache hit reports fromCache true and readNext false, with no start or end
            // callbacks.
            if (listener != null)
                listener.onFeedReadResult(tag, queryResult, true, false);
        }
    }

    @Override
    public synchronized void onReadFeedResponseSuccess(int tag, boolean readNext, long timestamp, List<UserPost> posts) {
        Log.d(Utils.getGTLogTag(this), "FeedProvider received response for tag " + tag + " with " + posts.size() + " posts for timestamp " + timestamp + ".");

        QueryResult queryResult = null;

        try {
            FilteredView feedKey = tagKeys.get(tag);

            // A tag missing from the map, for example after a process restart, ends the method;
            // finally still fires onFeedReadEnd and onFeedReadResult with a null result.
            if (feedKey == null) {
                Log.w(Utils.getGTLogTag(this), "Can't find tag " + tag + " in key map: " + tagKeys + ", app may have been restarted.");
                return;
            }

            queryResult = null;
            // An existing result is extended only when paging; otherwise a new QueryResult
            // replaces any cached one under this key.
            if (readNext) {
                queryResult = Cache.getInstance().get(feedKey);
            }

            Set<String> likedPostIds = LocalVariableSettings.getStringSet(LocalVariable.GeetokLikes, context);
            Set<String> reportedPostIds = LocalVariableSettings.getStringSet(LocalVariable.GeetokReported, context);

            if (queryResult != null) {
                boolean addOnEndNotMiddle = true;

                // For notifications, old copies of the incoming posts are deleted first, and the
                // posts are then added with addOnEndNotMiddle false instead of being appended at
                // the end.
                if (feedKey.perspective == Perspective.Notifications) {
                    addOnEndNotMiddle = false;
                    queryResult.deletePosts(posts);
                }

                queryResult.addPosts(timestamp, posts, likedPostIds, reportedPostIds, addOnEndNotMiddle);
            } else {
                queryResult = new QueryResult(timestamp, posts, likedPostIds, reportedPostIds);
                Cache.getInstance().put(feedKey, queryResult);
                // readNext is cleared when a new result was created, so the listener is told this
                // is not an appended page.
                readNext = false;
            }

            Cache.getInstance().saveToDisk(context);
        } catch (Exception e) {
            // Errors are logged at debug level, and finally still notifies the listener, possibly
            // with a partly updated or null result.
            Log.d(Utils.getGTLogTag(this), "Unexpected error", e);
        } finally {
            listener.onFeedReadEnd(tag);
            listener.onFeedReadResult(tag, queryResult, false, readNext);
        }
    }

    @Override
    public synchronized void onReadFeedResponseError(int tag, String message) {
        Log.e(Utils.getGTLogTag(this), "Can't read feed: " + message);
        listener.onFeedReadEnd(tag);
        listener.onFeedReadResult(tag, null, false, false);
    }

    @Override
    public void onReadNotificationsResponseSuccess(int tag, boolean readNext, long oldestTimestamp, List<UserPost> posts) {
        // Notification responses run through the same code as feed responses; the view recorded
        // for the tag decides the notification-specific merging.
        onReadFeedResponseSuccess(tag, readNext, oldestTimestamp, posts);
    }

    @Override
    public void onReadNotificationsResponseError(int tag, String message) {
        onReadFeedResponseError(tag, message);
    }
}
