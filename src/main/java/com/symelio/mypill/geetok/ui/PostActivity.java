/*
 * Shows one post and its comments, or composes a new post when started with the "new" action.
 * onCreate builds a FeedView from the category and sort extras and creates the static connector
 * once; load then builds the adapter from the cached feed query. Each resume starts the connector
 * with a ConnectorHandler, which calls back here with loading start and stop, postCreated,
 * postArrived, postDeleted and postChanged. Those callbacks keep rootPost, the adapter and the
 * stored comment count in step. The context menu and the two cell listeners send like, report,
 * delete, post and comment requests. The result intent carries the post id and RESULT_POST_DELETED
 * when the post is gone.
 */
package com.symelio.mypill.geetok.ui;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;

import com.symelio.commons.LocalVariableSettings;
import com.symelio.commons.app.login.LoginLocalVariable;
import com.symelio.mypill.R;
import com.symelio.mypill.geetok.backend.GeetokConnector;
import com.symelio.mypill.geetok.backend.requests.DoActionRequest;
import com.symelio.mypill.geetok.backend.requests.UndoActionRequest;
import com.symelio.mypill.geetok.dao.Post;
import com.symelio.mypill.geetok.dao.UserPost;
import com.symelio.mypill.geetok.feed.FeedProvider;
import com.symelio.mypill.geetok.feed.QueryResult;
import com.symelio.mypill.logic.ServiceManager;
import com.symelio.mypill.settings.LocalVariable;
import com.symelio.mypill.utils.Utils;
import com.bravomex.Bravomex;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

import java.util.Timer;
import java.util.TimerTask;

public class PostActivity extends ListActivity implements ConnectorHandler.ActivityListener {

	public static final String ACTION_VIEW_POST = "view";
	public static final String ACTION_NEW_POST = "new";

	public static final String EXTRA_POST_ID = "id";
	public static final String EXTRA_POST_CATEGORY = "category";
	public static final String EXTRA_POST_PERSPECTIVE = "sort";

	/**
	 * -1 matches Activity.RESULT_OK.
	 */
	public static final int RESULT_POST_NORMAL = -1;
	public static final int RESULT_POST_DELETED = -2;

	/**
	 * Static, so one connector is shared by every instance of this screen and outlives a recreated
	 * activity.
	 */
	private static GeetokConnector api = null;

	private CustomListView listView;

	private ListViewAdapter adapter;

	private UserPost rootPost;
	private FeedProvider.FeedView feedView;

	private Post selectedPost;

	private InputMethodManager imm;

	private String newPostInitialText = "";

	private EditText newPostEditText = null;

	private Timer autoRefreshTimer;

	/**
	 * Comment count stored from the previous visit, handed to the adapter; it stays -1 in new-post
	 * mode until a post exists.
	 */
	private int initialCommentCount = -1;

	private Intent resultData;

	private boolean newPostMode;

	/**
	 * Number of requests that have started the loading bar and not yet stopped it.
	 */
	private int progressBarCount = 0;

