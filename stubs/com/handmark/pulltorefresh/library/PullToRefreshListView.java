// Stand-in for the pull-to-refresh library's PullToRefreshListView (com.handmark.pulltorefresh),
// which is served only in a form whose loading layout keeps its header text private: a ListView
// that can be pulled down to refresh (see PullToRefreshBase). The list takes the layout's list
// attributes, its id among them, so a scroll listener sees the id given in the layout.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Adapter;
import android.widget.ListView;

public class PullToRefreshListView extends PullToRefreshBase<ListView> {

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected ListView createRefreshableView(Context context, AttributeSet attrs) {
		return new ListView(context, attrs);
	}

	@Override
	protected boolean isReadyForPullStart() {
		ListView list = getRefreshableView();
		Adapter adapter = list.getAdapter();
		if (adapter == null || adapter.isEmpty()) return true;
		if (list.getFirstVisiblePosition() > 0) return false;
		View first = list.getChildAt(0);
		return first == null || first.getTop() >= list.getPaddingTop();
	}
}
