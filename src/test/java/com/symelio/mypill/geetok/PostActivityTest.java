/*
 * Robolectric tests for the post thread screen, run against a community stub that setUp seeds with
 * one member, one post and one comment. Most tests open a thread the way a user does: open builds
 * a feed, waits for its rows, clicks the row of the wanted post and starts the thread from the
 * captured intent. Every started thread controller goes into threads, so tearDown can pause and
 * stop it before the stub stops. The tests cover unread marks and refresh, username prompts and
 * login, likes, reports, deletes, ignoring users, copy and reply, new posts, username checks and
 * the adapter's merge of a refreshed post.
 */
package com.symelio.mypill.geetok;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.symelio.commons.LocalVariableSettings;
import com.symelio.commons.app.login.LoginManager;
import com.symelio.mypill.AppHost;
import com.symelio.mypill.R;
import com.symelio.mypill.geetok.backend.GeetokConnector;
import com.symelio.mypill.geetok.dao.Post;
import com.symelio.mypill.geetok.dao.UserPost;
import com.symelio.mypill.geetok.feed.FeedProvider;
import com.symelio.mypill.geetok.feed.QueryResult;
import com.symelio.mypill.geetok.ui.FeedActivity;
import com.symelio.mypill.geetok.ui.ListViewAdapter;
import com.symelio.mypill.geetok.ui.ListViewNewPost;
import com.symelio.mypill.geetok.ui.ListViewPost;
import com.symelio.mypill.geetok.ui.PostActivity;
import com.symelio.mypill.login.LoginActivity;
import com.symelio.mypill.settings.LocalVariable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** A post thread, against the community stub. */
@RunWith(RobolectricTestRunner.class)
public class PostActivityTest {

	private Application app;
	private Community community;
	/**
	 * Id of the seeded post, as returned by the stub.
	 */
	private String post;
	/**
	 * The feed most recently built by rowIntent or by a test; tests hand it a thread's result to
	 * check how the feed reacts.
	 */
	private FeedActivity feed;
	/**
	 * Each thread controller started by start or by a test, kept so closeThreads can stop it.
	 */
	private final List<ActivityController<PostActivity>> threads = new ArrayList<ActivityController<PostActivity>>();

	@Before
	public void setUp() throws Exception {
		// With the seeded post and comment, a freshly opened thread has three rows: the post, the
		// comment and the trailing new-comment row.
		app = AppHost.start();
		community = new Community();
		community.member("fb2", "bea");
		post = community.post("fb2", "Walking helps with cramps");
		community.comment("fb2", post, "Try it daily");
	}

	@After
	public void tearDown() {
		// The threads close before the stub stops, so their refresh timers are already stopped
		// when it goes away.
		closeThreads();
		community.stop();
	}

	/** Stops the threads' refresh timers. */
	private void closeThreads() {
		for (ActivityController<PostActivity> thread : threads) {
			// Pause comes before stop, in the order the lifecycle runs.
			thread.pause().stop();
		}
		threads.clear();
	}

	private void login(String facebookId) {
		// Reports a login whose id is the same one the stub uses as a member id, so logging in as
		// an id the stub already knows lets the user post without the username prompt.
		LoginManager.getApi().loginSucceeded(app, facebookId + "@mail.test", "token", facebookId, "Cat");
	}

	/** Opens the feed, then the post's thread from its row. */
	private PostActivity open(String postId) throws Exception {
		return start(rowIntent(postId));
	}

	private Intent rowIntent(String postId) throws Exception {
		// A fresh feed is built on each call and replaces the field, so feed always holds the feed
		// the latest thread was opened from.
		feed = Robolectric.buildActivity(FeedActivity.class).setup().get();
		Community.waitFor(() -> Community.feedList(feed).getAdapter().getCount() > 0);
		ListView list = Community.feedList(feed);
		// Only attached children are scanned, and child index i is used as adapter position i,
		// which holds only while the list shows its first row at the top. If no child matches,
		// nothing is clicked and the returned intent is null.
		for (int i = 0; i < list.getChildCount(); i++) {
			if (post(list, i).id.equals(postId)) {
				list.getChildAt(i).performClick();
			}
		}
		return shadowOf(app).getNextStartedActivity();
	}

	private PostActivity start(Intent intent) {
		// setup runs the whole lifecycle up to a visible activity before the controller is stored.
		threads.add(Robolectric.buildActivity(PostActivity.class, intent).setup());
		return threads.get(threads.size() - 1).get();
	}