	private SmoothProgressBar progressBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.geetok_post_activity);

		ServiceManager.getInstance().initServices(this);

		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

		progressBar = (SmoothProgressBar) findViewById(R.id.loadingbar);

		Bundle intentExtras = getIntent().getExtras();
		feedView = new FeedProvider.FeedView(intentExtras.getInt(EXTRA_POST_CATEGORY),
				intentExtras.getInt(EXTRA_POST_PERSPECTIVE));

		// In new-post mode this view stays non-focusable until postCreated makes it focusable
		// again.
		newPostMode = ACTION_NEW_POST.equals(getIntent().getAction());
		if (newPostMode) {
			findViewById(R.id.initial_focus_view).setFocusable(false);
		}

		// Restores the unsent text that onSaveInstanceState wrote under "text".
		if (savedInstanceState != null
				&& savedInstanceState.containsKey("text")) {
			newPostInitialText = savedInstanceState.getString("text");
		}

		if (api == null) {
			api = new GeetokConnector("GEETOK_API_KEY_PLACEHOLDER", Bravomex
					.getInstance().getPlatform().getBravomexUDID());
		}

		listView = (CustomListView) getListView();
		registerForContextMenu(listView);

		load();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Each resume resets the bar and the counter, so stop calls for requests sent before the
		// pause cannot push it below zero or stop a newer load early.
		progressBar.progressiveStop();
		progressBar.setVisibility(View.INVISIBLE);
		progressBarCount = 0;

		api.start(this, new ConnectorHandler(this, this, api));

		// Periodically reads new comments while the last row is visible. A pause without a stop
		// leaves the earlier timer running, so it is cancelled first.
		if (autoRefreshTimer != null) {
			autoRefreshTimer.cancel();
		}
		autoRefreshTimer = new Timer();
		// The first check runs after 20 s and then every 20 s. The Timer's own thread hands it to the
		// UI thread, which owns the list, the adapter and rootPost. It reads only when the last
		// adapter row is visible.
		autoRefreshTimer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (rootPost != null) {
							int lastVisiblePos = listView.getLastVisiblePosition();
							if (lastVisiblePos == adapter.getCount() - 1) {
								api.readPost(rootPost.id, rootPost.getLastTimestamp());
							}
						}
					}
				});
			}
		}, 20000L, 20000L);
	}

	@Override
	protected void onStop() {
		autoRefreshTimer.cancel();
		super.onStop();
	}

	/**
	 * Stopped only here, not in onStop, so the registration that follows a login started from
	 * this screen still completes while the login screen covers it.
	 */
	@Override
	protected void onDestroy() {
		api.shouldStop();
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The live edit text wins; otherwise the text restored earlier is saved again, so a draft
		// survives a second recreation that happens before the edit text is bound.
		if (newPostEditText != null && newPostEditText.getText().length() > 0) {
			outState.putString("text", newPostEditText.getText().toString());
		} else if (newPostInitialText.length() > 0) {
			outState.putString("text", newPostInitialText);
		}
	}

	private void load() {
		// The normal result is set up front so that leaving by Back reports it; later steps add
		// the post id to this same Intent.
		resultData = new Intent();
		setResult(RESULT_POST_NORMAL, resultData);

		String openedPost = null;
		QueryResult query = null;
		if (!newPostMode) {
			query = FeedProvider.getPosts(feedView);
			if (query == null) {
				Log.w(Utils.getGTLogTag(this), "Couldn't find query results for "
						+ feedView + ", closing PostActivity");
				finish(false);
				return;
			}

			openedPost = getIntent().getExtras().getString(EXTRA_POST_ID);
			rootPost = query.getPost(openedPost);

			// Example: the stored count is 4 and the post now has 6 comments. initialCommentCount
			// becomes 4 and 6 is stored; on a first visit the default makes both 6.
			initialCommentCount = (Integer) LocalVariableSettings
					.getFromStringMap(LocalVariable.GeetokComments, this, openedPost,
							rootPost.comments.size());
			LocalVariableSettings.putIntoStringMap(LocalVariable.GeetokComments, this,
					openedPost, Integer.valueOf(rootPost.comments.size()));
			Log.v(Utils.getGTLogTag(this), "Setting comment count of post "
					+ openedPost + " to " + rootPost.comments.size());

			resultData.putExtra(EXTRA_POST_ID, openedPost);
		}

		String facebookId = LocalVariableSettings.getString(
				LoginLocalVariable.LoginFacebookId, this);

		// In new-post mode query and openedPost are null.
		adapter = ListViewAdapter.createAdapter(getLayoutInflater(), this,
				feedView, query, openedPost, facebookId, initialCommentCount,
				new PostCellListener(), new NewPostCellListener());

		setListAdapter(adapter);
	}

	/**
	 * Makes the current size the stored count, so the next visit compares against it.
	 */
	private void updateCommentCount() {
		initialCommentCount = rootPost.comments.size();
		LocalVariableSettings.putIntoStringMap(LocalVariable.GeetokComments, this,
				rootPost.id, Integer.valueOf(initialCommentCount));
	}

	@Override
	public synchronized void startLoadingIndication() {
		if (progressBarCount == 0) {
			progressBar.setVisibility(View.VISIBLE);
			progressBar.progressiveStart();
		}
		progressBarCount++;
	}

	@Override
	public synchronized void stopLoadingIndication() {
		if (progressBarCount > 0) {
			progressBarCount--;
		}
		if (progressBarCount == 0) {
			progressBar.progressiveStop();
		}
	}

	@Override
	public void registrationCompleted() {
	}

	@Override
	public void postChanged(FeedProvider.FeedView feedView, Post post) {
		adapter.notifyDataSetChanged();
	}

	@Override
	public void postCreated(Post post) {
		// The first post created in new-post mode becomes the root and switches the screen to
		// comment mode, so later sends create comments on it.
		if (newPostMode) {
			findViewById(R.id.initial_focus_view).setFocusable(true);
			rootPost = (UserPost) post;

			resultData.putExtra(EXTRA_POST_ID, rootPost.id);

			newPostMode = false;
		}
		updateCommentCount();
		Log.v(Utils.getGTLogTag(this), "Updating comment count of post "
				+ rootPost.id + " to " + initialCommentCount);

		// Clears the composer and appends the new post or comment to the list.
		newPostEditText.setText("");
		adapter.addNewPost(post);
	}

	@Override
	public void postDeleted(Post post) {
		// Deleting the root post closes the screen with the deleted result; deleting a comment
		// removes its row and stores the new count.
		if (!post.isComment()) {
			finish(true);
		} else {
			adapter.deletePost(post.id);
			updateCommentCount();
		}
	}

	@Override
	public void postArrived(UserPost post) {
		// The post read by the auto-refresh replaces rootPost, is merged into the list, and its
		// comment count is stored.
		rootPost = post;
		adapter.mergePost(rootPost);
		updateCommentCount();
	}

	public void finish(boolean postDeleted) {
		if (postDeleted) {
			setResult(RESULT_POST_DELETED, resultData);
		}
		finish();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// Only post rows get a menu; any other row is just logged.
		ListViewItem item = (ListViewItem) adapter.getItem(info.position);
		if (item instanceof ListViewPost) {
			selectedPost = ((ListViewPost) item).getPost();

			getMenuInflater().inflate(R.menu.post, menu);

			MenuItem replyMenu = menu.findItem(R.id.post_reply);
			// Reply inserts "@username", so it is hidden when the author has no user name.
			replyMenu.setVisible(selectedPost.userName.length() > 0);

			String loggedUserId = LocalVariableSettings.getString(
					LocalVariable.GeetokUserId, this);
			// Your own posts can be deleted; other people's can be ignored, or reported if not
			// already reported.
			boolean postIsByMe = selectedPost.userId.equals(loggedUserId);

			MenuItem deleteMenu = menu.findItem(R.id.post_delete);
			deleteMenu.setVisible(postIsByMe);
			deleteMenu.setTitle(selectedPost.isComment() ? R.string.geetokDeleteComment
					: R.string.geetokDeletePostTitle);

			MenuItem ignoreMenu = menu.findItem(R.id.post_ignore);
			ignoreMenu.setVisible(!postIsByMe);

			MenuItem reportMenu = menu.findItem(R.id.post_report);
			reportMenu
					.setVisible(postIsByMe ? false : !selectedPost.reported);
			reportMenu
					.setTitle(selectedPost.isComment() ? R.string.geetokReportComment
							: R.string.Report_post);
		} else {
			Log.v(Utils.getGTLogTag(this),
					"Adapter object at index " + info.position + " is a "
							+ item.getClass() + ", ignoring");
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.post_copy:
			com.symelio.commons.app.Utils.copyTextToClipboard(this,
					selectedPost.text);
			break;
		case R.id.post_reply:
			if (GeetokConnector.isLoggedIn(this, true)) {
				// Reply works only when the last adapter row is the composer; the list scrolls to
				// it first.
				int lastPosition = adapter.getCount() - 1;
				if (adapter.getItem(lastPosition) instanceof ListViewNewPost) {
					listView.setSelection(lastPosition);

					// Waits for the list to scroll before filling in the reply
					listView.postDelayed(new Runnable() {
						@Override
						public void run() {
							// getChildAt counts visible children, so last minus first visible
							// position gives the index of the last row among them; with rows 5 to
							// 9 on screen it is child 4.
							int lastPosition = listView
									.getLastVisiblePosition()
									- listView.getFirstVisiblePosition();
							View newPostRow = listView.getChildAt(lastPosition);
							if (newPostRow != null) {
								final ListViewNewPost.ViewHolder holder = (ListViewNewPost.ViewHolder) newPostRow
										.getTag();
								String currentText = holder.editText.getText()
										.toString();
								if (currentText.length() > 0) {
									// Example: "hi" becomes "hi @bob ", and an empty field becomes
									// "@bob ".
									currentText += " ";
								}
								currentText += "@" + selectedPost.userName
										+ " ";
								holder.editText.setText(currentText);
								if (!holder.editText.isFocused()) {
									holder.editText.requestFocus();
									// The keyboard is shown 200 ms after focus is requested, and
									// the cursor moves to the end of the text.
									holder.editText.postDelayed(new Runnable() {
										@Override
										public void run() {
											imm.showSoftInput(
													holder.editText,
													InputMethodManager.SHOW_IMPLICIT);
											holder.editText
													.setSelection(holder.editText
															.getText().length());
										}
									}, 200);
								}
							} else {
								Log.w(Utils.getGTLogTag(this),
										"Can't find last row of ListView, getChildAt() returned null");
							}
						}
					}, 200);
				}
			} else {
				// A user who is not logged in is sent to login instead of replying.
				api.login(true);
			}
			break;
		case R.id.post_report:
			// A report is recorded locally and sent at once; a comment row is removed and a root
			// post closes the screen as deleted, without waiting for the reply.
			startLoadingIndication();
			LocalVariableSettings.addToStringSet(
					LocalVariable.GeetokReported, this, selectedPost.id);
			api.doAction(feedView, selectedPost, DoActionRequest.Action.Report);
			if (selectedPost.isComment()) {
				adapter.deletePost(selectedPost.id);
			} else {
				finish(true);
			}
			break;
		case R.id.post_delete:
			// A delete only sends the request; the row or screen is removed when postDeleted
			// arrives.
			startLoadingIndication();
			api.doAction(feedView, selectedPost, DoActionRequest.Action.Delete);
			break;
		case R.id.post_ignore:
			// Ignoring is local only: the author's id is stored and no request is sent.
			LocalVariableSettings.addToStringSet(
					LocalVariable.GeetokIgnored, this, selectedPost.userId);
			if (selectedPost.isComment()) {
				adapter.deletePost(selectedPost.id);
			} else {
				finish(true);
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * A tap on a post row opens the same context menu as a long press.
	 */
	private class PostCellListener implements ListViewPost.CellListener {

		@Override
		public void onRowClicked(View view, FeedProvider.FeedView feedView, Post post) {
			Log.v(Utils.getGTLogTag(this), "Clicked on listview item " + post);
			view.showContextMenu();
		}

		@Override
		public void onLikeClick(View view, FeedProvider.FeedView feedView, Post post) {
			startLoadingIndication();
			// The like toggles on the current state: a liked post sends an undo, any other post
			// sends a like.
			if (post.liked) {
				api.undoAction(feedView, post, UndoActionRequest.Action.Like);
			} else {
				api.doAction(feedView, post, DoActionRequest.Action.Like);
			}
		}

		@Override
		public void onRowTouched(View view, ListViewPost.ViewHolder holder) {
			// Touching any post row turns touch interception back on; it is turned off while the
			// composer has focus.
			if (!listView.interceptTouchEvents) {
				listView.interceptTouchEvents = true;
				Log.d(Utils.getGTLogTag(this),
						"Other cell touched, enabling ListView touch interception");
			}
		}
	}

	private class NewPostCellListener implements ListViewNewPost.CellListener {

		@Override
		public int getEditTextPlaceholder() {
			// Returns a minimum length of 15 characters for a new post and 1 for a comment.
			return newPostMode ? R.string.geetokTextFieldPlaceholder2
					: R.string.geetokNewCommentPlaceholder;
		}

		@Override
		public int getEditTextMinLength() {
			return newPostMode ? 15 : 1;
		}

		@Override
		public void onSend(EditText editText, View sendButton) {
			startLoadingIndication();
			// The send button is disabled and passed to the connector with the trimmed text.
			sendButton.setEnabled(false);
			if (newPostMode) {
				api.createPost(feedView, editText.getText().toString().trim(),
						sendButton);
			} else {
				api.createComment(rootPost.id, editText.getText().toString()
						.trim(), sendButton);
			}
			imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
		}

		@Override
		public String getEditTextInitialValue() {
			return newPostInitialText;
		}

		@Override
		public void onEditFocusChanged(EditText editText) {
			// Focus needs a login, otherwise login starts. A non-null editText means focus was
			// gained: a scroll listener that drops the keyboard is installed and interception is
			// turned off. Null means focus was lost, and interception is turned back on.
			if (GeetokConnector.isLoggedIn(PostActivity.this, true)) {
				if (editText != null) {
					listView.setOnScrollListener(new ListViewScrollListener(
							editText));
					listView.interceptTouchEvents = false;
					Log.d(Utils.getGTLogTag(this),
							"Focus change: DISABLE touch interception for ListView");
				} else {
					listView.interceptTouchEvents = true;
					Log.d(Utils.getGTLogTag(this),
							"Focus change: ENABLE touch interception for ListView");
				}
			} else {
				api.login(true);
			}
		}

		@Override
		public void onEditTextChanged(EditText editText) {
			// Kept so the draft can be saved on recreation and cleared after a successful post.
			newPostEditText = editText;
		}
	}

	private class ListViewScrollListener implements AbsListView.OnScrollListener {

		private EditText editText;

		private ListViewScrollListener(EditText editText) {
			this.editText = editText;
		}

		@Override
		public void onScrollStateChanged(AbsListView absListView, int scrollState) {
			Log.d(Utils.getGTLogTag(this),
					"ListView being scrolled, dismissing keyboard and focus!");
			imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
			editText.clearFocus();
		}

		@Override
		public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		}
	}
}
