package com.symelio.mypill;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.Callable;

/** Waits for work on other threads (server stubs, AsyncTasks), running the main looper meanwhile. */
public final class Await {

	private Await() {
	}

	public static void until(Callable<Boolean> done) throws Exception {
		for (int i = 0; !done.call(); i++) {
			if (i == 1000) throw new AssertionError("Timed out waiting");
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}
}
