/*
 * Caches one drawable per DayState, loaded from a resource id. Pill images are decoded as bitmaps
 * requested at 100 by 100, other resources are loaded as they are. Resource ids of zero or below
 * are ignored, adding a state again replaces its earlier drawable, and lookups return null for
 * states never added.
 */
package com.symelio.mypill.generic;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.symelio.mypill.dao.DayState;
import com.symelio.mypill.utils.Utils;

import java.util.HashMap;
import java.util.Map;

public class PackThemeImagesCache {

	@SuppressLint("UseSparseArrays")
	public PackThemeImagesCache() {
	}
	
	private Map<DayState, Drawable> imageCache = new HashMap<DayState, Drawable>(); 
	
	public void addResource(Resources res, DayState state, int resourceId, boolean pill) {
		if(resourceId > 0) {
			Drawable d;
			if(pill) {
				d = new BitmapDrawable(	res,
										Utils.decodeSampledBitmapFromResource(	res, 
																				resourceId, 
																				100, 100)
				);				
			} else {
				d = res.getDrawable(resourceId);
			}
			imageCache.put(	state, d );
		}
	}
	
	public Drawable getBitmapFromMemCache(DayState state) {
		return imageCache.get(state);
	}
}
