// Stand-in for the pull-to-refresh library's PullToRefreshBase (com.handmark.pulltorefresh), which
// is served only in a form whose loading layout keeps its header text private: a small working
// replacement. It stacks a loading layout (hidden) above the refreshable view. Pulling down while
// the view is at its start shows the header; releasing it past its full height keeps it showing
// and calls the OnRefreshListener, and onRefreshComplete hides it again.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

import com.handmark.pulltorefresh.library.internal.RotateLoadingLayout;

public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	/** The header grows by one pixel for this many pixels pulled. */
	private static final float FRICTION = 2f;
	private static final int HEADER_HEIGHT_DP = 64;

	private final T refreshableView;
	private final RotateLoadingLayout headerLayout;
	private final int headerFullHeight;
	private final int touchSlop;
	private OnRefreshListener<T> onRefreshListener;
	private float initialY;
	private boolean dragging = false;
	private boolean refreshing = false;

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		headerFullHeight = (int) (HEADER_HEIGHT_DP * context.getResources().getDisplayMetrics().density);

		headerLayout = new RotateLoadingLayout(context, Mode.PULL_FROM_START, Orientation.VERTICAL, null);
		addView(headerLayout, new LayoutParams(LayoutParams.MATCH_PARENT, 0));
		headerLayout.setVisibility(GONE);

		refreshableView = createRefreshableView(context, attrs);
		addView(refreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
	}

	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	/** Whether the refreshable view shows its start, so a pull down would reveal the header. */
	protected abstract boolean isReadyForPullStart();

	public final T getRefreshableView() {
		return refreshableView;
	}

	public final void setOnRefreshListener(OnRefreshListener<T> listener) {
		onRefreshListener = listener;
	}

	public final void onRefreshComplete() {
		refreshing = false;
		headerLayout.reset();
		setHeaderHeight(0);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			initialY = ev.getY();
			dragging = false;
			break;
		case MotionEvent.ACTION_MOVE:
			startDragIfPulled(ev);
			break;
		}
		return dragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// Reached only when the refreshable view did not take the touch
			initialY = ev.getY();
			return !refreshing;
		case MotionEvent.ACTION_MOVE:
			startDragIfPulled(ev);
			if (dragging) {
				int height = (int) Math.max(0, (ev.getY() - initialY) / FRICTION);
				setHeaderHeight(height);
				headerLayout.onPull(height / (float) headerFullHeight);
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (dragging) {
				dragging = false;
				if (ev.getActionMasked() == MotionEvent.ACTION_UP && headerLayout.getLayoutParams().height >= headerFullHeight) {
					startRefreshing();
				} else {
					onRefreshComplete();
				}
			}
			return true;
		}
		return false;
	}

	private void startDragIfPulled(MotionEvent ev) {
		if (dragging || refreshing) return;
		if (!isReadyForPullStart()) {
			// The pull counts from where the view reached its start
			initialY = ev.getY();
		} else if (ev.getY() - initialY > touchSlop) {
			dragging = true;
		}
	}

	private void startRefreshing() {
		refreshing = true;
		setHeaderHeight(headerFullHeight);
		headerLayout.refreshing();
		if (onRefreshListener != null) onRefreshListener.onRefresh(this);
	}

	private void setHeaderHeight(int height) {
		LayoutParams params = (LayoutParams) headerLayout.getLayoutParams();
		params.height = height;
		headerLayout.setLayoutParams(params);
		headerLayout.setVisibility(height > 0 ? VISIBLE : GONE);
	}

	/** The directions a view can be pulled from; this replacement pulls from the start only. */
	public enum Mode {
		PULL_FROM_START
	}

	/** The directions a view scrolls in; this replacement scrolls vertically only. */
	public enum Orientation {
		VERTICAL
	}

	public interface OnRefreshListener<V extends View> {
		void onRefresh(PullToRefreshBase<V> refreshView);
	}
}