	private static Post post(ListView list, int row) {
		return ((ListViewPost) list.getAdapter().getItem(row)).getPost();
	}

	private static void waitForRows(final PostActivity thread, final int rows) throws InterruptedException {
		// Waits for an exact count, which includes the trailing new-comment row.
		Community.waitFor(() -> thread.getListView().getAdapter().getCount() == rows);
	}

	private static View row(PostActivity thread, int row) {
		return thread.getListView().getChildAt(row);
	}

	/** Taps a row, which opens its context menu, and picks the item with this title if it is there. */
	private static boolean menu(PostActivity thread, int row, int title) {
		row(thread, row).performClick();
		// The tap shows the row's menu as the latest dialog, and its items are matched against the
		// localized title.
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++) {
			if (menu.getListView().getAdapter().getItem(i).toString().equals(thread.getString(title))) {
				shadowOf(menu).clickOnItem(i);
				return true;
			}
		}
		// A missing title dismisses the menu and returns false, which lets a test assert that an
		// item is absent.
		menu.dismiss();
		return false;
	}

	private static void send(PostActivity thread, String text) {
		// The last child is the new-comment row, whatever the thread holds.
		View row = row(thread, thread.getListView().getChildCount() - 1);
		((EditText) row.findViewById(R.id.new_post_text)).setText(text);
		// The button must be enabled, so a text the screen rejects fails here rather than being
		// silently skipped.
		assertTrue(row.findViewById(R.id.send_button).isEnabled());
		row.findViewById(R.id.send_button).performClick();
	}

	/** Waits for the username prompt with this message and answers it (null cancels it). */
	private static void answer(final Activity thread, final int message, String username) throws InterruptedException {
		// Waits on the exact message, so a prompt of another kind, such as invalid rather than
		// taken, keeps the wait going.
		Community.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
				&& thread.getString(message).equals(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage()));
		AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
		if (username == null) {
			prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		} else {
			((EditText) shadowOf(prompt).getView()).setText(username);
			prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		}
		// Runs the work the answer scheduled, so the next prompt or the posted comment can show.
		Community.runDue();
	}

	@Test
	public void theThreadMarksNewCommentsAndItsRefreshMergesMore() throws Exception {
		PostActivity thread = open(post);
		// Three rows: the post, its comment and the new-comment row.
		assertEquals(3, thread.getListView().getAdapter().getCount());
		assertEquals("Try it daily", post(thread.getListView(), 1).text);
		thread.finish();

		// The second comment is added after the first visit, so on the next visit it counts as
		// new.
		community.comment("fb2", post, "Second comment");
		Community.pull(feed);
		// The feed's copy must know about both comments before the thread opens from it.
		Community.waitFor(() -> ((UserPost) post(Community.feedList(feed), 0)).comments.size() == 2);
		// The unread mark fades out at once here, so the rows are looked at before any frame runs
		ActivityController<PostActivity> controller = Robolectric.buildActivity(PostActivity.class, rowIntent(post))
				.create().start().postCreate(null).resume();
		threads.add(controller);
		thread = controller.get();
		// A fixed measure and layout creates the row views without running a frame, while the
		// unread background is still on.
		thread.getListView().measure(MeasureSpec.makeMeasureSpec(320, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(800, MeasureSpec.EXACTLY));
		thread.getListView().layout(0, 0, 320, 800);
		int read = app.getResources().getColor(R.color.geetok_background);
		int unread = app.getResources().getColor(R.color.geetok_background_unread);
		// Row 1 is the comment already seen on the first visit and row 2 the comment added since.
		assertEquals(read, ((ColorDrawable) row(thread, 1).getBackground()).getColor());
		assertEquals(unread, ((ColorDrawable) row(thread, 2).getBackground()).getColor());
		controller.visible();

		// Read every 20 seconds while the end of the thread shows
		thread.getListView().setSelection(3);
		Community.runDue();
		community.comment("fb2", post, "Third comment");

		// Five rows: the post, three comments and the new-comment row, with the newest comment at
		// position 3.
		waitForRows(thread, 5);
		assertEquals("Third comment", post(thread.getListView(), 3).text);
	}

	@Test
	public void aCommentWaitsForAValidFreeUsername() throws Exception {
		// This member's username differs only in case from one tried below.
		community.member("fb5", "ann_b");
		login("fb3");
		PostActivity thread = open(post);
		send(thread, "Me too");
		// A three-letter name gets the invalid prompt, as the length checks in
		// usernamesAreCheckedBeforeTheServerIsAsked show.
		answer(thread, R.string.geetok_username_prompt, "cat");
		// A name that matches the member's name only up to case is reported as taken; cancelling
		// leaves the comment unsent.
		answer(thread, R.string.geetok_username_invalid, "Ann_B");
		answer(thread, R.string.geetok_username_taken, null);

		// Sending again prompts again, and an accepted name posts the comment under that name,
		// giving four rows.
		send(thread, "Me too");
		answer(thread, R.string.geetok_username_prompt, "cat_01");
		waitForRows(thread, 4);
		assertEquals("Me too", post(thread.getListView(), 2).text);
		assertEquals("cat_01", post(thread.getListView(), 2).userName);
	}

	@Test
	public void aCommentWrittenLoggedOutIsPostedAfterTheLogin() throws Exception {
		PostActivity thread = open(post);
		send(thread, "Me too");
		// Sending while logged out opens the login screen instead of posting.
		assertEquals(LoginActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		// The login screen covers the thread, and the registration answers before the thread is back
		threads.get(0).pause().stop();
		login("fb3");
		// Logs in and waits for the registration to finish while the thread is stopped.
		Community.waitFor(() -> GeetokConnector.isLoggedIn(thread, false));
		// Once the thread is back, the kept comment asks for a username and is then posted.
		threads.get(0).restart().start().resume();
		answer(thread, R.string.geetok_username_prompt, "cat_01");
		waitForRows(thread, 4);
		assertEquals("Me too", post(thread.getListView(), 2).text);
		assertEquals("cat_01", post(thread.getListView(), 2).userName);
	}

	@Test
	public void aPostAndACommentAreLikedAndUnliked() throws Exception {
		login("fb3");
		PostActivity thread = open(post);
		// The count views are captured once, so the waits below also check that the rows keep
		// their views across the updates.
		final TextView postLikes = (TextView) row(thread, 0).findViewById(R.id.like_count);
		final TextView commentLikes = (TextView) row(thread, 1).findViewById(R.id.like_count);
		row(thread, 0).findViewById(R.id.like_image).performClick();
		Community.waitFor(() -> "1".equals(postLikes.getText().toString()) && postLikes.getVisibility() == View.VISIBLE);
		row(thread, 1).findViewById(R.id.like_image).performClick();
		Community.waitFor(() -> "1".equals(commentLikes.getText().toString()) && commentLikes.getVisibility() == View.VISIBLE);
		// Clicking the post's like again removes it, and a zero count is hidden as invisible.
		row(thread, 0).findViewById(R.id.like_image).performClick();
		Community.waitFor(() -> postLikes.getVisibility() == View.INVISIBLE);

		// The cache kept on disk serves the next start of the app
		closeThreads();
		AppHost.start();
		feed = Robolectric.buildActivity(FeedActivity.class).setup().get();
		assertEquals(0, post(Community.feedList(feed), 0).likeCount);
		assertFalse(post(Community.feedList(feed), 0).liked);
	}

	@Test
	public void aReportedCommentGoesAndAReportedPostClosesTheThread() throws Exception {
		login("fb3");
		PostActivity thread = open(post);
		// Reporting the comment removes its row, leaving the post and the new-comment row.
		menu(thread, 1, R.string.geetokReportComment);
		assertEquals(2, thread.getListView().getAdapter().getCount());

		// Reporting the post finishes the thread with the deleted result.
		menu(thread, 0, R.string.Report_post);
		assertTrue(thread.isFinishing());
		assertEquals(PostActivity.RESULT_POST_DELETED, shadowOf(thread).getResultCode());
		// The result is passed to the feed by hand, and the feed drops the post, leaving it empty.
		shadowOf(feed).receiveResult(thread.getIntent(), shadowOf(thread).getResultCode(), shadowOf(thread).getResultIntent());
		assertEquals(0, Community.feedList(feed).getAdapter().getCount());
	}

	@Test
	public void theAuthorDeletesHerCommentAndPost() throws Exception {
		// The logged-in member owns a second post, on which another member has commented.
		community.member("fb3", "cat");
		String mine = community.post("fb3", "My own post");
		community.comment("fb2", mine, "Not hers");
		login("fb3");
		PostActivity thread = open(mine);
		send(thread, "Her comment");
		// Four rows: the post, the other member's comment, her comment and the new-comment row.
		waitForRows(thread, 4);
		// The other member's comment offers no delete item.
		assertFalse(menu(thread, 1, R.string.geetokDeleteComment));
		menu(thread, 2, R.string.geetokDeleteComment);
		waitForRows(thread, 3);
		assertEquals("Not hers", post(thread.getListView(), 1).text);

		// Deleting the post finishes the thread with the deleted result and the post's id in the
		// result intent.
		menu(thread, 0, R.string.geetokDeletePostTitle);
		Community.waitFor(() -> thread.isFinishing());
		assertEquals(PostActivity.RESULT_POST_DELETED, shadowOf(thread).getResultCode());
		assertEquals(mine, shadowOf(thread).getResultIntent().getStringExtra(PostActivity.EXTRA_POST_ID));
		shadowOf(feed).receiveResult(thread.getIntent(), shadowOf(thread).getResultCode(), shadowOf(thread).getResultIntent());
		// The feed drops only the deleted post and keeps the seeded one.
		assertEquals(1, Community.feedList(feed).getAdapter().getCount());
	}

	@Test
	public void anIgnoredUsersEntriesAreHidden() throws Exception {
		community.member("fb4", "dan");
		community.comment("fb4", post, "Dan says one");
		community.comment("fb4", post, "Dan says two");
		PostActivity thread = open(post);
		// Ignoring from the first of this user's two comments removes one row from the open
		// thread, leaving four.
		menu(thread, 2, R.string.Ignore_user);
		assertEquals(4, thread.getListView().getAdapter().getCount());
		thread.finish();

		// A reopened thread leaves out every entry of the ignored user, leaving the post, the
		// seeded comment and the new-comment row.
		thread = open(post);
		assertEquals(3, thread.getListView().getAdapter().getCount());
		assertEquals("Try it daily", post(thread.getListView(), 1).text);
	}

	@Test
	public void aCommentIsCopiedAndRepliedTo() throws Exception {
		community.member("fb3", "cat");
		login("fb3");
		final PostActivity thread = open(post);
		menu(thread, 1, R.string.Copy);
		ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
		// Copy puts the comment's text on the clipboard.
		assertEquals("Try it daily", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

		// Replying needs the community user, so the first reply registers
		menu(thread, 1, R.string.Reply);
		// The first reply only starts the registration, which completes without a prompt because
		// the stub already knows this member.
		Community.waitFor(() -> GeetokConnector.isLoggedIn(thread, true));
		menu(thread, 1, R.string.Reply);
		// Idles the main looper, giving the second reply time to fill the new-comment row with a
		// mention of the comment's author.
		shadowOf(thread.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals("@bea ", ((EditText) row(thread, 2).findViewById(R.id.new_post_text)).getText().toString());
	}

	@Test
	public void aNewPostNeedsFifteenCharactersAndBecomesTheThread() throws Exception {
		community.member("fb3", "cat");
		login("fb3");
		feed = Robolectric.buildActivity(FeedActivity.class).setup().get();
		((ViewGroup) feed.findViewById(R.id.navigation_bar_buttons)).getChildAt(0).performClick();
		PostActivity thread = start(shadowOf(app).getNextStartedActivity());
		View newPost = row(thread, 0);
		((EditText) newPost.findViewById(R.id.new_post_text)).setText("Fourteen chars");
		// Fourteen characters leave the send button disabled; send asserts that fifteen enable it.
		assertFalse(newPost.findViewById(R.id.send_button).isEnabled());
		send(thread, "Fifteen chars!!");
		waitForRows(thread, 2);
		// The new post takes row 0 and its id is already in the result intent, so the feed can
		// learn of it.
		String created = post(thread.getListView(), 0).id;
		assertEquals(created, shadowOf(thread).getResultIntent().getStringExtra(PostActivity.EXTRA_POST_ID));

		// The next text sent from the same screen becomes a comment on the post just created.
		send(thread, "And a comment");
		waitForRows(thread, 3);
		assertEquals(created, post(thread.getListView(), 1).findPostId());
		assertTrue(post(thread.getListView(), 1).isComment());
	}

	@Test
	public void usernamesAreCheckedBeforeTheServerIsAsked() throws Exception {
		community.member("fb3", "cat");
		community.member("fb5", "ann_b");
		login("fb3");
		final List<String> calls = new ArrayList<String>();
		// The connector is driven directly; a proxy listener records each callback as its method
		// name plus its arguments.
		GeetokConnector connector = new GeetokConnector("key", "device");
		connector.start(Robolectric.buildActivity(Activity.class).setup().get(),
				(GeetokConnector.ConnectorListener) Proxy.newProxyInstance(getClass().getClassLoader(),
						new Class<?>[] { GeetokConnector.ConnectorListener.class }, (proxy, method, args) -> {
							calls.add(method.getName() + (args == null ? "" : Arrays.toString(args)));
							return null;
						}));
		// Each of these names is rejected at once, with no wait, so no server call is made: three
		// characters, twenty-one characters, a hyphen, a space, and one further name.
		for (String invalid : new String[] { "abc", "abcdefghij0123456789x", "ann-b", "ann b", "TheDeveloper" }) {
			connector.setChosenUsername(invalid);
		}
		assertEquals(Collections.nCopies(5, "onGeetokUsernameRequired[true, false]"), calls);

		// A well-formed name reaches the server, comes back as taken with flags reversed, and is
		// not stored.
		connector.setChosenUsername("Ann_B");
		Community.waitFor(() -> calls.size() == 6);
		assertEquals("onGeetokUsernameRequired[false, true]", calls.get(5));
		assertEquals("", LocalVariableSettings.getString(LocalVariable.GeetokUsername, app));
		// Four and twenty characters are both accepted; each completes the registration and is
		// saved as the stored username.
		for (final String valid : new String[] { "abcd", "abcdefghij0123456789" }) {
			final int before = calls.size();
			connector.setChosenUsername(valid);
			Community.waitFor(() -> calls.size() > before);
			assertEquals("onRegistrationCompleted", calls.get(before));
			assertEquals(valid, LocalVariableSettings.getString(LocalVariable.GeetokUsername, app));
		}
	}

	@Test
	public void aRefreshedPostIsMergedIntoTheThreadRows() {
		// The adapter is built without an activity from a query holding one post with three
		// comments, shown as a thread of post p.
		QueryResult result = new QueryResult(0, Arrays.asList(thread("p", "c1", "c2", "c3")), null, null);
		ListViewAdapter adapter = ListViewAdapter.createAdapter(null, app, new FeedProvider.FeedView(0, 0), result, "p", null,
				3, null, null);
		// The merge drops the comment the refresh lacks, keeps the order it sends and leaves the
		// new-comment row last.
		adapter.mergePost(thread("p", "c1", "c3", "c4", "c5"));
		assertEquals(Arrays.asList("p", "c1", "c3", "c4", "c5", "new"), rows(adapter));

		// Comments reported or by an ignored user have no row, and a refresh leaves them out
		LocalVariableSettings.addToStringSet(LocalVariable.GeetokReported, app, "c1");
		LocalVariableSettings.addToStringSet(LocalVariable.GeetokIgnored, app, "dan");
		UserPost before = thread("p", "c1", "c2", "c3"), after = thread("p", "c1", "c2", "c3", "c4");
		// The second comment is given the ignored user's id in both the old and the refreshed
		// thread.
		before.comments.get(1).userId = after.comments.get(1).userId = "dan";
		adapter = ListViewAdapter.createAdapter(null, app, new FeedProvider.FeedView(0, 0),
				new QueryResult(0, Arrays.asList(before), null, null), "p", null, 3, null, null);
		// The first comment is reported, so the adapter's row 1 is the third comment.
		Object c3 = adapter.getItem(1);
		adapter.mergePost(after);
		assertEquals(Arrays.asList("p", "c3", "c4", "new"), rows(adapter));
		// The surviving row keeps the same item object through the merge.
		assertSame(c3, adapter.getItem(1));
	}

	private static List<String> rows(ListViewAdapter adapter) {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			Object item = adapter.getItem(i);
			// The new-comment row is written as new and every other row as its post id.
			rows.add(item instanceof ListViewNewPost ? "new" : ((ListViewPost) item).getPost().id);
		}
		return rows;
	}

	private static UserPost thread(String id, String... commentIds) {
		// Builds a post from the same field maps the stub uses, with each comment given as a
		// nested map.
		Map<String, Object> map = Community.fields(id, 0);
		List<Object> comments = new ArrayList<Object>();
		for (String commentId : commentIds) {
			comments.add(Community.fields(commentId, 0));
		}
		map.put("comments", comments);
		return new UserPost(map);
	}
}
