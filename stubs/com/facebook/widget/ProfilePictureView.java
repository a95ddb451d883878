// Stand-in for the Facebook SDK's ProfilePictureView, part of a sign-in service that cannot be
// had here: a plain view that keeps the profile id and crop setting; no picture can be fetched,
// so it shows only its background.
package com.facebook.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class ProfilePictureView extends View {

	private String profileId;
	private boolean cropped;

	public ProfilePictureView(Context context) {
		super(context);
	}

	public ProfilePictureView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setCropped(boolean cropped) {
		this.cropped = cropped;
	}

	public void setProfileId(String profileId) {
		this.profileId = profileId;
	}
}
