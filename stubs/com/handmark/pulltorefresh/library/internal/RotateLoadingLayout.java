// Stand-in for the pull-to-refresh library's RotateLoadingLayout (com.handmark.pulltorefresh),
// which is served only in a form whose header text field is private: the header shown above a
// list while it is pulled and while it refreshes. An image turns with the pull and spins while
// refreshing, next to a line of text. The image sits in a FrameLayout and the text in a
// LinearLayout, so a subclass can move the one and hide the other.
package com.handmark.pulltorefresh.library.internal;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.Gravity;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;

public class RotateLoadingLayout extends FrameLayout {

	protected final ImageView mHeaderImage;
	protected final TextView mHeaderText;
	private final RotateAnimation spinAnimation;

	/** Mode, scroll direction and attrs are taken for subclasses; this header looks the same for all. */
	public RotateLoadingLayout(Context context, PullToRefreshBase.Mode mode,
			PullToRefreshBase.Orientation scrollDirection, TypedArray attrs) {
		super(context);
		int padding = (int) (10 * context.getResources().getDisplayMetrics().density);
		setPadding(padding, padding, padding, padding);

		FrameLayout imageContainer = new FrameLayout(context);
		mHeaderImage = new ImageView(context);
		mHeaderImage.setImageResource(android.R.drawable.ic_popup_sync);
		imageContainer.addView(mHeaderImage, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		addView(imageContainer, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
				Gravity.LEFT | Gravity.CENTER_VERTICAL));

		LinearLayout headerTexts = new LinearLayout(context);
		headerTexts.setOrientation(LinearLayout.VERTICAL);
		mHeaderText = new TextView(context);
		headerTexts.addView(mHeaderText);
		addView(headerTexts, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));

		spinAnimation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		spinAnimation.setInterpolator(new LinearInterpolator());
		spinAnimation.setDuration(1200);
		spinAnimation.setRepeatCount(Animation.INFINITE);
		reset();
	}

	/** Called while pulling; scale reaches 1 where a release starts the refresh. */
	public void onPull(float scale) {
		mHeaderImage.setRotation(scale * 180f);
		mHeaderText.setText(scale < 1f ? "Pull to refresh" : "Release to refresh");
	}

	public void refreshing() {
		mHeaderText.setText("Loading...");
		mHeaderImage.startAnimation(spinAnimation);
	}

	public void reset() {
		mHeaderImage.clearAnimation();
		mHeaderImage.setRotation(0f);
		mHeaderText.setText("Pull to refresh");
	}
}
