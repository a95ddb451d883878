/*
 * Pull-to-refresh loading header that shows only the rotating image. After the library builds its
 * layout, the image's frame is centred on both axes and the group that holds the header texts is
 * hidden. The casts expect the image's parent to be a FrameLayout and the text's parent to be a
 * LinearLayout.
 */
package com.symelio.mypill.geetok.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.internal.RotateLoadingLayout;

public class OnlyImageLoadingLayout extends RotateLoadingLayout {

	public OnlyImageLoadingLayout(Context context, PullToRefreshBase.Mode mode,
			PullToRefreshBase.Orientation scrollDirection, TypedArray attrs) {
		super(context, mode, scrollDirection, attrs);
		FrameLayout headerImageContainer = (FrameLayout) mHeaderImage
				.getParent();
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) headerImageContainer
				.getLayoutParams();
		params.gravity = (Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		LinearLayout headerTexts = (LinearLayout) mHeaderText.getParent();
		headerTexts.setVisibility(View.GONE);
	}
}
