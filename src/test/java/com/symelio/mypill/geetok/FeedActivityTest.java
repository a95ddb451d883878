/*
 * Runs FeedActivity against the community stub from Community, seeding members, posts, comments
 * and likes through its API before the screen opens. Server answers come back on background
 * threads, so checks go through Community.waitFor, which runs the main looper in short slices
 * until the shown list reaches an expected row count. Clicks on rows, tabs and navigation bar
 * buttons are checked through the intents Robolectric records as started. The last test instead
 * builds the list adapter alone and draws a row border with native graphics.
 */
package com.symelio.mypill.geetok;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.symelio.commons.app.login.LoginManager;
import com.symelio.mypill.AppHost;
import com.symelio.mypill.R;
import com.symelio.mypill.geetok.backend.GeetokConnector;
import com.symelio.mypill.geetok.dao.UserPost;
import com.symelio.mypill.geetok.feed.FeedProvider;
import com.symelio.mypill.geetok.feed.QueryResult;
import com.symelio.mypill.geetok.ui.FeedActivity;
import com.symelio.mypill.geetok.ui.ListViewAdapter;
import com.symelio.mypill.geetok.ui.ListViewPost;
import com.symelio.mypill.geetok.ui.PostActivity;
import com.symelio.mypill.login.LoginActivity;
import com.symelio.mypill.pack.PackActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;

import java.util.Arrays;

/** The community feed, against the community stub. */
@RunWith(RobolectricTestRunner.class)
public class FeedActivityTest {

	private Application app;
	/**
	 * A new stub per test; tearDown stops it and clears the endpoint property it set.
	 */
	private Community community;

	@Before
	public void setUp() throws Exception {
		app = AppHost.start();
		community = new Community();
		// Most tests post as this member, so it is registered before any test runs.
		community.member("fb2", "bea");
	}

	@After
	public void tearDown() {
		community.stop();
	}

	/**
	 * Opens the feed with no intent, as the tests that need no start path do.
	 */
	private static FeedActivity open() {
		return Robolectric.buildActivity(FeedActivity.class).setup().get();
	}

