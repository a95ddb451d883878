/*
 * Stands in as both FeedProvider's read connector and its listener. The connector methods only
 * record each request's cursor, and onFeedReadResult keeps the last result. Each test then answers
 * by calling the provider's onRead…ResponseSuccess itself and checks what is asked for next, what
 * the static FeedProvider.getPosts returns and what Cache keeps. Reads and answers are paired by
 * the tag passed to both.
 */
package com.symelio.mypill.geetok;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import com.symelio.mypill.AppHost;
import com.symelio.mypill.geetok.backend.requests.ReadFeedRequest;
import com.symelio.mypill.geetok.backend.requests.ReadNotificationsRequest;
import com.symelio.mypill.geetok.dao.UserPost;
import com.symelio.mypill.geetok.feed.Cache;
import com.symelio.mypill.geetok.feed.FeedProvider;
import com.symelio.mypill.geetok.feed.FeedProvider.FeedView;
import com.symelio.mypill.geetok.feed.FeedProvider.Perspective;
import com.symelio.mypill.geetok.feed.QueryResult;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** What FeedProvider asks for, and how Cache and QueryResult keep the answers. */
@RunWith(RobolectricTestRunner.class)
public class FeedCacheTest implements FeedProvider.FeedReadConnector, FeedProvider.FeedReadListener {

	private Application app;
	/** The cursor of each request sent, "feed lt" or "notifications lt". */
	private final List<String> requests = new ArrayList<String>();
	private QueryResult lastResult;

	@Before
	public void setUp() throws Exception {
		app = AppHost.start();
	}

	@Override
	public void readFeed(int tag, long lastTimestamp, int category, int perspective, String searchText, String userId,
			ReadFeedRequest.ResponseListener listener) {
		// A search adds its text after the cursor, as in "feed 0 wal-k".
		requests.add("feed " + lastTimestamp + (searchText == null ? "" : " " + searchText));
	}

	@Override
	public void readNotifications(int tag, long lastTimestamp, String userId, ReadNotificationsRequest.ResponseListener listener) {
		requests.add("notifications " + lastTimestamp);
	}

	@Override
	public void onFeedReadStart(int tag) {
	}

	@Override
	public void onFeedReadEnd(int tag) {
	}

	@Override
	public void onFeedReadResult(int tag, QueryResult queryResult, boolean fromCache, boolean readNext) {
		// This is the provider's own result object, so changing its fields changes what the
		// provider sees next.
		lastResult = queryResult;
	}

	private static List<UserPost> posts(String... idsAndTimes) {
		List<UserPost> posts = new ArrayList<UserPost>();
		for (String idAndTime : idsAndTimes) {
			// Each argument is "id@timestamp"; "c@900" gives a post with id c and timestamp 900.
			posts.add(new UserPost(Community.fields(idAndTime.split("@")[0], Long.valueOf(idAndTime.split("@")[1]))));
		}
		return posts;
	}

	private static List<String> ids(QueryResult result) {
		List<String> ids = new ArrayList<String>();
		for (UserPost post : result.getPosts()) {
			ids.add(post.id);
		}
		return ids;
	}

	@Test
	public void aFeedIsCachedForTenMinutesAndTheNextPageIsAppended() throws Exception {
		FeedProvider provider = new FeedProvider(app, this, this);
		FeedView recent = new FeedView(FeedProvider.Category.General, Perspective.Recent);
		provider.readPosts(0, recent, false, false);
		// Posts come newest first, and 800 is the result's timestamp, used as the cursor for the
		// next page.
		provider.onReadFeedResponseSuccess(0, false, 800, posts("c@900", "b@850", "a@800"));

		provider.readPosts(0, recent, false, false);
		// The second read is served from the cache, so only the first request was sent.
		assertEquals(Arrays.asList("feed 0"), requests);
		assertEquals(Arrays.asList("c", "b", "a"), ids(lastResult));

		// The last argument asks for the next page, sent with the stored cursor 800.
		provider.readPosts(0, recent, false, true);
		assertEquals("feed 800", requests.get(1));
		provider.onReadFeedResponseSuccess(0, true, 700, posts("a@800", "z@700"));
		// The repeated post a is kept once, giving c, b, a, z, and the result's timestamp moves on
		// to the page's 700.
		assertEquals(Arrays.asList("c", "b", "a", "z"), ids(FeedProvider.getPosts(recent)));
		assertEquals(700, FeedProvider.getPosts(recent).getTimestamp());

		// The cache file serves a new process too, until the result is ten minutes old
		AppHost.start();
		provider = new FeedProvider(app, this, this);
		provider.readPosts(0, recent, false, false);
		assertEquals(2, requests.size());
		// No new request, and all four posts, including the appended page, come back.
		assertEquals(4, lastResult.getSize());
		// Moving the creation time back ten minutes makes the result stale, so the next read goes
		// to the server again from cursor 0.
		lastResult.created -= 10 * 60 * 1000;
		provider.readPosts(0, recent, false, false);
		assertEquals("feed 0", requests.get(2));
	}

	@Test
	public void newNotificationsGoOnTopReplacingTheirOlderCopies() {
		FeedProvider provider = new FeedProvider(app, this, this);
		FeedView notifications = new FeedView(FeedProvider.Category.General, Perspective.Notifications);
		provider.readPosts(2, notifications, false, false);
		provider.onReadNotificationsResponseSuccess(2, false, 500, posts("b@500", "a@400"));

		// The third argument asks for newer entries, sent with the newest timestamp held, 500.
		provider.readPosts(2, notifications, true, false);
		assertEquals(Arrays.asList("notifications 0", "notifications 500"), requests);
		provider.onReadNotificationsResponseSuccess(2, true, 700, posts("c@700", "a@400"));
		// New entries go on top and the incoming copy of a replaces the older one, so c, a, b
		// rather than c, a, b, a.
		assertEquals(Arrays.asList("c", "a", "b"), ids(FeedProvider.getPosts(notifications)));
	}

	@Test
	public void searchResultsAreCachedApartAndDroppedWithTheFilter() {
		FeedProvider provider = new FeedProvider(app, this, this);
		FeedView recent = new FeedView(FeedProvider.Category.General, Perspective.Recent);
		provider.readPosts(0, recent, false, false);
		provider.onReadFeedResponseSuccess(0, false, 800, posts("b@900", "a@800"));
		provider.setFilter(FeedProvider.Filter.SearchText, "wal-k");
		provider.readPosts(0, recent, false, false);
		provider.onReadFeedResponseSuccess(0, false, 900, posts("b@900"));
		// The search read is sent, with its text, even though the unfiltered feed is cached.
		assertEquals(Arrays.asList("feed 0", "feed 0 wal-k"), requests);
		assertEquals(Arrays.asList("b"), ids(FeedProvider.getPosts(recent)));

		provider.clearFilter();
		// Clearing the filter gives back the unfiltered posts, still cached apart from the search
		// results.
		assertEquals(Arrays.asList("b", "a"), ids(FeedProvider.getPosts(recent)));
		// Only one cache key is left, the unfiltered feed's; the search result was dropped with
		// the filter.
		assertEquals(Arrays.asList("0-0"), new ArrayList<String>(Cache.getInstance().getKeys()));
		provider.setFilter(FeedProvider.Filter.SearchText, "wal-k");
		// Setting the same search again finds nothing cached, so it would have to be read again.
		assertNull(FeedProvider.getPosts(recent));
	}
}
