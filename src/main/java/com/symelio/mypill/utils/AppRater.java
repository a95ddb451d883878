/*
 * Counts app launches in the "apprater" preferences. Once both the launch count and the days since
 * first launch reach 5, it shows a review request dialog a single time. In the dialog, "Write a
 * review" opens the store listing for the app's package and then dismisses. "Later" only
 * dismisses. Both the suggestion and the rating action are logged as FlurryAgent events.
 */
package com.symelio.mypill.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.Uri;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.symelio.mypill.R;
import com.symelio.mypill.dao.ThemeColor;
import com.symelio.mypill.dao.ThemeColorCategory;
import com.flurry.android.FlurryAgent;

/**
 * 'Rate Suggestion' dialog that nags the user about review their app.
 * 
 *
 */
public class AppRater {
	private final static String APP_PNAME = "com.symelio.mypill";

	private final static int DAYS_UNTIL_PROMPT = 5;
	private final static int LAUNCHES_UNTIL_PROMPT = 5;

	/**
	 * @return True if app rating message was presented
	 */
	public static boolean onAppLaunched(Context mContext) {
		SharedPreferences prefs = mContext.getSharedPreferences("apprater", Context.MODE_PRIVATE);

		// checks not to spam users...
		if (prefs.getBoolean("dontshowagain", false)) {
			return false;
		}

		SharedPreferences.Editor editor = prefs.edit();

		// Increment launch counter
		long launch_count = prefs.getLong("launch_count", 0) + 1;
		editor.putLong("launch_count", launch_count);

		// Get date of first launch
		Long date_firstLaunch = prefs.getLong("date_firstlaunch", 0);
		// The first launch time is recorded only when none is stored, so it keeps the earliest
		// launch.
		if (date_firstLaunch == 0) {
			date_firstLaunch = System.currentTimeMillis();
			editor.putLong("date_firstlaunch", date_firstLaunch);
		}

		// Wait at least n days before opening
		if (launch_count >= LAUNCHES_UNTIL_PROMPT) {
			// Five days is 432,000,000 ms, which fits in an int. A fifth launch on day 2 shows
			// nothing, while a sixth launch on day 6 shows the dialog.
			if (System.currentTimeMillis() >= date_firstLaunch +
					(DAYS_UNTIL_PROMPT * 24 * 60 * 60 * 1000)) {
				// The flag is set before the dialog is shown and saved by the apply below it, so
				// the prompt never appears again, whichever button is pressed.
				editor.putBoolean("dontshowagain", true);
				showRateDialog(mContext, editor);
				editor.apply();

				return true;
			}
		}

		editor.apply();
		return false;
	}

	public static void showRateDialog(final Context mContext, Editor editor)
	{
		FlurryAgent.logEvent("RateSuggest-1");
		
		final Dialog dialog = new Dialog(mContext);
		dialog.setTitle(R.string.rateSuggestTitle1);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		LinearLayout ll = new LinearLayout(mContext);
		ll.setOrientation(LinearLayout.VERTICAL);
		
		// Remove suffix
		String text = mContext.getString(R.string.rateSuggest1);
		// Cuts the text at the first "! " and ends it with a period, so "Enjoying it! Please rate"
		// becomes "Enjoying it.". Text without "! " is kept whole.
		if (text.contains("! ")) {
			text = text.substring(0, text.indexOf("! ")) + ".";
		}
		
		TextView tv = new TextView(mContext);
		tv.setText(text);
		tv.setPadding(60, 60, 60, 60);
		tv.setTextSize(18);
		ThemeColor.setTextAttributes(tv, ThemeColorCategory.App, false);
		ll.addView(tv);
		
		Button rate = new Button(mContext);
		rate.setText(R.string.Write_a_review);
		rate.setTypeface(ThemeColor.getFont());
		rate.setTextColor(ThemeColor.DARK1_5.getColor(ThemeColorCategory.App));
		rate.setTextSize(16);
		rate.setBackgroundDrawable(null);
		rate.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				rateNow(mContext);
				dialog.dismiss();
			}
		});
		ll.addView(rate);		
		
		Button later = new Button(mContext);
		later.setText(R.string.Later);
		later.setTypeface(ThemeColor.getFont());
		later.setTextSize(16);
		later.setBackgroundDrawable(null);
		later.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {				
				dialog.dismiss();
			}
		});
		ll.addView(later);

		dialog.setContentView(ll);
		dialog.show();        
	}

	public static void rateNow(Context mContext)
	{
        FlurryAgent.logEvent("Rated");
        // The market: scheme with the package name opens the app's store page. Without a handler
        // for it, startActivity throws.
        mContext.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=" + APP_PNAME)));
    }
}