	private FeedActivity openFromPackMenu() {
		// Goes the user's way: the pack screen's options menu is built into a RoboMenu, its
		// community item is selected, and the intent that started is used to build the feed.
		PackActivity pack = Robolectric.buildActivity(PackActivity.class).setup().get();
		Menu menu = new RoboMenu(pack);
		pack.onCreateOptionsMenu(menu);
		pack.onOptionsItemSelected(menu.findItem(R.id.action_geetok));
		return Robolectric.buildActivity(FeedActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
	}

	private static String text(ListView list, int position) {
		// Adapter items are ListViewPost rows wrapping the UserPost, whose text is compared.
		return ((ListViewPost) list.getAdapter().getItem(position)).getPost().text;
	}

	private static TextView likes(FeedActivity feed) {
		// The like count of the first shown row, looked up again on each call because the list can
		// be rebuilt.
		return (TextView) Community.feedList(feed).getChildAt(0).findViewById(R.id.like_count);
	}

	private static void waitForRows(final FeedActivity feed, final int rows) throws InterruptedException {
		// Waits for an exact count, so a page that has not arrived yet and one with extra rows
		// both keep waiting.
		Community.waitFor(() -> Community.feedList(feed).getAdapter().getCount() == rows);
	}

	@Test
	public void theRecentAndPopularFeedsAreReadAndAPostOpens() throws Exception {
		String walking = community.post("fb2", "First post, about walking");
		community.post("fb2", "Second post, about running");
		community.like("fb2", walking);
		FeedActivity feed = openFromPackMenu();
		waitForRows(feed, 2);
		ListView list = Community.feedList(feed);
		// The recent feed is newest first, so the second post is row 0.
		assertEquals("Second post, about running", text(list, 0));

		// Row 1 is the walking post; its click must start PostActivity to view that id in
		// perspective 0, the recent feed's.
		list.getChildAt(1).performClick();
		Intent view = shadowOf(app).getNextStartedActivity();
		assertEquals(PostActivity.class.getName(), view.getComponent().getClassName());
		assertEquals(PostActivity.ACTION_VIEW_POST, view.getAction());
		assertEquals(walking, view.getStringExtra(PostActivity.EXTRA_POST_ID));
		assertEquals(0, view.getIntExtra(PostActivity.EXTRA_POST_PERSPECTIVE, -1));

		feed.findViewById(R.id.feed_tab_popular).performClick();
		// Right after the tab click the popular list may not be shown yet, so feedList is checked
		// for null before its count; the liked post leads this feed.
		Community.waitFor(() -> Community.feedList(feed) != null && Community.feedList(feed).getAdapter().getCount() == 2);
		assertEquals("First post, about walking", text(Community.feedList(feed), 0));

		((ViewGroup) feed.findViewById(R.id.navigation_bar_buttons)).getChildAt(0).performClick();
		Intent newPost = shadowOf(app).getNextStartedActivity();
		// The first navigation button starts a new post, with perspective 1 because the popular
		// tab is shown.
		assertEquals(PostActivity.ACTION_NEW_POST, newPost.getAction());
		assertEquals(1, newPost.getIntExtra(PostActivity.EXTRA_POST_PERSPECTIVE, -1));
	}

	@Test
	public void theEndOfTheListReadsTheNextPage() throws Exception {
		// Twelve posts, though the first read shows only ten rows.
		for (int i = 1; i <= 12; i++) {
			community.post("fb2", "Post number " + i);
		}
		FeedActivity feed = open();
		waitForRows(feed, 10);
		// Selecting row 9, the last one loaded, brings the end of the list into view and the feed
		// reads the next page.
		Community.feedList(feed).setSelection(9);
		waitForRows(feed, 12);
		ListView list = Community.feedList(feed);
		assertEquals("Post number 12", text(list, 0));
		assertEquals("Post number 1", text(list, 11));
		// Appending the page keeps the list scrolled rather than jumping back to the top.
		assertTrue(list.getFirstVisiblePosition() > 0);
	}

	@Test
	public void theSearchFiltersTheFeedUntilCleared() throws Exception {
		community.post("fb2", "A long Walk in the park");
		community.post("fb2", "Swimming today");
		community.post("fb2", "Walking again");
		FeedActivity feed = open();
		waitForRows(feed, 3);
		// The second navigation button opens the search field, and pressing it again later clears
		// the search.
		View searchButton = ((ViewGroup) feed.findViewById(R.id.navigation_bar_buttons)).getChildAt(1);
		searchButton.performClick();
		EditText search = (EditText) feed.findViewById(R.id.navigation_bar_search_input);
		search.setText("walk");
		// The search action sends "walk"; the two posts containing it in any case come back newest
		// first, and the swimming post drops out.
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		waitForRows(feed, 2);
		assertEquals("Walking again", text(Community.feedList(feed), 0));
		assertEquals("A long Walk in the park", text(Community.feedList(feed), 1));

		searchButton.performClick();
		// With the search cleared, all three posts show again.
		waitForRows(feed, 3);
	}

	@Test
	public void notificationsAskForLoginThenListCommentsOnMyPosts() throws Exception {
		// A second member owns one post that another member comments on; only that post should
		// appear under notifications.
		community.member("fb1", "ann");
		String mine = community.post("fb1", "My question about the pill");
		community.post("fb2", "Not mine");
		community.comment("fb2", mine, "An answer");
		ActivityController<FeedActivity> controller = Robolectric.buildActivity(FeedActivity.class).setup();
		FeedActivity feed = controller.get();
		feed.findViewById(R.id.feed_tab_notifications).performClick();
		// Tag "feed2" is the notifications fragment, which shows its login prompt while nobody is
		// logged in.
		View fragment = feed.getFragmentManager().findFragmentByTag("feed2").getView();
		assertEquals(View.VISIBLE, fragment.findViewById(R.id.login_required).getVisibility());

		// The login screen covers the feed while the user signs in
		fragment.findViewById(R.id.login_required_button).performClick();
		assertEquals(LoginActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		// The feed is paused and stopped as the login screen covers it, and login succeeds while
		// it is stopped.
		controller.pause().stop();
		LoginManager.getApi().loginSucceeded(feed, "fb1@mail.test", "token", "fb1", "Ann");
		// Login completes in the background, so the wait lasts until GeetokConnector sees it.
		Community.waitFor(() -> GeetokConnector.isLoggedIn(feed, true));
		// Bringing the feed back to the front makes the notifications fragment read again, now
		// logged in.
		controller.restart().start().resume();
		waitForRows(feed, 1);
		assertEquals("My question about the pill", text(Community.feedList(feed), 0));
	}

	@Test
	public void theCacheServesRepeatVisitsAndPullingRefreshes() throws Exception {
		community.post("fb2", "Old news");
		ActivityController<FeedActivity> first = Robolectric.buildActivity(FeedActivity.class).setup();
		waitForRows(first.get(), 1);
		// The first visit fills the cache and is then destroyed, so only the cache carries the
		// result on.
		first.pause().stop().destroy();

		community.post("fb2", "Fresh news");
		FeedActivity feed = open();
		// Served at once from the cache, and no answer from the server changes it
		assertEquals(1, Community.feedList(feed).getAdapter().getCount());
		Thread.sleep(300);
		// After letting background answers arrive and running the looper, the count is still one,
		// so no server answer replaced the cached list.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, Community.feedList(feed).getAdapter().getCount());

		// Pulling the list down reads the server past the cache and brings in the new post.
		Community.pull(feed);
		waitForRows(feed, 2);
		assertEquals("Fresh news", text(Community.feedList(feed), 0));
	}

	@Test
	public void aLoggedInMemberLikesAndUnlikesFromTheList() throws Exception {
		community.post("fb2", "Like me");
		// Logs in before the feed opens, so the like image acts at once instead of asking for
		// login.
		LoginManager.getApi().loginSucceeded(app, "fb3@mail.test", "token", "fb3", "Cat");
		FeedActivity feed = open();
		waitForRows(feed, 1);
		// The list may be built again while the like is under way, so its row is looked up each time
		Community.feedList(feed).getChildAt(0).findViewById(R.id.like_image).performClick();
		// Both the count text and its visibility are awaited, since the row may be redrawn between
		// them.
		Community.waitFor(() -> "1".equals(likes(feed).getText().toString()) && likes(feed).getVisibility() == View.VISIBLE);
		assertTrue(((ListViewPost) Community.feedList(feed).getAdapter().getItem(0)).getPost().liked);

		Community.feedList(feed).getChildAt(0).findViewById(R.id.like_image).performClick();
		// After unliking, the count view is hidden rather than showing zero.
		Community.waitFor(() -> likes(feed).getVisibility() == View.INVISIBLE);
		assertFalse(((ListViewPost) Community.feedList(feed).getAdapter().getItem(0)).getPost().liked);
	}

	/** The blue row's border, and a copy of it as drawables are copied from their shared state, stay blue. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void aBluePostKeepsItsBlueBorderBesideAPlainPost() {
		// fields gives both posts timestamp 0 and zeroed counts, so only the blue flag tells them
		// apart.
		UserPost blue = new UserPost(Community.fields("b", 0)), plain = new UserPost(Community.fields("n", 0));
		blue.text = plain.text = "Some text";
		blue.blue = true;
		ListViewAdapter adapter = ListViewAdapter.createAdapter(LayoutInflater.from(app), app, new FeedProvider.FeedView(0, 0),
				new QueryResult(0, Arrays.asList(blue, plain), null, null), null, null, -1, null, null);
		// The blue row's background is taken before the plain row is built, so building the plain
		// row must not change the drawable already held.
		Drawable border = adapter.getView(0, null, null).findViewById(R.id.post_text).getBackground();
		adapter.getView(1, null, null);
		int blueBorder = app.getResources().getColor(R.color.geetok_blue_border);
		assertEquals(blueBorder, leftEdge(border));
		assertEquals(blueBorder, leftEdge(border.getConstantState().newDrawable()));
	}

	private static int leftEdge(Drawable border) {
		// A 40 by 40 bitmap is drawn with the full border; the pixel at x 0, y 20 lies on the
		// middle of the left edge. This needs the native graphics mode to give real pixels.
		Bitmap bitmap = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
		border.setBounds(0, 0, 40, 40);
		border.draw(new Canvas(bitmap));
		return bitmap.getPixel(0, 20);
	}
}
