package com.symelio.mypill.geetok.ui;

import android.content.res.Resources;
import android.graphics.drawable.GradientDrawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.symelio.mypill.R;
import com.symelio.mypill.geetok.dao.MetaElement;
import com.symelio.mypill.geetok.dao.Metadata;
import com.symelio.mypill.geetok.dao.Post;
import com.symelio.mypill.utils.Utils;

/*
 * This class handles text display (TextView) custom behavior.
 */
public class TextUtils {

	/**
	 * Prepare the text field on a post, post message, used by delegation.
	 * 
	 * This function will:
	 * - highlight blue post
	 * - highlight @username's
	 * - display the correct metadata if we have some
	 * - highlight search keyword if we have some
	 * - trim if we need to
	 * 
	 * @param trim - if we need to trim
	 * @param searchText - keywords to highlight, may be null
	 */
	public static CharSequence prepareText(	Resources res, 
											Post post, 
											TextView textView, 
											boolean trim,
											String searchText) {
		
		// Trimming first means every span position below refers to the trimmed text.
		SpannableStringBuilder s = new SpannableStringBuilder(post.text.trim());
		
		// Highlight the blue posts 
		paintBluePost(res, post, textView, s);
		
		// Highlight the usernames if any
		paintUsernames(res, s);
		
		// Display the metadata if any
		if(post.metadata != null) {
			applyMetadata(res, s, post.metadata);		
		}
		
		// highlight search keywords
		highlightSearchKeywords(res, s, searchText);

		// Trim the text if we need to
		if(trim) {
			// Trimming comes last so the cut at 200 applies to the final text. It only happens
			// above 280 characters: a 300-character post keeps 200 characters plus the "more"
			// indicator.
			trimText(res, s, 200, 80);
		}
		
		return s;
	}

