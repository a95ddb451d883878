// Stand-in for HorizontalPager (com.github.ysamlan.horizontalpager), a pager library that is not
// served anywhere: a small working pager. Its children are laid side by side, one page per pager
// width; a horizontal swipe (a fling, or a drag past half a page) moves to the next or previous
// page, and the pager settles on a page with a short scroll.
package com.github.ysamlan.horizontalpager;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

public class HorizontalPager extends ViewGroup {

	private static final int SNAP_DURATION_MILLIS = 300;

	private final Scroller scroller;
	private final int touchSlop;
	private final int minFlingVelocity;
	private VelocityTracker velocityTracker;
	// Moves the pages along the settling scroll, one step per animation frame
	private final Runnable settleStep = new Runnable() {
		public void run() {
			if (scroller.computeScrollOffset()) {
				scrollTo(scroller.getCurrX(), 0);
				postOnAnimation(this);
			}
		}
	};
	private int currentScreen = 0;
	private float downX;
	private float downY;
	private float lastX;
	private boolean dragging = false;

	public HorizontalPager(Context context) {
		this(context, null);
	}

	public HorizontalPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		scroller = new Scroller(context);
		ViewConfiguration configuration = ViewConfiguration.get(context);
		touchSlop = configuration.getScaledTouchSlop();
		minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int pageWidth = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
		int pageHeight = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).measure(pageWidth, pageHeight);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		int height = b - t;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() != GONE) child.layout(i * width, 0, (i + 1) * width, height);
		}
		// Pages may have been removed or the width changed: stay on a page that exists
		if (currentScreen > lastScreen()) currentScreen = lastScreen();
		if (scroller.isFinished() && !dragging) scrollTo(currentScreen * width, 0);
	}


	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		trackVelocity(ev);
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = lastX = ev.getX();
			downY = ev.getY();
			// A touch during the settling scroll catches the pages
			dragging = !scroller.isFinished();
			break;
		case MotionEvent.ACTION_MOVE:
			float dx = Math.abs(ev.getX() - downX);
			if (!dragging && dx > touchSlop && dx > Math.abs(ev.getY() - downY)) {
				dragging = true;
				lastX = ev.getX();
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			dragging = false;
			break;
		}
		return dragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		trackVelocity(ev);
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			if (!scroller.isFinished()) scroller.abortAnimation();
			downX = lastX = ev.getX();
			downY = ev.getY();
			return true;
		case MotionEvent.ACTION_MOVE:
			if (!dragging && Math.abs(ev.getX() - downX) > touchSlop) dragging = true;
			if (dragging) {
				int maxScroll = lastScreen() * getWidth();
				int x = getScrollX() + (int) (lastX - ev.getX());
				scrollTo(Math.max(0, Math.min(maxScroll, x)), 0);
				lastX = ev.getX();
			}
			return true;
		case MotionEvent.ACTION_UP:
			velocityTracker.computeCurrentVelocity(1000);
			float velocity = velocityTracker.getXVelocity();
			if (dragging && velocity > minFlingVelocity && currentScreen > 0) {
				snapToScreen(currentScreen - 1);
			} else if (dragging && velocity < -minFlingVelocity && currentScreen < lastScreen()) {
				snapToScreen(currentScreen + 1);
			} else {
				snapToDestination();
			}
			endDrag();
			return true;
		case MotionEvent.ACTION_CANCEL:
			snapToDestination();
			endDrag();
			return true;
		}
		return false;
	}

	private void trackVelocity(MotionEvent ev) {
		if (velocityTracker == null) velocityTracker = VelocityTracker.obtain();
		velocityTracker.addMovement(ev);
	}

	private void endDrag() {
		dragging = false;
		if (velocityTracker != null) {
			velocityTracker.recycle();
			velocityTracker = null;
		}
	}

	private int lastScreen() {
		return Math.max(0, getChildCount() - 1);
	}

	/** Settles on the page that covers most of the pager. */
	private void snapToDestination() {
		int width = getWidth();
		if (width > 0) snapToScreen((getScrollX() + width / 2) / width);
	}

	private void snapToScreen(int screen) {
		currentScreen = Math.max(0, Math.min(lastScreen(), screen));
		int dx = currentScreen * getWidth() - getScrollX();
		scroller.startScroll(getScrollX(), 0, dx, 0, SNAP_DURATION_MILLIS);
		removeCallbacks(settleStep);
		postOnAnimation(settleStep);
	}
}
