/*
 * Applies theme colors from ThemeColor's App category: the dark shade as the action bar
 * background, and text and background colors to edit fields.
 */
package com.symelio.mypill.logic;

import android.widget.EditText;

import com.actionbarsherlock.app.ActionBar;
import com.symelio.mypill.dao.ThemeColor;
import com.symelio.mypill.dao.ThemeColorCategory;

public class ThemeLogic {

	public static void applyThemeColors(ActionBar bar) {
		bar.setBackgroundDrawable(ThemeColor.DARK1.getColorDrawable(ThemeColorCategory.App));
	}

	public static void applyThemeColors(EditText v) {
		v.setTextColor(ThemeColor.TEXT_COLOR.getColor(ThemeColorCategory.App));
		v.setBackgroundColor(ThemeColor.TEXT_BACKGROUND.getColor(ThemeColorCategory.App));
	}

}
