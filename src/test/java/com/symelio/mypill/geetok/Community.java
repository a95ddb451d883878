package com.symelio.mypill.geetok;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.symelio.mypill.R;
import com.symelio.mypill.geetok.backend.Api;
import com.symelio.mypill.geetok.backend.CommunityServer;

import retrofit.RestAdapter;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** The community stub for a test, people who write to it directly, and waiting for answers. */
final class Community {

	final CommunityServer server;
	private final Api api;

	Community() throws Exception {
		server = CommunityServer.start();
		System.setProperty("community.endpoint", server.getEndpoint());
		api = new RestAdapter.Builder().setEndpoint(server.getEndpoint()).build().create(Api.class);
	}

	void stop() {
		System.clearProperty("community.endpoint");
		server.stop();
	}

	/** Registers a member by Facebook id with the given username; returns the user id. */
	String member(String facebookId, String username) {
		Map<?, ?> user = (Map<?, ?>) api.registerUser("k", "other", "en", "phone", facebookId + "@mail.test", "token", facebookId, username);
		api.updateUser("k", "other", "en", "phone", facebookId + "@mail.test", "token", facebookId, username, username);
		return (String) user.get("id");
	}

	String post(String facebookId, String text) {
		Map<?, ?> answer = (Map<?, ?>) api.createPost("k", "other", "en", "phone", facebookId + "@mail.test", "token", facebookId, 0, text);
		return (String) ((Map<?, ?>) answer.get("post")).get("id");
	}

	void comment(String facebookId, String postId, String text) {
		api.createComment("k", "other", "en", "phone", facebookId + "@mail.test", "token", facebookId, postId, text);
	}

	void like(String facebookId, String postId) {
		api.doAction("k", "other", "en", "phone", facebookId + "@mail.test", "token", facebookId, postId, "like", null);
	}

	/** A post or comment as the server sends it, with only its id and time set. */
	static Map<String, Object> fields(String id, long timestamp) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("id", id);
		map.put("timestamp", timestamp);
		for (String number : new String[] { "reports", "views", "category", "likeCount", "popularity", "os" }) {
			map.put(number, 0);
		}
		for (String flag : new String[] { "locked", "blue", "deleted" }) {
			map.put(flag, false);
		}
		return map;
	}

	/** Runs the main looper until the condition holds; answers arrive from background threads. */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			runDue();
			if (condition.getAsBoolean()) {
				runDue();
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			Thread.sleep(20);
		}
	}

	/**
	 * Runs the main looper for at most 100 ms of its clock. Each frame drawn moves the clock on, so
	 * idle() would run for as long as the progress bar or a fade keeps drawing.
	 */
	static void runDue() {
		long end = SystemClock.uptimeMillis() + 100;
		while (SystemClock.uptimeMillis() < end && !shadowOf(Looper.getMainLooper()).isIdle()) {
			shadowOf(Looper.getMainLooper()).runOneTask();
		}
	}

	/** Pulls the shown feed down past its header and lets go. */
	static void pull(Activity feed) {
		View pull = (View) feedList(feed).getParent();
		long time = SystemClock.uptimeMillis();
		int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP };
		float[] ys = { 10, 40, 300, 300 };
		for (int i = 0; i < actions.length; i++) {
			pull.dispatchTouchEvent(MotionEvent.obtain(time, time + i * 10, actions[i], 50, ys[i], 0));
		}
	}

	/** The list of the feed shown in the community screen. */
	static ListView feedList(Activity feed) {
		for (int id : new int[] { 0, 1, 2 }) {
			android.app.Fragment fragment = feed.getFragmentManager().findFragmentByTag("feed" + id);
			if (fragment.isVisible()) {
				return ((com.handmark.pulltorefresh.library.PullToRefreshListView) fragment.getView()
						.findViewById(R.id.geetok_listview)).getRefreshableView();
			}
		}
		return null;
	}
}