	/**
	 * Highlight (colorize) in blue the blue posts
	 */
	private static void paintBluePost(Resources res, Post post, TextView textView, SpannableStringBuilder s) {
		if(post.blue) {
			ForegroundColorSpan cs = new ForegroundColorSpan(	res.getColor(R.color.geetok_blue_text));
			s.setSpan(cs, 0, s.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
			
			// and the container
			if(textView != null) {
				// The background must be a GradientDrawable or this cast throws. Both branches set
				// the stroke, so the border always matches this post's blue state. mutate() gives the
				// row its own state, which rows loaded from the same resource would otherwise share.
				GradientDrawable shape = (GradientDrawable) textView.getBackground().mutate();

				shape.setStroke(res.getDimensionPixelSize(R.dimen.geetok_border_stroke),
						res.getColor(R.color.geetok_blue_border));
			}
		} else {
			if(textView != null) {
				GradientDrawable shape = (GradientDrawable) textView.getBackground().mutate();

				shape.setStroke(res.getDimensionPixelSize(R.dimen.geetok_border_stroke),
						res.getColor(R.color.geetok_border));
			}			
		}
	}
	
	/**
	 * paint usernames
	 */
	private static void paintUsernames(Resources res, SpannableStringBuilder s) {
		 
		// Digits and other symbols end a name. Uppercase letters still match because st is
		// lowercased.
		String characters = "abcdefghijklmnopqrstuvwxyz_";
		String st = s.toString().toLowerCase();
		// The loop stops at an '@' that is the last character, since no name can follow it.
		for(int pos = st.indexOf('@');
				pos != -1 && pos != st.length() - 1;
				pos = st.indexOf('@', pos + 1))
		{
			// is @ preceded by a space or a newline, or at the start of the string?
			if(pos == 0 || "\n ".contains(String.valueOf(st.charAt(pos - 1)))) {
				
				int tempPos = pos + 1;
				while(		tempPos < st.length() && 
							characters.contains(String.valueOf(st.charAt(tempPos)))) {
					++tempPos;
				}
				
				// The count includes the '@', so a name needs at least 4 characters: "@abcd" gives
				// 5 and is painted, "@abc" gives 4 and is not.
				if(tempPos - pos >= 5) {
					ForegroundColorSpan span = new ForegroundColorSpan(res.getColor(R.color.geetok_username));
					s.setSpan(span, pos, tempPos, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
				}
			}
		}
	}

	/**
	 * Trim the text to a given length (only if it's longer than maxLength + extraLength) 
	 */
	private static void trimText(Resources res, SpannableStringBuilder s, int maxLength, int extraLength) {
		if(s.toString().length() > (maxLength + extraLength)) {
			s.delete(maxLength, s.toString().length());
			
			String moreText = " ... " + res.getString(R.string.geetokPostMoreIndicator);
			s.append(moreText);
			
			// Colorize the "more" indicator appended after the trim
			ForegroundColorSpan cs = new ForegroundColorSpan(	res.getColor(R.color.geetok_more));
			// The colour span starts at the cut point and covers both " ... " and the indicator.
			s.setSpan(cs, maxLength, s.toString().length(), 0);			
		}
	}
	
	/**
	 * Apply the metadata on the display text.
	 */
	private static void applyMetadata(Resources res, SpannableStringBuilder s, Metadata metadata) {
		if(metadata.elements != null) {
			// Each key is looked for in the text as "{key}".
			for(final String ekey : metadata.elements.keySet()) {
				// A failure on one key is caught here, so the other keys are still applied.
				// Replacements already made for this key stay in place.
				try {
					MetaElement element = metadata.elements.get(ekey); 
					
					String tag = "{" + ekey + "}";
					
					// find the tag indicator from the metadata in the text
					int pos = s.toString().indexOf(tag);
					while(pos != -1 && pos + 1 < s.toString().length()) {
						
						// shall we remove or replace?
						if(element.text != null) {
							// replace
							s.replace(pos, pos + tag.length(), element.text);
							
							// ClickableSpan
							if(	element.getContentType() != null &&
								element.getContentType().isLink()
							) {
								ClickableSpan clickableSpan = new ClickableSpan() {
									@Override
									public void onClick(View widget) {
										// Clicking only logs the tag.
										Log.d(Utils.getGTLogTag(this), "Link clicked! tag = " + ekey);
									}
								};

								// the clickable span covers the replacement text
								s.setSpan(	clickableSpan, 
											pos, 
											pos + element.text.length(), 
											Spanned.SPAN_INCLUSIVE_INCLUSIVE);
							}
						} else {
							// remove
							s.delete(pos, pos + tag.length());
						}
						
						// search for the next occurrence after the replacement, or at pos after a removal
						pos = s.toString().indexOf(tag, pos + (element.text != null ? element.text.length() : 0));					
					}
				} catch(Exception e) {
					// any exception is logged but doesn't cancel the whole loading
					Log.e(Utils.getGTLogTag(TextUtils.class), "Unexpected error", e);
				}
			}
		}
	}
	
	/**
	 * Put a background color on the given key words (used for search highlight). 
	 */
	private static void highlightSearchKeywords(Resources res, SpannableStringBuilder s, String searchText) {
		if(		searchText != null && 
				searchText.length() != 0
		) {
			// Consecutive spaces produce empty strings, which the length check below drops.
			String[] kws = searchText.toLowerCase().split(" ");
			String text = s.toString().toLowerCase();
			
			for(String kw : kws) {
				// do not use on small keywords (< 3 characters) 
				if(kw.length() >= 3) {
					
					// find the indexOf occurrence of the keyword in the text
					int pos = text.indexOf(kw);
					while(pos != -1) {
						
						// now set a span
						BackgroundColorSpan span = new BackgroundColorSpan(res.getColor(R.color.geetok_highlighted));
						// Searching resumes after the end of each match, so overlapping
						// occurrences are not highlighted.
						s.setSpan(span, pos, pos + kw.length(), 0);
						
						// search for the next occurrence
						pos = text.indexOf(kw, pos + kw.length());
					}
				}
			}
		}
	}

}
